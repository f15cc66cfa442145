/*
 * Data value handed out by the mock factory. Its three setters only delegate to the base class,
 * and the mock publication calls them to stamp time, quality and quality text on each value before
 * delivery.
 */
package cern.dip.mock;

import cern.dip.DipTimestamp;
import cern.dip.implementation.DipDataImp;

import java.io.Serializable;

public class MockDipData extends DipDataImp implements Serializable {

	private static final long serialVersionUID = -8094830410416552628L;

	@Override
	public void setDataQuality(int dataQuality) {
		super.setDataQuality(dataQuality);
	}
	
	@Override
	public void setQualityString(String qualityString) {
		super.setQualityString(qualityString);
	}
	
	@Override
	public void setDipTime(DipTimestamp ts) {
		super.setDipTime(ts);
	}
	
}
