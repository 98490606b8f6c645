/*
 * Unchecked exception for backend failures whose message also carries the cause's message.
 */
package net.garrino.emea.sap.business;

public class BackendException extends RuntimeException {

  private static final long serialVersionUID = 1L;

  public BackendException() {
    super();
  }

  public BackendException(final String message) {
    super(message);
  }

  public BackendException(final Throwable t) {
    super(t);
  }

  public BackendException(final String message, final Throwable t) {
    super(message, t);
  }

  /**
   * Appends the cause's message after " --> ", e.g. message "read failed" with cause message
   * "disk" gives "read failed --> disk"; a null own message is appended as the text null.
   */
  @Override
  public String getMessage() {
    final StringBuilder result = new StringBuilder();
    result.append(super.getMessage());
    if(getCause() != null && getCause() != this) {
      result.append(" --> ").append(getCause().getMessage());
    }
    return result.toString();
  }

}
