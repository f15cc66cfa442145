/*
 * Builds publications, subscriptions, data objects and browsers, and exposes the DNS node and
 * timeout settings held in native code. Publications and subscriptions receive this factory in
 * their constructors so they can create data objects through it. The native library is loaded
 * once, when the class is initialised, before any of these calls can run.
 */
package cern.dip.implementation;

import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;

public class DipFactoryImp implements DipFactory {

  static {
    // Runs during class initialisation, so the native methods declared below are bound before any
    // instance method can call them; if the library cannot be found, the resulting error is thrown
    // on first use of the class.
    System.loadLibrary("dip");
  }

  private native void _setDNSNode(String nodeName);	
  private native void _setTimeout(int timeout);
  private native int _getTimeout();

  public void setDNSNode(String nodeName) {
    _setDNSNode(nodeName);
  }
  
  public void setTimeout(int timeout) {
	  _setTimeout(timeout);  
  }
  
  public int getTimeout() {
	  return _getTimeout();
  }
  
  /**
   * The subscription registers its name with the native side inside its own constructor, so a
   * DipException from that registration propagates out of this call.
   */
  public DipSubscription createDipSubscription(String name,
      DipSubscriptionListener listener) throws DipException {
    return new DipSubscriptionImp(this, name, listener);
  }

  public DipPublication createDipPublication(String name,
      DipPublicationErrorHandler errhandler) throws DipException {
    return new DipPublicationImp(this, name, errhandler);
  }

  /*
   * Only subscriptions created by this factory may be passed here.
   */
  public void destroyDipSubscription(DipSubscription sub) throws DipException {
    ((DipSubscriptionImp)sub).setDestroyed();
  }

  /*
   * Only publications created by this factory may be passed here.
   */
  public void destroyDipPublication(DipPublication pub) throws DipException {
    ((DipPublicationImp)pub).setDestroyed();
  }
  
  /**
   * Publications and subscriptions cast the result of this method to DipDataImp, so it must keep
   * returning that class.
   */
  public DipData createDipData() {
    return new DipDataImp();
  }

  public DipBrowser createDipBrowser() {
    return new DipBrowserImp();
  }
}
