package cern.dip;

/**
 * A field is read or written as another type, or as an array of another length, than the one it
 * holds.
 */
public class TypeMismatch extends DipException {
  private static final long serialVersionUID = 1L;

  public TypeMismatch() {
  }

  public TypeMismatch(String message) {
    super(message);
  }
}
