/*
 * Robolectric tests that send calls through a newly built main activity to the billing, rating and
 * app settings plugins. Each answer is checked either as JSON text or as an error code and
 * message. Billing reports itself unavailable and rejects purchase and consume; rating reports no
 * store and rejects opening its pages; app settings opens this package's notification settings,
 * rejects when no activity can handle the intent, and reports push as available only while an
 * instance is registered. One test builds a purchase record directly to check its JSON form.
 */
package ir.garsalor.app;

import static ir.garsalor.app.AppStart.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.provider.Settings;

import com.getcapacitor.JSObject;
import com.getcapacitor.PluginCall;

import ir.garsalor.app.billing.StorePurchase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** StoreBilling, StoreRating and AppSettings, through the bridge. */
@RunWith(RobolectricTestRunner.class)
public class StoreAndSettingsTest {
  /**
   * The reason billing gives, both in the availability answer and in the purchase and consume
   * rejections.
   */
  private static final String NO_STORE =
      "This build has no store billing; purchases go through ZarinPal.";
  private MainActivity activity;

  @Before
  public void start() {
    activity = Robolectric.buildActivity(MainActivity.class).setup().get();
  }

  /**
   * Each call waits through settle, up to its five-second bound.
   */
  private PluginCall call(String plugin, String method, String json) throws Exception {
    return settle(activity.call(plugin, method, new JSObject(json)));
  }

  private String resolved(String plugin, String method, String json) throws Exception {
    // A rejected call has no result, so this throws NullPointerException and the test fails at
    // this point.
    return call(plugin, method, json).getResult().toString();
  }

  private String rejected(String plugin, String method, String json) throws Exception {
    PluginCall call = call(plugin, method, json);
    // A rejection carries no result; when the plugin gives no code, the code prints as 'null',
    // which the rating tests expect.
    assertNull(call.getResult());
    return call.getErrorCode() + ": " + call.getErrorMessage();
  }

  @Test
  public void billingAnswersUnavailable() throws Exception {
    // Comparing the whole string also fixes the key order: available, reason,
    // supportsSubscriptions, supportsRestore.
    assertEquals(
        "{\"available\":false,\"reason\":\"" + NO_STORE
            + "\",\"supportsSubscriptions\":false,\"supportsRestore\":false}",
        resolved("StoreBilling", "getAvailability", "{}"));
    assertEquals("{\"provider\":\"zarinpal\"}", resolved("StoreBilling", "getProvider", "{}"));
    assertEquals("{\"purchases\":[]}", resolved("StoreBilling", "restorePurchases", "{}"));
  }

  @Test
  public void purchaseAndConsumeReject() throws Exception {
    // A product id that is present, even padded with spaces, passes the check and reaches the
    // unavailable rejection; an id that is missing or only spaces fails first with
    // DEVELOPER_ERROR.
    assertEquals("BILLING_UNAVAILABLE: " + NO_STORE,
        rejected("StoreBilling", "purchase", "{\"productId\":\" gems \"}"));
    assertEquals("DEVELOPER_ERROR: productId is required", rejected("StoreBilling", "purchase", "{}"));
    assertEquals("DEVELOPER_ERROR: productId is required",
        rejected("StoreBilling", "purchase", "{\"productId\":\"  \"}"));
    // consume with a token is rejected as a developer error, not as billing unavailable the way
    // purchase is.
    assertEquals("DEVELOPER_ERROR: " + NO_STORE,
        rejected("StoreBilling", "consume", "{\"purchaseToken\":\"t\"}"));
    assertEquals("DEVELOPER_ERROR: purchaseToken is required", rejected("StoreBilling", "consume", "{}"));
  }

  @Test
  public void purchaseCarriesItsTimeAndLeavesOutEmptyOptionalFields() throws Exception {
    StorePurchase purchase = new StorePurchase();
    purchase.provider = "store";
    purchase.productId = "gems";
    purchase.purchaseToken = "t";
    purchase.orderId = "";
    // purchaseTime is held as a long; 1700000000000 is larger than the int maximum of 2147483647.
    purchase.purchaseTime = 1700000000000L;
    purchase.signature = "sig";
    JSObject json = purchase.toJSObject();
    assertEquals(1700000000000L, json.getLong("purchaseTime"));
    // orderId, set to an empty string, is left out of the JSON; purchaseState and
    // developerPayload, never set here, are absent as well.
    assertFalse(json.has("orderId"));
    assertFalse(json.has("purchaseState"));
    assertFalse(json.has("developerPayload"));
    assertEquals("sig", json.getString("signature"));
    // A purchase whose time was never set has no purchaseTime key.
    assertFalse(new StorePurchase().toJSObject().has("purchaseTime"));
  }

  @Test
  public void ratingIsANoOp() throws Exception {
    assertEquals("{\"debug\":false}", resolved("StoreRating", "isDebugBuild", "{}"));
    assertEquals("{\"installed\":false}", resolved("StoreRating", "isStoreInstalled", "{}"));
    assertEquals("null: UNSUPPORTED", rejected("StoreRating", "openAppPage", "{}"));
    assertEquals("null: UNSUPPORTED", rejected("StoreRating", "openReviewPage", "{}"));
  }

  @Test
  public void notificationSettingsOpenForThisPackage() throws Exception {
    assertEquals("{}", resolved("AppSettings", "openNotificationSettings", "{}"));
    // The plugin starts the activity itself; the recorded intent carries the action and the
    // package extra.
    Intent intent = shadowOf(activity).getNextStartedActivity();
    assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, intent.getAction());
    assertEquals("ir.garsalor.app", intent.getStringExtra(Settings.EXTRA_APP_PACKAGE));
  }

  @Test
  public void notificationSettingsRejectWhenNothingCanOpenThem() throws Exception {
    // checkActivities(true) makes startActivity fail for an intent that no installed activity
    // resolves, so the plugin's failure path runs.
    shadowOf(activity.getApplication()).checkActivities(true);
    assertEquals("null: SETTINGS_UNAVAILABLE", rejected("AppSettings", "openNotificationSettings", "{}"));
  }

  @Test
  public void pushIsAvailableOnlyWithARegisteredInstance() throws Exception {
    assertEquals("{\"available\":false}", resolved("AppSettings", "pushAvailable", "{}"));
    // Putting any object under the default name registers an instance; the finally block clears it
    // so later tests see none.
    com.google.firebase.FirebaseApp.INSTANCES.put("[DEFAULT]", new Object());
    try {
      assertEquals("{\"available\":true}", resolved("AppSettings", "pushAvailable", "{}"));
    } finally {
      com.google.firebase.FirebaseApp.INSTANCES.clear();
    }
  }
}
