/*
 * Holds one named, typed entry of a data object: its value, field name, type code and element
 * count. equals first compares name, type and count, then compares values according to the type
 * code: scalars with their own equals, and array types element by element through Arrays.equals.
 */
package cern.dip.implementation;

import cern.dip.DipType;

import java.io.Serializable;
import java.util.Arrays;

/**
 * Serialising a Field also serialises its value, so the value must itself be serializable at
 * runtime; primitive arrays and Strings are.
 */
class Field implements Serializable {
	private static final long serialVersionUID = 4454668949730715050L;
	/**
	 * Unlike the other fields this is not final, so a value can be assigned after the name-only
	 * constructor leaves it null.
	 */
	public Object data;
    public final String fieldName;
    public final int fieldType;
    public final int cardinality;

    /**
     * The name is copied into a new String, so a null name throws NullPointerException here.
     */
    public Field (Object theData, String theFieldName, int theFieldType, int noElements ) {
      data = theData;
      fieldName = new String(theFieldName);
      fieldType = theFieldType;
      cardinality = noElements;
    }

    public Field (String theFieldName, int theFieldType, int noElements ) {
      data = null;
      fieldName = new String(theFieldName);
      fieldType = theFieldType;
      cardinality = noElements;
    }

    /**
     * Overloads rather than overrides Object.equals, so it is chosen only when the argument's
     * static type is Field; calls typed as Object, including those made by collections, use
     * identity.
     */
    public boolean equals(Field other) {
      if (cardinality != other.cardinality || fieldName.equals(other.fieldName) == false  || fieldType != other.fieldType) {
        return false;
      }
      
      // types below 10 are scalars, compared by value
      if (fieldType < 10 && data.equals(other.data) == false) {
        return false;
      }

      // Each array type is cast to its matching array class and compared with Arrays.equals, so
      // two distinct int arrays holding [1, 2] compare equal. Type codes that match no case return
      // true once the checks above pass.
      switch (fieldType) {
        case DipType.DIP_BOOLEAN_ARRAY_TYPE:
        	boolean[] value = (boolean[]) data;
        	boolean[] otherValue = (boolean[]) other.data;
        	if (Arrays.equals(value, otherValue) == false) {
        		return false;
        	}
        break;
        case DipType.DIP_BYTE_ARRAY_TYPE:
        	byte[] bvalue = (byte[]) data;
        	byte[] botherValue = (byte[]) other.data;
        	if (Arrays.equals(bvalue, botherValue) == false) {
        		return false;
        	}
        break;
        case DipType.DIP_SHORT_ARRAY_TYPE:
        	short[] svalue = (short[]) data;
        	short[] sotherValue = (short[]) other.data;
        	if (Arrays.equals(svalue, sotherValue) == false) {
        		return false;
        	}
        break;
        case DipType.DIP_INT_ARRAY_TYPE:
        	int[] ivalue = (int[]) data;
        	int[] iotherValue = (int[]) other.data;
        	if (Arrays.equals(ivalue, iotherValue) == false) {
        		return false;
        	}
        break;
        case DipType.DIP_LONG_ARRAY_TYPE:
        	long[] lvalue = (long[]) data;
        	long[] lotherValue = (long[]) other.data;
        	if (Arrays.equals(lvalue, lotherValue) == false) {
        		return false;
        	}
        break;
        // Arrays.equals compares floats by bit pattern, so NaN equals NaN while 0.0f and -0.0f
        // differ.
        case DipType.DIP_FLOAT_ARRAY_TYPE:
        	float[] fvalue = (float[]) data;
        	float[] fotherValue = (float[]) other.data;
        	if (Arrays.equals(fvalue, fotherValue) == false) {
        		return false;
        	}
        break;
        // Doubles are compared by bit pattern in the same way, so NaN equals NaN while 0.0 and
        // -0.0 differ.
        case DipType.DIP_DOUBLE_ARRAY_TYPE:
        	double[] dvalue = (double[]) data;
        	double[] dotherValue = (double[]) other.data;
        	if (Arrays.equals(dvalue, dotherValue) == false) {
        		return false;
        	}
        break;
        case DipType.DIP_STRING_ARRAY_TYPE:
        	String[] Svalue = (String[]) data;
        	String[] SotherValue = (String[]) other.data;
        	if (Arrays.equals(Svalue, SotherValue) == false) {
        		return false;
        	}
        break;
      }
      return true;
    }
  }
