package cern.dip;

/**
 * Is told of a subscription's values and of its connection to the publication.
 */
public interface DipSubscriptionListener {

  void handleMessage(DipSubscription subscription, DipData message);

  void connected(DipSubscription subscription);

  void disconnected(DipSubscription subscription, String reason);

  void handleException(DipSubscription subscription, Exception ex);
}
