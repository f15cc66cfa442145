package cern.dip;

/**
 * A caller named something that isn't there, such as a missing tag.
 */
public class BadParameter extends DipException {
  private static final long serialVersionUID = 1L;

  public BadParameter(String message) {
    super(message);
  }
}
