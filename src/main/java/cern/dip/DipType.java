package cern.dip;

/**
 * The type codes of a value's fields. An array's code is its element type's code times ten.
 */
public class DipType {
  public static final int DIP_BOOLEAN_TYPE = 1;
  public static final int DIP_BYTE_TYPE = 2;
  public static final int DIP_SHORT_TYPE = 3;
  public static final int DIP_INT_TYPE = 4;
  public static final int DIP_LONG_TYPE = 5;
  public static final int DIP_FLOAT_TYPE = 6;
  public static final int DIP_DOUBLE_TYPE = 7;
  public static final int DIP_STRING_TYPE = 8;
  public static final int DIP_BOOLEAN_ARRAY_TYPE = 10;
  public static final int DIP_BYTE_ARRAY_TYPE = 20;
  public static final int DIP_SHORT_ARRAY_TYPE = 30;
  public static final int DIP_INT_ARRAY_TYPE = 40;
  public static final int DIP_LONG_ARRAY_TYPE = 50;
  public static final int DIP_FLOAT_ARRAY_TYPE = 60;
  public static final int DIP_DOUBLE_ARRAY_TYPE = 70;
  public static final int DIP_STRING_ARRAY_TYPE = 80;
}
