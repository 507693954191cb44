package ir.garsalor.app.billing;

import android.content.Context;

/**
 * Creates the platform store-billing client. This build returns a {@link NoStoreBillingClient}.
 */
public final class StoreBillingClientFactory {
  private StoreBillingClientFactory() {}

  /**
   * The context is unused here; the plugin passes the application context.
   */
  public static StoreBillingClient create(Context context) {
    return new NoStoreBillingClient();
  }
}
