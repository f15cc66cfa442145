/*
 * Lets tests check the exact sequence of calls a subscription makes on its listener. Each callback
 * appends one line, naming its kind and the topic, to events; messages and exceptions also keep
 * the objects themselves for later assertions.
 */
package cern.dip;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every event a subscription hands to its listener, in order.
 */
public class RecordingListener implements DipSubscriptionListener {
  public final List<String> events = new ArrayList<>();
  public final List<DipData> messages = new ArrayList<>();
  public final List<Exception> exceptions = new ArrayList<>();

  /**
   * Throws IndexOutOfBoundsException when no message has arrived yet.
   */
  public DipData last() {
    return messages.get(messages.size() - 1);
  }

  @Override
  public void handleMessage(DipSubscription subscription, DipData message) {
    events.add("message " + subscription.getTopicName());
    messages.add(message);
  }

  @Override
  public void connected(DipSubscription subscription) {
    events.add("connected " + subscription.getTopicName());
  }

  @Override
  public void disconnected(DipSubscription subscription, String reason) {
    // Only the topic is recorded, not the reason.
    events.add("disconnected " + subscription.getTopicName());
  }

  @Override
  public void handleException(DipSubscription subscription, Exception ex) {
    events.add("exception " + subscription.getTopicName());
    exceptions.add(ex);
  }
}
