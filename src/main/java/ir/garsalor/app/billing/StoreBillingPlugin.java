/*
 * Exposes store billing to JS: each plugin method checks its inputs, hands the work to the client
 * created in load, and settles the same call from the client's callback. Every method but
 * getProvider reads the client, so load must have run first. Failures reach JS with the
 * BillingException code as the reject code, except availability, which always resolves.
 */
package ir.garsalor.app.billing;

import com.getcapacitor.JSArray;
import com.getcapacitor.JSObject;
import com.getcapacitor.Plugin;
import com.getcapacitor.PluginCall;
import com.getcapacitor.PluginMethod;
import com.getcapacitor.annotation.CapacitorPlugin;

import java.util.List;

/**
 * Capacitor bridge to the native store-billing client.
 *
 * <p>It owns the wire (method names, parameter names, error codes) and delegates the work to the
 * client that {@link StoreBillingClientFactory} returns.
 */
@CapacitorPlugin(name = "StoreBilling")
public class StoreBillingPlugin extends Plugin {
  private StoreBillingClient client;

  @Override
  public void load() {
    // Runs once when the plugin loads; later methods read the client without checking for null,
    // and only handleOnDestroy checks.
    client = StoreBillingClientFactory.create(getContext().getApplicationContext());
  }

  @Override
  public void handleOnDestroy() {
    // Covers the case where load never ran and the client is still null.
    if (client != null) {
      client.dispose();
    }
  }

  /**
   * Omits reason when it is null; the two capability flags are read from the client each time, so
   * the client must be set.
   */
  private JSObject availability(boolean available, String reason) {
    JSObject result = new JSObject();
    result.put("available", available);
    if (reason != null) {
      result.put("reason", reason);
    }
    result.put("supportsSubscriptions", client.supportsSubscriptions());
    result.put("supportsRestore", client.supportsRestore());
    return result;
  }

  @PluginMethod
  public void getAvailability(PluginCall call) {
    client.getAvailability(
        new StoreBillingClient.Callback<StoreBillingClient.Availability>() {
          @Override
          public void onSuccess(StoreBillingClient.Availability value) {
            call.resolve(availability(value.available, value.reason));
          }

          // The error code, for example BILLING_UNAVAILABLE, becomes the reason string, so JS sees
          // available false with that code.
          @Override
          public void onError(BillingException error) {
            // Reported as unavailable rather than rejected.
            call.resolve(availability(false, error.getCode()));
          }
        });
  }

  /**
   * The answer is fixed and does not depend on the client.
   */
  @PluginMethod
  public void getProvider(PluginCall call) {
    JSObject result = new JSObject();
    result.put("provider", "zarinpal");
    call.resolve(result);
  }

  @PluginMethod
  public void purchase(PluginCall call) {
    final String productId = call.getString("productId", null);
    // A whitespace-only id such as "  " counts as missing and is rejected before the client is
    // touched.
    if (productId == null || productId.trim().isEmpty()) {
      call.reject("productId is required", "DEVELOPER_ERROR", (Exception) null);
      return;
    }
    // The client gets the trimmed id, so " gold " buys "gold"; the payload is passed as given and
    // may be null.
    final String trimmedId = productId.trim();
    final String developerPayload = call.getString("developerPayload", null);
    // The purchase flow is started on the UI thread.
    getActivity()
        .runOnUiThread(() -> doPurchase(trimmedId, developerPayload, call));
  }

  /**
   * The call stays pending until the client reports back through one of the two callbacks.
   */
  private void doPurchase(String productId, String developerPayload, PluginCall call) {
    client.purchase(
        getActivity(),
        productId,
        developerPayload,
        new StoreBillingClient.Callback<StorePurchase>() {
          @Override
          public void onSuccess(StorePurchase value) {
            call.resolve(value.toJSObject());
          }

          @Override
          public void onError(BillingException error) {
            // Passing the code lets JS branch on values such as USER_CANCELED.
            call.reject(error.getMessage(), error.getCode(), (Exception) null);
          }
        });
  }

  @PluginMethod
  public void consume(PluginCall call) {
    final String purchaseToken = call.getString("purchaseToken", null);
    if (purchaseToken == null || purchaseToken.trim().isEmpty()) {
      call.reject("purchaseToken is required", "DEVELOPER_ERROR", (Exception) null);
      return;
    }
    // The token is trimmed the same way the product id is before purchase.
    client.consume(
        purchaseToken.trim(),
        new StoreBillingClient.Callback<Void>() {
          @Override
          public void onSuccess(Void value) {
            call.resolve();
          }

          @Override
          public void onError(BillingException error) {
            call.reject(error.getMessage(), error.getCode(), (Exception) null);
          }
        });
  }

  @PluginMethod
  public void restorePurchases(PluginCall call) {
    client.restorePurchases(
        new StoreBillingClient.Callback<List<StorePurchase>>() {
          @Override
          public void onSuccess(List<StorePurchase> purchases) {
            // An empty list, as NoStoreBillingClient returns, resolves with purchases as an empty
            // array.
            JSArray array = new JSArray();
            for (StorePurchase purchase : purchases) {
              array.put(purchase.toJSObject());
            }
            JSObject result = new JSObject();
            result.put("purchases", array);
            call.resolve(result);
          }

          @Override
          public void onError(BillingException error) {
            call.reject(error.getMessage(), error.getCode(), (Exception) null);
          }
        });
  }
}
