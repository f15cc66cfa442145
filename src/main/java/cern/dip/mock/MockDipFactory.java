/*
 * Acts as an in-memory broker that links publications to subscriptions by topic name. Creating a
 * subscription registers it under its topic together with its listener. Each publication send
 * calls onPublicationUpdate, which synchronously stores the value on every subscription of that
 * topic and invokes its listener. DNS and timeout settings are ignored, and the browser reads the
 * topic map directly.
 */
package cern.dip.mock;

import cern.dip.DipBrowser;
import cern.dip.DipData;
import cern.dip.DipException;
import cern.dip.DipFactory;
import cern.dip.DipPublication;
import cern.dip.DipPublicationErrorHandler;
import cern.dip.DipSubscription;
import cern.dip.DipSubscriptionListener;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;

public class MockDipFactory implements DipFactory {

	/**
	 * Topic name to its subscriptions; a topic's list is created on first subscription and kept
	 * even after it empties.
	 */
	public HashMap<String, Collection<MockDipSubscription>> m_publicationNameToSubscription = new HashMap<String, Collection<MockDipSubscription>>();
	/**
	 * MockDipSubscription does not override equals or hashCode, so entries are keyed by object
	 * identity.
	 */
	public HashMap<MockDipSubscription, DipSubscriptionListener> m_subscriptionToListener = new HashMap<MockDipSubscription, DipSubscriptionListener>();

	@Override
	public void setDNSNode(String dnsNodeName) {
	}

	@Override
	public void setTimeout(int timeout) {
	}

	@Override
	public int getTimeout() {
		// Always 0, whatever setTimeout was given.
		return 0;
	}

	@Override
	public DipSubscription createDipSubscription(String topicName, DipSubscriptionListener listener) throws DipException {
		MockDipSubscription result = new MockDipSubscription(this, topicName);
		m_subscriptionToListener.put(result, listener);
		// Creates the topic's list lazily, so several subscriptions to one topic share it and each
		// receives every update.
		if (!m_publicationNameToSubscription.containsKey(topicName)) {
			m_publicationNameToSubscription.put(topicName, new ArrayList<MockDipSubscription>());
		}
		m_publicationNameToSubscription.get(topicName).add(result);
		return result;
	}

	@Override
	public DipPublication createDipPublication(String topicName, DipPublicationErrorHandler handler) throws DipException {
		MockDipPublication result = new MockDipPublication(this, topicName);
		result.addPublicationErrorHandler(handler);
		return result;
	}

	@Override
	public void destroyDipSubscription(DipSubscription subscription) throws DipException {
		// Removes the subscription from its topic list and drops its listener, so later sends to
		// that topic skip it.
		m_publicationNameToSubscription.get(subscription.getTopicName()).remove(subscription);
		m_subscriptionToListener.remove(subscription);
	}

	@Override
	public void destroyDipPublication(DipPublication publication) throws DipException {
	}

	@Override
	public DipData createDipData() {
		return new MockDipData();
	}

	@Override
	public DipBrowser createDipBrowser() {
		MockDipBrowser browser = new MockDipBrowser();
		browser.dipFactory = this;
		return browser;
	}

	public void onPublicationUpdate(DipPublication publication, DipData value) {
		Collection<MockDipSubscription> subs = m_publicationNameToSubscription.get(publication.getTopicName());
		if (subs != null) {
			// Iterates over a copy, so a listener can create or destroy subscriptions during
			// delivery without disturbing this loop.
			for (MockDipSubscription mockDipSubscription : new ArrayList<MockDipSubscription>(subs)) {
				// Update the current value
				mockDipSubscription.setCurrentValue(value);
				// Listeners run on the sender's thread in subscription order, all before the
				// publication's send returns.
				m_subscriptionToListener.get(mockDipSubscription).handleMessage(mockDipSubscription, value);
			}
		}
	}

}
