/*
 * Subscription handle that the mock factory creates and registers under a topic name. On each
 * publication the factory stores the delivered value here. Explicit update requests are
 * unsupported.
 */
package cern.dip.mock;

import cern.dip.DipData;
import cern.dip.DipSubscription;

public class MockDipSubscription implements DipSubscription {

	String m_topicName;
	/**
	 * Null until the first publication on this topic after subscribing.
	 */
	DipData m_currentValue;
	MockDipFactory m_factory;

	public MockDipSubscription(MockDipFactory factory, String topicName) {
		m_topicName = topicName;
		m_factory = factory;
	}

	@Override
	public String getTopicName() {
		return m_topicName;
	}

	@Override
	public void requestUpdate() {
		throw new UnsupportedOperationException();
	}

	public void setCurrentValue(DipData dipData) {
		m_currentValue = dipData;
	}

}
