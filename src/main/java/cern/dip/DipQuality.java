package cern.dip;

/**
 * The int codes of a value's quality, as sent with send(data, time, quality, reason).
 * DipQualityEnum uses the same codes.
 */
public class DipQuality {
  public static final int DIP_QUALITY_BAD = 0;
  public static final int DIP_QUALITY_UNCERTAIN = 1;
  public static final int DIP_QUALITY_GOOD = 2;
}
