package ir.garsalor.app.billing;

import androidx.appcompat.app.AppCompatActivity;

import java.util.List;

/**
 * Platform store-billing client used by {@link StoreBillingPlugin}.
 */
public interface StoreBillingClient {
  /**
   * Immutable. The reason may be null; the plugin then leaves "reason" out of its result.
   */
  final class Availability {
    public final boolean available;
    public final String reason;

    public Availability(boolean available, String reason) {
      this.available = available;
      this.reason = reason;
    }
  }

  /**
   * The plugin settles a JS call only from these methods, so every client operation must invoke
   * one of them or the call stays pending.
   */
  interface Callback<T> {
    void onSuccess(T result);

    void onError(BillingException error);
  }

  /** Whether store billing is usable on this device right now, and why not if not. */
  void getAvailability(Callback<Availability> callback);

  /** Launches the store's purchase flow and reports the purchase. */
  void purchase(
      AppCompatActivity activity,
      String productId,
      String developerPayload,
      Callback<StorePurchase> callback);

  /** Consumes a purchase by its token. */
  void consume(String purchaseToken, Callback<Void> callback);

  /** Returns the purchases still owned on this device. */
  void restorePurchases(Callback<List<StorePurchase>> callback);

  /**
   * Reported to JS next to every availability answer.
   */
  boolean supportsSubscriptions();

  boolean supportsRestore();

  /** Releases what the client holds. */
  void dispose();
}
