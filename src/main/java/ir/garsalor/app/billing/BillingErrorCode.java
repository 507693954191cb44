/*
 * String codes that billing failures carry; the plugin passes them to JS as the reject code, and
 * as the reason string when availability fails.
 */
package ir.garsalor.app.billing;

/**
 * Error codes the store-billing bridge reports to JS.
 */
public final class BillingErrorCode {
  /**
   * No instances; the class only groups constants.
   */
  private BillingErrorCode() {}

  public static final String USER_CANCELED = "USER_CANCELED";
  public static final String PRODUCT_UNAVAILABLE = "PRODUCT_UNAVAILABLE";
  public static final String ALREADY_OWNED = "ALREADY_OWNED";
  public static final String NOT_OWNED = "NOT_OWNED";
  public static final String PROVIDER_ERROR = "PROVIDER_ERROR";
  public static final String BILLING_UNAVAILABLE = "BILLING_UNAVAILABLE";
  public static final String DEVELOPER_ERROR = "DEVELOPER_ERROR";
  public static final String UNKNOWN = "UNKNOWN";
}
