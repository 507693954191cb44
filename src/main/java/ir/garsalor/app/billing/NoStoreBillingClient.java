package ir.garsalor.app.billing;

import androidx.appcompat.app.AppCompatActivity;

import java.util.Collections;
import java.util.List;

/**
 * The {@link StoreBillingClient} for a build with no store billing.
 *
 * <p>Availability reports false, purchase and consume fail with a code, and {@link
 * #restorePurchases} succeeds with an empty list.
 */
final class NoStoreBillingClient implements StoreBillingClient {
  /**
   * Sent to JS both as the availability reason and as the message of every error this client
   * reports.
   */
  private static final String REASON =
      "This build has no store billing; purchases go through ZarinPal.";

  public NoStoreBillingClient() {}

  @Override
  public void getAvailability(Callback<Availability> callback) {
    // All callbacks here run synchronously on the caller's thread.
    callback.onSuccess(new Availability(false, REASON));
  }

  @Override
  public void purchase(
      AppCompatActivity activity,
      String productId,
      String developerPayload,
      Callback<StorePurchase> callback) {
    // A purchase reports BILLING_UNAVAILABLE.
    callback.onError(new BillingException(BillingErrorCode.BILLING_UNAVAILABLE, REASON));
  }

  @Override
  public void consume(String purchaseToken, Callback<Void> callback) {
    // A consume reports DEVELOPER_ERROR, not BILLING_UNAVAILABLE.
    callback.onError(new BillingException(BillingErrorCode.DEVELOPER_ERROR, REASON));
  }

  @Override
  public void restorePurchases(Callback<List<StorePurchase>> callback) {
    // Succeeding with nothing, rather than erroring: see the class doc.
    callback.onSuccess(Collections.<StorePurchase>emptyList());
  }

  @Override
  public boolean supportsSubscriptions() {
    return false;
  }

  @Override
  public boolean supportsRestore() {
    return false;
  }

  @Override
  public void dispose() {}
}
