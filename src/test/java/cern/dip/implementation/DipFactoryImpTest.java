/*
 * Exercises the factory end to end: publish and subscribe, browsing, error routing and the timeout
 * setting. Delivery is checked right after each call with no waiting, so the tests depend on
 * sends, requests and quality changes reaching listeners before those calls return.
 * RecordingListener supplies the event order and received values, and fixed timestamps let
 * received times be compared exactly. Because state outlives a test, each test uses its own topic
 * names and destroys what it created.
 */
package cern.dip.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipQuality;
import cern.dip.DipQualityEnum;
import cern.dip.DipSubscription;
import cern.dip.DipTimestamp;
import cern.dip.DipType;
import cern.dip.RecordingListener;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import org.junit.Test;

/**
 * Runs the real path against the native stand-in in stubs/, which keeps one state per process:
 * each test uses names of its own. Publications and subscriptions are destroyed once collected,
 * so each test uses its own until its end.
 */
public class DipFactoryImpTest {

  private final DipFactory factory = new DipFactoryImp();

  /**
   * The constructor's current time is overwritten, giving a fixed value that received times can be
   * compared with exactly.
   */
  private static DipTimestamp at(long nanos) {
    DipTimestamp time = new DipTimestamp();
    time.setNanos(nanos);
    return time;
  }

  private static HashSet<String> setOf(String... items) {
    return new HashSet<>(Arrays.asList(items));
  }

  @Test
  public void publishAndSubscribe() throws Exception {
    RecordingListener listener = new RecordingListener();
    // A subscription made before any publication hears nothing until one appears.
    DipSubscription sub = factory.createDipSubscription("test/pubsub", listener);
    assertEquals(0, listener.events.size());
    // Creating the publication connects the waiting subscriber at once.
    DipPublication pub = factory.createDipPublication("test/pubsub", null);
    assertEquals(Arrays.asList("connected test/pubsub"), listener.events);

    DipTimestamp time = at(1700000000123456789L);
    // One send per typed overload, sixteen in all, each filling only the default field.
    pub.send(true, time);
    pub.send(new boolean[] {false, true}, time);
    pub.send((byte) -3, time);
    pub.send(new byte[] {4, 5}, time);
    pub.send((short) -600, time);
    pub.send(new short[] {7}, time);
    pub.send(70000, time);
    pub.send(new int[] {8, -9}, time);
    pub.send(1L << 50, time);
    pub.send(new long[] {-10L}, time);
    pub.send(0.5f, time);
    pub.send(new float[] {1.25f}, time);
    pub.send(Math.PI, time);
    pub.send(new double[] {-2.5, 3.5}, time);
    pub.send("grüße", time);
    pub.send(new String[] {"x", "ÿ"}, time);
    List<DipData> got = listener.messages;
    assertEquals(16, got.size());
    assertTrue(got.get(0).extractBoolean());
    assertArrayEquals(new boolean[] {false, true}, got.get(1).extractBooleanArray());
    assertEquals(-3, got.get(2).extractByte());
    assertArrayEquals(new byte[] {4, 5}, got.get(3).extractByteArray());
    assertEquals(-600, got.get(4).extractShort());
    assertArrayEquals(new short[] {7}, got.get(5).extractShortArray());
    assertEquals(70000, got.get(6).extractInt());
    assertArrayEquals(new int[] {8, -9}, got.get(7).extractIntArray());
    assertEquals(1L << 50, got.get(8).extractLong());
    assertArrayEquals(new long[] {-10L}, got.get(9).extractLongArray());
    assertEquals(0.5f, got.get(10).extractFloat(), 0);
    assertArrayEquals(new float[] {1.25f}, got.get(11).extractFloatArray(), 0);
    assertEquals(Math.PI, got.get(12).extractDouble(), 0);
    assertArrayEquals(new double[] {-2.5, 3.5}, got.get(13).extractDoubleArray(), 0);
    assertEquals("grüße", got.get(14).extractString());
    assertArrayEquals(new String[] {"x", "ÿ"}, got.get(15).extractStringArray());
    // Typed sends arrive with good quality and the caller's timestamp unchanged.
    assertEquals(DipQualityEnum.GOOD, got.get(15).extractDataQualityEnum());
    assertEquals(1700000000123456789L, got.get(15).extractDipTime().getAsNanos());

    DipData data = factory.createDipData();
    data.insert("count", 3);
    data.insert("name", "pump");
    data.insert("levels", new double[] {0.1, 0.2});
    // This send sets quality and reason explicitly, unlike the typed sends.
    pub.send(data, at(42), DipQuality.DIP_QUALITY_UNCERTAIN, "warming up");
    DipData last = listener.last();
    assertEquals(setOf("count", "name", "levels"), setOf(last.getTags()));
    assertEquals(3, last.extractInt("count"));
    assertEquals("pump", last.extractString("name"));
    assertArrayEquals(new double[] {0.1, 0.2}, last.extractDoubleArray("levels"), 0);
    assertEquals(DipQualityEnum.UNCERTAIN, last.extractDataQualityEnum());
    assertEquals("warming up", last.extractQualityString());
    assertEquals(42, last.extractDipTime().getAsNanos());

    // requestUpdate redelivers the last value, taking the count from 17 to 18.
    sub.requestUpdate();
    assertEquals(18, got.size());
    assertEquals("pump", listener.last().extractString("name"));

    // A later subscriber is connected and given the last value at once.
    RecordingListener late = new RecordingListener();
    DipSubscription lateSub = factory.createDipSubscription("test/pubsub", late);
    // A later subscriber gets connected and then, straight away, the last value.
    assertEquals(Arrays.asList("connected test/pubsub", "message test/pubsub"), late.events);
    assertEquals(3, late.last().extractInt("count"));

    // Resends the last value with its fields intact but with quality BAD and the given reason.
    pub.setQualityBad("sensor broken");
    assertEquals(DipQualityEnum.BAD, listener.last().extractDataQualityEnum());
    assertEquals("sensor broken", listener.last().extractQualityString());
    assertEquals(3, listener.last().extractInt("count"));
    // Without a reason the quality string is empty; both listeners receive it, so got reaches 20.
    pub.setQualityUncertain();
    assertEquals(DipQualityEnum.UNCERTAIN, late.last().extractDataQualityEnum());
    assertEquals("", late.last().extractQualityString());
    assertEquals(20, got.size());

    factory.destroyDipPublication(pub);
    // Destroying the publication tells the remaining subscriber it is disconnected.
    assertEquals("disconnected test/pubsub", listener.events.get(listener.events.size() - 1));
    assertThrows(DipException.class, () -> pub.send(1, time));
    assertThrows(DipException.class, () -> pub.setQualityBad("gone"));

    // A destroyed subscription hears nothing of a new publication under the name.
    factory.destroyDipSubscription(sub);
    int events = listener.events.size();
    // Value 5 reaches only the late listener, since the first subscription is gone.
    factory.createDipPublication("test/pubsub", null).send(5, time);
    assertEquals(events, listener.events.size());
    assertEquals(5, late.last().extractInt());
    factory.destroyDipSubscription(lateSub);
  }

