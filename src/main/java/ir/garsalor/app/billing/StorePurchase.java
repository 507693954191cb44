/*
 * Holds one purchase and converts it to a JS object; provider, productId and purchaseToken are
 * always written, while the other fields are written only when present.
 */
package ir.garsalor.app.billing;

import com.getcapacitor.JSObject;

/**
 * A single store purchase, in the shape the store-billing bridge reports to JS.
 */
public final class StorePurchase {
  public String provider;
  public String productId;
  public String purchaseToken;
  public String orderId;
  public Long purchaseTime;
  public Integer purchaseState;
  public String developerPayload;
  public String originalJson;
  public String signature;

  /**
   * Skips both null and empty strings, so an orderId of "" is left out entirely.
   */
  private static void putIfPresent(JSObject result, String key, String value) {
    if (value != null && !value.isEmpty()) {
      result.put(key, value);
    }
  }

  public JSObject toJSObject() {
    JSObject result = new JSObject();
    result.put("provider", provider);
    result.put("productId", productId);
    result.put("purchaseToken", purchaseToken);
    putIfPresent(result, "orderId", orderId);
    // The boxed types let an absent time be told apart from zero: null is omitted, while 0 is
    // written.
    if (purchaseTime != null) {
      result.put("purchaseTime", purchaseTime.longValue());
    }
    if (purchaseState != null) {
      result.put("purchaseState", purchaseState.intValue());
    }
    putIfPresent(result, "developerPayload", developerPayload);
    putIfPresent(result, "originalJson", originalJson);
    putIfPresent(result, "signature", signature);
    return result;
  }
}
