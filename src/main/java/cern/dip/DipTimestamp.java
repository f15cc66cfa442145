package cern.dip;

import java.io.Serializable;

/**
 * A point in time, in nanoseconds since the epoch.
 */
public class DipTimestamp implements Serializable {
  private static final long serialVersionUID = 1L;

  private long nanos;

  /**
   * Holds the current time.
   */
  public DipTimestamp() {
    nanos = System.currentTimeMillis() * 1000000L;
  }

  public void setNanos(long nanos) {
    this.nanos = nanos;
  }

  public long getAsNanos() {
    return nanos;
  }
}
