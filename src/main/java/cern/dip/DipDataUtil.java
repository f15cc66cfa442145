package cern.dip;

/**
 * Helpers over DipData.
 */
public class DipDataUtil {

  /**
   * The value of a field as an Object: a boxed scalar, an array or a String, chosen by the type
   * code.
   * @param type the field's type code, one of DipType's
   * @param data the value holding the field
   * @param tag the field's name
   * @throws BadParameter if the type code is none of DipType's, or the tag is missing
   * @throws TypeMismatch if the field holds another type
   */
  public static Object extractDipObjectValue(int type, DipData data, String tag) throws DipException {
    switch (type) {
      case DipType.DIP_BOOLEAN_TYPE:
        return data.extractBoolean(tag);
      case DipType.DIP_BYTE_TYPE:
        return data.extractByte(tag);
      case DipType.DIP_SHORT_TYPE:
        return data.extractShort(tag);
      case DipType.DIP_INT_TYPE:
        return data.extractInt(tag);
      case DipType.DIP_LONG_TYPE:
        return data.extractLong(tag);
      case DipType.DIP_FLOAT_TYPE:
        return data.extractFloat(tag);
      case DipType.DIP_DOUBLE_TYPE:
        return data.extractDouble(tag);
      case DipType.DIP_STRING_TYPE:
        return data.extractString(tag);
      case DipType.DIP_BOOLEAN_ARRAY_TYPE:
        return data.extractBooleanArray(tag);
      case DipType.DIP_BYTE_ARRAY_TYPE:
        return data.extractByteArray(tag);
      case DipType.DIP_SHORT_ARRAY_TYPE:
        return data.extractShortArray(tag);
      case DipType.DIP_INT_ARRAY_TYPE:
        return data.extractIntArray(tag);
      case DipType.DIP_LONG_ARRAY_TYPE:
        return data.extractLongArray(tag);
      case DipType.DIP_FLOAT_ARRAY_TYPE:
        return data.extractFloatArray(tag);
      case DipType.DIP_DOUBLE_ARRAY_TYPE:
        return data.extractDoubleArray(tag);
      case DipType.DIP_STRING_ARRAY_TYPE:
        return data.extractStringArray(tag);
      default:
        throw new BadParameter("Tag " + tag + " has no known type: " + type);
    }
  }
}
