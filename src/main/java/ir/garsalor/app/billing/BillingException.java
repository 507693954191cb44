package ir.garsalor.app.billing;

/**
 * Reported when a store-billing operation cannot proceed.
 *
 * <p>Carries a code from {@link BillingErrorCode}; the plugin forwards it to JS with the message.
 */
public class BillingException extends Exception {
  private final String code;

  /**
   * The code is expected to be one of the BillingErrorCode values.
   */
  public BillingException(String code, String message) {
    this(code, message, null);
  }

  public BillingException(String code, String message, Throwable cause) {
    super(message, cause);
    this.code = code;
  }

  public String getCode() {
    return code;
  }
}