  @Test
  public void browserListsPublicationsTagsTypesAndSizes() throws Exception {
    // This publication stays silent until a value is sent below, showing that publications with no
    // value list no tags.
    DipPublication one = factory.createDipPublication("test/browse/one", null);
    DipPublication two = factory.createDipPublication("test/browse/two", null);
    two.send(2.5, new DipTimestamp());
    DipPublication other = factory.createDipPublication("test/other", null);
    DipData data = factory.createDipData();
    data.insert("temp", 21.5f);
    data.insert("ids", new long[] {1, 2, 3});
    data.insert("label", "hall");
    one.send(data, new DipTimestamp());

    DipBrowser browser = factory.createDipBrowser();
    // "test/other" falls outside the prefix.
    assertEquals(setOf("test/browse/one", "test/browse/two"), setOf(browser.getPublications("test/browse/*")));
    // A '*' may span slashes: "test/browse" fills the first star and "w" the second.
    assertEquals(setOf("test/browse/two"), setOf(browser.getPublications("*/t*o")));
    // Without a star only an exact name matches, and "test/browse" is not one.
    assertEquals(0, browser.getPublications("test/browse").length);

    assertEquals(setOf("temp", "ids", "label"), setOf(browser.getTags("test/browse/one")));
    // Tag lookups read the publication named in the last getTags call, here "test/browse/one".
    assertEquals(DipType.DIP_LONG_ARRAY_TYPE, browser.getType("ids"));
    assertEquals(3, browser.getSize("ids"));
    assertEquals(DipType.DIP_FLOAT_TYPE, browser.getType("temp"));
    assertThrows(DipException.class, () -> browser.getType("missing"));
    // That publication has no default field, so the tag-less form fails.
    assertThrows(DipException.class, () -> browser.getSize());

    // A plain double shows up as the single default field, of size 1.
    assertEquals(setOf(DipDataImp.FIELD_NAME_WHEN_PRMITIVE), setOf(browser.getTags("test/browse/two")));
    assertEquals(DipType.DIP_DOUBLE_TYPE, browser.getType());
    assertEquals(1, browser.getSize());
    // A publication that never sent has no tags, while an unknown name throws.
    assertEquals(0, browser.getTags("test/other").length);
    assertThrows(DipException.class, () -> browser.getTags("test/browse/none"));

    factory.destroyDipPublication(one);
    // A destroyed publication drops out of the listing.
    assertEquals(setOf("test/browse/two"), setOf(browser.getPublications("test/browse/*")));
    factory.destroyDipPublication(two);
    factory.destroyDipPublication(other);
  }

  @Test
  public void failuresReachTheHandlers() throws Exception {
    RecordingListener listener = new RecordingListener();
    // The cast reaches handleMessage directly, feeding it an int array of three in an eight-byte
    // buffer.
    DipSubscriptionImp sub = (DipSubscriptionImp) factory.createDipSubscription("test/errors", listener);
    sub.handleMessage("a|40|3|", ByteBuffer.allocateDirect(8), DipQuality.DIP_QUALITY_GOOD, "", 0);
    // The read failure goes to the listener's handleException, not to the caller.
    assertEquals(Arrays.asList("exception test/errors"), listener.events);
    assertTrue(listener.exceptions.get(0) instanceof DipException);

    List<DipException> errors = new ArrayList<>();
    DipPublication first = factory.createDipPublication("test/errors", (pub, ex) -> errors.add(ex));
    DipPublication second = factory.createDipPublication("test/errors", (pub, ex) -> errors.add(ex));
    // The second publication under a taken name reports one error to its handler instead of
    // throwing.
    assertEquals(1, errors.size());
    second.send(2, new DipTimestamp());
    first.send(1, new DipTimestamp());
    // Only the first publication's value of 1 arrives; the second one's send reaches no one.
    assertEquals(1, listener.messages.size());
    assertEquals(1, listener.last().extractInt());

    // An empty name is refused by throwing, not through the handler.
    assertThrows(DipException.class, () -> factory.createDipPublication("", null));
    factory.destroyDipSubscription(sub);
  }

  @Test
  public void timeoutIsKept() {
    factory.setTimeout(2500);
    assertEquals(2500, factory.getTimeout());
  }
}
