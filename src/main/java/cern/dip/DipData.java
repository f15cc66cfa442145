package cern.dip;

import java.util.Map;
import java.util.Optional;

/**
 * A value of named, typed fields (scalars, arrays and strings), with its quality and time. The
 * tag-less insert and extract methods use one default field.
 */
public interface DipData {

  /**
   * Adds or replaces a field. A tag that already holds another type, or an array of another
   * length, is refused.
   * @throws TypeMismatch if the tag holds another type, or the tag or value is null
   */
  void insert(String tag, boolean val) throws TypeMismatch;
  void insert(String tag, boolean[] val) throws TypeMismatch;
  void insert(String tag, byte val) throws TypeMismatch;
  void insert(String tag, byte[] val) throws TypeMismatch;
  void insert(String tag, short val) throws TypeMismatch;
  void insert(String tag, short[] val) throws TypeMismatch;
  void insert(String tag, int val) throws TypeMismatch;
  void insert(String tag, int[] val) throws TypeMismatch;
  void insert(String tag, long val) throws TypeMismatch;
  void insert(String tag, long[] val) throws TypeMismatch;
  void insert(String tag, float val) throws TypeMismatch;
  void insert(String tag, float[] val) throws TypeMismatch;
  void insert(String tag, double val) throws TypeMismatch;
  void insert(String tag, double[] val) throws TypeMismatch;
  void insert(String tag, String val) throws TypeMismatch;
  void insert(String tag, String[] val) throws TypeMismatch;

  /** Adds or replaces the default field. */
  void insert(boolean val) throws TypeMismatch;
  void insert(boolean[] val) throws TypeMismatch;
  void insert(byte val) throws TypeMismatch;
  void insert(byte[] val) throws TypeMismatch;
  void insert(short val) throws TypeMismatch;
  void insert(short[] val) throws TypeMismatch;
  void insert(int val) throws TypeMismatch;
  void insert(int[] val) throws TypeMismatch;
  void insert(long val) throws TypeMismatch;
  void insert(long[] val) throws TypeMismatch;
  void insert(float val) throws TypeMismatch;
  void insert(float[] val) throws TypeMismatch;
  void insert(double val) throws TypeMismatch;
  void insert(double[] val) throws TypeMismatch;
  void insert(String val) throws TypeMismatch;
  void insert(String[] val) throws TypeMismatch;

  /**
   * Reads a field.
   * @throws BadParameter if the tag is missing
   * @throws TypeMismatch if the field holds another type
   */
  boolean extractBoolean(String tag) throws BadParameter, TypeMismatch;
  boolean[] extractBooleanArray(String tag) throws BadParameter, TypeMismatch;
  byte extractByte(String tag) throws BadParameter, TypeMismatch;
  byte[] extractByteArray(String tag) throws BadParameter, TypeMismatch;
  short extractShort(String tag) throws BadParameter, TypeMismatch;
  short[] extractShortArray(String tag) throws BadParameter, TypeMismatch;
  int extractInt(String tag) throws BadParameter, TypeMismatch;
  int[] extractIntArray(String tag) throws BadParameter, TypeMismatch;
  long extractLong(String tag) throws BadParameter, TypeMismatch;
  long[] extractLongArray(String tag) throws BadParameter, TypeMismatch;
  float extractFloat(String tag) throws BadParameter, TypeMismatch;
  float[] extractFloatArray(String tag) throws BadParameter, TypeMismatch;
  double extractDouble(String tag) throws BadParameter, TypeMismatch;
  double[] extractDoubleArray(String tag) throws BadParameter, TypeMismatch;
  String extractString(String tag) throws BadParameter, TypeMismatch;
  String[] extractStringArray(String tag) throws BadParameter, TypeMismatch;

  /** Reads the default field. */
  boolean extractBoolean() throws TypeMismatch;
  boolean[] extractBooleanArray() throws TypeMismatch;
  byte extractByte() throws TypeMismatch;
  byte[] extractByteArray() throws TypeMismatch;
  short extractShort() throws TypeMismatch;
  short[] extractShortArray() throws TypeMismatch;
  int extractInt() throws TypeMismatch;
  int[] extractIntArray() throws TypeMismatch;
  long extractLong() throws TypeMismatch;
  long[] extractLongArray() throws TypeMismatch;
  float extractFloat() throws TypeMismatch;
  float[] extractFloatArray() throws TypeMismatch;
  double extractDouble() throws TypeMismatch;
  double[] extractDoubleArray() throws TypeMismatch;
  String extractString() throws TypeMismatch;
  String[] extractStringArray() throws TypeMismatch;

  int extractDataQuality();

  DipQualityEnum extractDataQualityEnum();

  String extractQualityString();

  DipTimestamp extractDipTime();

  boolean contains(String tag);

  String[] getTags();

  /** @return the default field's type code, one of DipType's, or 0 if there is none */
  int getValueType();

  /** @return the field's type code, one of DipType's, or 0 if the tag is missing */
  int getValueType(String tag);

  boolean isEmpty();

  int size();

  /** @return each field's name and value, as DipDataUtil.extractDipObjectValue gives it */
  Map<String, Object> getValueAsMap() throws Exception;

  /** @return the default field's value when it is the only field, empty otherwise */
  Optional<Object> getPrimitiveValueAsObject();

  /** @return true when the default field is the only field */
  boolean isPrimitive();
}
