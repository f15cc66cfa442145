package cern.dip;

/**
 * Raised by publications, subscriptions, browsers and data values when a call can't be carried
 * out.
 */
public class DipException extends Exception {
  private static final long serialVersionUID = 1L;

  public DipException() {
  }

  public DipException(String message) {
    super(message);
  }
}
