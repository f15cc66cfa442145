/*
 * Publishes a value of four fields and a plain double, subscribes to both names with one shared
 * listener, then lists the matching names and their tags through a browser. The listener tells the
 * two subscriptions apart only by topic name. Every received value is turned into a map keyed by
 * tag and printed, and any failure while reading it goes to the listener's own handleException
 * instead of escaping the callback. Subscriptions are created before the sends and destroyed
 * before the publications.
 */
import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;
import cern.dip.DipTimestamp;
import cern.dip.implementation.DipFactoryImp;

import java.util.Arrays;
import java.util.Map;

/**
 * Publishes a value of a few fields and a plain double, subscribes to both, prints what arrives,
 * then browses the names and tags.
 */
public class Example {

  public static void main(String[] args) throws Exception {
    DipFactory factory = new DipFactoryImp();

    DipSubscriptionListener listener = new DipSubscriptionListener() {
      public void handleMessage(DipSubscription sub, DipData data) {
        try {
          System.out.println(sub.getTopicName() + " received:");
          // getValueAsMap is declared to throw Exception, which is why the whole body sits in the
          // try.
          Map<String, Object> values = data.getValueAsMap();
          for (String tag : data.getTags()) {
            Object value = values.get(tag);
            // Only double arrays are spelled out element by element; any other array type would
            // print as its default object text.
            System.out.println("  " + tag + " = "
                + (value instanceof double[] ? Arrays.toString((double[]) value) : value));
          }
          System.out.println("  quality " + data.extractDataQualityEnum());
        } catch (Exception e) {
          handleException(sub, e);
        }
      }

      public void connected(DipSubscription sub) {
        System.out.println(sub.getTopicName() + " connected");
      }

      public void disconnected(DipSubscription sub, String reason) {
        System.out.println(sub.getTopicName() + " disconnected: " + reason);
      }

      public void handleException(DipSubscription sub, Exception e) {
        System.out.println(sub.getTopicName() + " failed: " + e);
      }
    };

    // Errors that no call returns are only printed here.
    DipPublication pump = factory.createDipPublication("example/pump", (pub, e) -> System.out.println(e));
    DipPublication level = factory.createDipPublication("example/level", (pub, e) -> System.out.println(e));
    DipSubscription pumpSub = factory.createDipSubscription("example/pump", listener);
    DipSubscription levelSub = factory.createDipSubscription("example/level", listener);

    DipData data = factory.createDipData();
    // Each tag keeps the type of its first insert, so "speed" stays an int field.
    data.insert("running", true);
    data.insert("speed", 1450);
    data.insert("pressures", new double[] {1.2, 1.8});
    data.insert("operator", "night shift");
    pump.send(data, new DipTimestamp());
    // A plain send fills only the default field, so the browser lists that single default tag for
    // this name.
    level.send(3.75, new DipTimestamp());

    DipBrowser browser = factory.createDipBrowser();
    // The '*' lets the pattern match both names under the prefix.
    for (String name : browser.getPublications("example/*")) {
      System.out.println(name + " has tags " + Arrays.toString(browser.getTags(name)));
    }

    // Subscriptions go first: destroying a publication tells its live subscribers "disconnected",
    // as DipFactoryImpTest checks, which would print extra lines here.
    factory.destroyDipSubscription(pumpSub);
    factory.destroyDipSubscription(levelSub);
    factory.destroyDipPublication(pump);
    factory.destroyDipPublication(level);
  }
}
