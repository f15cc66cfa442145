package cern.dip;

/**
 * Receives the values of one publication's name.
 */
public interface DipSubscription {

  String getTopicName();

  /**
   * Asks for the last value to be delivered again.
   */
  void requestUpdate();
}
