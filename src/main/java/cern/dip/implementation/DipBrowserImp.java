/*
 * Wraps one native browser handle. The constructor obtains an integer id from _create, and each
 * query method forwards that id with its argument to a native call. finalize releases the handle
 * only when the id is non-negative.
 */
package cern.dip.implementation;

import cern.dip.DipBrowser;
import cern.dip.DipException;

public class DipBrowserImp implements DipBrowser {
  private native int _create();
  private native void _destroy (int browserId);
  private native String[] _getPublications (int browserId, String pattern);
  private native String[] _getTags (int browserId, String pub) throws DipException;
  private native int _getType (int browserId, String tag) throws DipException;
  private native int _getSize (int browserId, String tag) throws DipException;

  /**
   * Starts at -2 so that an object whose _create never returned holds a negative id, which
   * finalize treats as having nothing to release.
   */
  private int browserID = -2;

  public DipBrowserImp() {
    browserID = _create();
  }

  public void finalize() {
    if (browserID >= 0) {
      _destroy(browserID);
    }
  }

  public String[] getPublications(String pattern) {
    return _getPublications(browserID, pattern);
  }

  public String[] getTags(String pub) throws DipException {
    return _getTags(browserID, pub);
  }

  /**
   * A null tag is handed to the native query; what it selects is decided on the native side.
   */
  public int getType() throws DipException {
    return getType(null);
  }

  public int getSize() throws DipException {
    return getSize(null);
  }

  public int getType(String tag) throws DipException {
    return _getType(browserID, tag);
  }

  public int getSize(String tag) throws DipException {
    return _getSize(browserID, tag);
  }
}
