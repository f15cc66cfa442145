/*
 * Lists the topic names known to the mock factory that match a glob-style pattern in which `*`
 * stands for any run of characters. Every other browsing query throws
 * UnsupportedOperationException. The factory reference must be set before use, as
 * MockDipFactory.createDipBrowser does.
 */
package cern.dip.mock;

import cern.dip.DipBrowser;
import cern.dip.DipException;

import java.util.HashSet;
import java.util.Set;
import java.util.regex.Pattern;

public class MockDipBrowser implements DipBrowser {

	public MockDipFactory dipFactory;
	
	@Override
	public String[] getPublications(String pattern) {
		// A set, so each name appears once and the returned array has no defined order.
		Set<String> result = new HashSet<String>();
		// Only names that have been subscribed to are keys here, and a name stays once added,
		// because destroying subscriptions only empties its list.
		Set<String> publications = dipFactory.m_publicationNameToSubscription.keySet();
		Pattern rePattern = Pattern.compile(Pattern.quote(pattern).replace("*", "\\E.*\\Q"));
		for (String pub : publications) {
			if(rePattern.matcher(pub).matches()) {
				result.add(pub);
			}
		}
		return result.toArray(new String[0]);
	}

	@Override
	public String[] getTags(String pub) throws DipException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getType() throws DipException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSize() throws DipException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getType(String tag) throws DipException {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getSize(String tag) throws DipException {
		throw new UnsupportedOperationException();
	}

}
