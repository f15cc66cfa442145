/*
 * Checks that the in-memory factory delivers each publication send to every listener subscribed to
 * that topic and to no other, carrying value, timestamp, quality and quality text. It also checks
 * that destroying a subscription stops delivery and that the browser filters topic names by
 * wildcard. Each test builds its own factory, so tests share no state.
 */
package cern.dip.mock;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import cern.dip.DipData;
import cern.dip.DipPublication;
import cern.dip.DipQuality;
import cern.dip.DipQualityEnum;
import cern.dip.DipSubscription;
import cern.dip.DipTimestamp;
import cern.dip.RecordingListener;

import java.util.Arrays;
import java.util.HashSet;
import org.junit.Test;

public class MockDipFactoryTest {

	@Test
	public void sendsReachEverySubscriberOfTheTopic() throws Exception {
		MockDipFactory factory = new MockDipFactory();
		RecordingListener first = new RecordingListener();
		RecordingListener second = new RecordingListener();
		RecordingListener other = new RecordingListener();
		DipSubscription firstSub = factory.createDipSubscription("dip/a", first);
		factory.createDipSubscription("dip/a", second);
		factory.createDipSubscription("dip/b", other);
		DipPublication pub = factory.createDipPublication("dip/a", null);

		DipTimestamp time = new DipTimestamp();
		time.setNanos(99);
		pub.send(7, time);
		pub.send(new double[] {1.5, 2.5}, time);
		pub.send("text", time);
		assertEquals(3, first.messages.size());
		assertEquals(3, second.messages.size());
		assertEquals(0, other.messages.size());
		assertEquals(7, first.messages.get(0).extractInt());
		assertArrayEquals(new double[] {1.5, 2.5}, first.messages.get(1).extractDoubleArray(), 0);
		assertEquals("text", second.last().extractString());
		// assertSame checks that the listener receives the very timestamp object passed to send.
		assertSame(time, first.last().extractDipTime());
		// No quality has been set yet, so GOOD is the expected default.
		assertEquals(DipQualityEnum.GOOD, first.last().extractDataQualityEnum());

		pub.setQualityBad("broken");
		// The bad quality stays set on the publication and applies to this later send of a long.
		pub.send(8L, time);
		assertEquals(DipQualityEnum.BAD, first.last().extractDataQualityEnum());
		assertEquals("broken", first.last().extractQualityString());

		DipData data = factory.createDipData();
		data.insert("x", 1);
		data.insert("y", "why");
		// The quality and text passed here are what the listeners see for this message, rather
		// than the earlier bad state.
		pub.send(data, time, DipQuality.DIP_QUALITY_UNCERTAIN, "unsure");
		assertEquals("why", first.last().extractString("y"));
		assertEquals(DipQualityEnum.UNCERTAIN, second.last().extractDataQualityEnum());
		assertEquals("unsure", second.last().extractQualityString());

		factory.destroyDipSubscription(firstSub);
		pub.send(9, time);
		// Count for first: 3 plain sends, plus the bad send and the data send, gives 5. The send
		// of 9 after destroy is not counted. Second also gets it, giving 6.
		assertEquals(5, first.messages.size());
		assertEquals(6, second.messages.size());
	}

	@Test
	public void browserListsMatchingTopicsOnly() throws Exception {
		MockDipFactory factory = new MockDipFactory();
		for (String name : new String[] {"dip/acc/one", "dip/acc/two", "dip/other/one"}) {
			factory.createDipSubscription(name, new RecordingListener());
		}
		// Topics come from subscriptions alone, since no publication exists here. Both sides are
		// sets, so the order of the returned array does not matter.
		assertEquals(new HashSet<>(Arrays.asList("dip/acc/one", "dip/acc/two")),
				new HashSet<>(Arrays.asList(factory.createDipBrowser().getPublications("dip/acc/*"))));
		// "*one" matches names whose middle segments differ, so the star spans slashes.
		assertEquals(new HashSet<>(Arrays.asList("dip/acc/one", "dip/other/one")),
				new HashSet<>(Arrays.asList(factory.createDipBrowser().getPublications("*one"))));
	}
}
