package cern.dip;

/**
 * Is told of a publication's errors that no call returns, such as a name already taken.
 */
public interface DipPublicationErrorHandler {

  void handleException(DipPublication publication, DipException ex);
}
