/*
 * Sends values under one topic name. Each typed send fills only the default field, and the DipData
 * sends carry named fields. In the tested implementation, delivery to subscribers happens during
 * the send, a second publication under a taken name reports to its error handler and reaches no
 * one, and every call fails with DipException after destruction.
 */
package cern.dip;

/**
 * Sends values under one name to its subscribers. The typed sends send good quality.
 */
public interface DipPublication {

  String getTopicName();

  void send(boolean value, DipTimestamp timestamp) throws DipException;
  void send(boolean[] value, DipTimestamp timestamp) throws DipException;
  void send(byte value, DipTimestamp timestamp) throws DipException;
  void send(byte[] value, DipTimestamp timestamp) throws DipException;
  void send(short value, DipTimestamp timestamp) throws DipException;
  void send(short[] value, DipTimestamp timestamp) throws DipException;
  void send(int value, DipTimestamp timestamp) throws DipException;
  void send(int[] value, DipTimestamp timestamp) throws DipException;
  void send(long value, DipTimestamp timestamp) throws DipException;
  void send(long[] value, DipTimestamp timestamp) throws DipException;
  void send(float value, DipTimestamp timestamp) throws DipException;
  void send(float[] value, DipTimestamp timestamp) throws DipException;
  void send(double value, DipTimestamp timestamp) throws DipException;
  void send(double[] value, DipTimestamp timestamp) throws DipException;
  void send(String value, DipTimestamp timestamp) throws DipException;
  void send(String[] value, DipTimestamp timestamp) throws DipException;

  /**
   * Sends with good quality and no reason.
   */
  void send(DipData value, DipTimestamp timestamp) throws DipException;

  /**
   * @param dipQuality one of DipQuality's codes
   * @param qualityString the reason for that quality
   */
  void send(DipData value, DipTimestamp timestamp, int dipQuality, String qualityString) throws DipException;

  /**
   * In the tested implementation, the setQuality methods resend the last value, keeping its
   * fields, with the new quality; without a reason the quality string is empty.
   */
  void setQualityBad() throws DipException;

  void setQualityBad(String reason) throws DipException;

  void setQualityUncertain() throws DipException;

  void setQualityUncertain(String reason) throws DipException;
}
