/*
 * A factory creates the four kinds of object and ends the use of publications and subscriptions.
 * Once destroyed, a publication refuses further sends.
 */
package cern.dip;

/**
 * Creates and destroys publications, subscriptions, data values and browsers.
 */
public interface DipFactory {

  void setDNSNode(String nodeName);

  void setTimeout(int timeout);

  int getTimeout();

  DipSubscription createDipSubscription(String name, DipSubscriptionListener listener) throws DipException;

  /**
   * The handler may be null, as the tests pass it.
   */
  DipPublication createDipPublication(String name, DipPublicationErrorHandler errhandler) throws DipException;

  void destroyDipSubscription(DipSubscription sub) throws DipException;

  void destroyDipPublication(DipPublication pub) throws DipException;

  DipData createDipData();

  DipBrowser createDipBrowser();
}
