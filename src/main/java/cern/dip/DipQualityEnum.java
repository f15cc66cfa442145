package cern.dip;

/**
 * A value's quality, with the int codes of DipQuality.
 */
public enum DipQualityEnum {
  BAD(DipQuality.DIP_QUALITY_BAD),
  UNCERTAIN(DipQuality.DIP_QUALITY_UNCERTAIN),
  GOOD(DipQuality.DIP_QUALITY_GOOD);

  private final int code;

  DipQualityEnum(int code) {
    this.code = code;
  }

  public int intValue() {
    return code;
  }

  /**
   * @throws IllegalArgumentException if no quality has this code
   */
  public static DipQualityEnum valueOf(int code) {
    for (DipQualityEnum quality : values()) {
      if (quality.code == code) {
        return quality;
      }
    }
    throw new IllegalArgumentException("No quality has the code " + code);
  }
}
