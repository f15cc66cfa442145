package cern.dip.implementation;

import cern.dip.BadParameter;
import cern.dip.DipData;
import cern.dip.DipDataUtil;
import cern.dip.DipException;
import cern.dip.DipQualityEnum;
import cern.dip.DipTimestamp;
import cern.dip.DipType;
import cern.dip.TypeMismatch;

import java.io.Serializable;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

/** Implementation of a DipValue. Contains a map of named data fields, of primitive type or
 *  string. Consumers extract fields without need to know in advance which are in the
 *  value.
 *  @see Field
 */
public class DipDataImp implements DipData, Serializable{
    
    /**
     * Changing this value makes instances serialized with the current value fail to deserialize.
     */
    private static final long serialVersionUID = 4385171416542270062L;
    
    /**
     * Key used by all tag-less insert and extract methods. A caller passing this name as a tag
     * shares the same slot, and it appears as an ordinary name in the format string.
     */
    public static final String FIELD_NAME_WHEN_PRMITIVE = "__DIP_DEFAULT__";
    
    /** indication of the validity of the value */
    private DipQualityEnum dipQuality = DipQualityEnum.GOOD;
    private String reasonForQuality = "";
    /**
     * Null until setDipTime is called, so extractDipTime may return null.
     */
    private DipTimestamp dipTimestamp;
    
    /** the list of named fields containing values. */
    private final HashMap<String,Object> fields = new HashMap<String,Object>();
    
    public DipDataImp()
    {
    }
    
    /**
     * Total byte size of everything writeToBuffer emits for the current fields, so a caller can
     * size the buffer in advance. It must stay in step with writeToBuffer: a type sized
     * differently here than it is written there would under- or overfill the buffer. Example: an
     * int field (4 bytes), a 3-element double array (3*8 = 24) and the string "hé" (é is two UTF-8
     * bytes, so 3+1 = 4) total 32 bytes. The sum does not depend on HashMap iteration order.
     */
    protected int getCByteSize()
    {
        Iterator<Object> fieldIt=fields.values().iterator();
        int byteSize=0;
        while(fieldIt.hasNext())
        {
            Field field=(Field)fieldIt.next();
            if(field.fieldType==DipType.DIP_STRING_TYPE) // a string
            {
                String data=(String)field.data;
                byteSize+=data.getBytes(Charset.forName("UTF-8")).length+1; // the length of the string in bytes + 1 for the terminating byte
            }
            else if(field.fieldType==DipType.DIP_STRING_ARRAY_TYPE) // an array of strings
            {
                String[] dataArray=(String[])field.data;
                for(int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                    byteSize+=dataArray[arrayInd].getBytes(Charset.forName("UTF-8")).length+1; // the length of the string in bytes + 1 for the terminating byte
            }
            else
                byteSize+=field.cardinality*getTypeSize(field.fieldType);
        }
        return byteSize;
    }
    
    /** Write the data of field into the byte buffer buffer
    * @param format string containing the attributes of each field describing the data in form name|type|cardinality  
    */
    
    private String writeToBuffer(Field field,ByteBuffer buffer, String format)
    {
        // The descriptor is appended before the data, so the format always lists the field even
        // when the type code is not handled below and no bytes are written for it. Multi-byte
        // values use the buffer's current byte order. readInFromBuffer reads little-endian, so the
        // buffer must be set the same way for a round trip. A buffer that is too small throws
        // BufferOverflowException partway through a field.
        format += field.fieldName+'|'+field.fieldType+'|'+field.cardinality+'|';
    
        switch (field.fieldType)
        {
            case DipType.DIP_DOUBLE_TYPE:
            {
                double val=((Double)field.data).doubleValue();
                buffer.putDouble(val);
                break;
            }
            case DipType.DIP_FLOAT_TYPE:
            {
                float val=((Float)field.data).floatValue();
                buffer.putFloat(val);
                break;
            }
            case DipType.DIP_LONG_TYPE:
            {
                long val=((Long)field.data).longValue();
                buffer.putLong(val);
                break;
            }        
            case DipType.DIP_INT_TYPE:
            {
                int val=((Integer)field.data).intValue();
                buffer.putInt(val);
                break;
            }
            
            case DipType.DIP_SHORT_TYPE:	{
                short val=((Short)field.data).shortValue();
                buffer.putShort(val);
                break;
            }
            case DipType.DIP_BOOLEAN_TYPE: 
            {
                byte val=((Boolean)field.data).booleanValue()?(byte)1:(byte)0;
                buffer.put(val);
                break;
            }
            case DipType.DIP_BYTE_TYPE: 
            {
                byte val=((Byte)field.data).byteValue();
                buffer.put(val);
                break;
            }
            // The whole array is written. This equals cardinality elements because insert always
            // sets cardinality to the array length.
            case DipType.DIP_BYTE_ARRAY_TYPE: 
            {
                byte[] vals = (byte[])field.data;
                buffer.put(vals);
                break;
            }

            // Booleans take one byte each, 1 for true and 0 for false, matching getTypeSize and
            // the reader's "> 0" test.
            case DipType.DIP_BOOLEAN_ARRAY_TYPE: 
            {
                boolean[] vals=(boolean[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++) {
                    byte val=vals[arrayInd]?(byte)1:(byte)0;
                    buffer.put(val);
                }
                break;
            }    	
            case DipType.DIP_LONG_ARRAY_TYPE:
            {
                long[] vals=(long[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                    buffer.putLong(vals[arrayInd]);
                break;
            }    	
            case DipType.DIP_INT_ARRAY_TYPE:
            {
                int[] vals=(int[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                    buffer.putInt(vals[arrayInd]);
                break;
            }
            case DipType.DIP_DOUBLE_ARRAY_TYPE:
            {
                double[] vals=(double[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                    buffer.putDouble(vals[arrayInd]);
                break;
            }    	
            case DipType.DIP_FLOAT_ARRAY_TYPE:
            {
                float[] vals=(float[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                {
                    buffer.putFloat(vals[arrayInd]);
                }
                break;
            }    		
            case DipType.DIP_SHORT_ARRAY_TYPE:
            {
                short[] vals=(short[])field.data;
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                    buffer.putShort(vals[arrayInd]);
                break;
            }
            // The string is written as UTF-8 followed by a single zero byte, which
            // extractStringFromBuffer looks for. A string that itself contains a zero char would
            // end early when read back.
            case DipType.DIP_STRING_TYPE:
            {
                String val=(String)field.data;
                try
                {
                    buffer.put(val.getBytes("UTF-8"));
                }
                catch(Exception e)
                {
                    return format;
                }
                buffer.put((byte)0); // add terminating 0 byte
                break;
            }	
            case DipType.DIP_STRING_ARRAY_TYPE:	
            {
                String[] vals=(String[])field.data; /* array of strings - array of pointers to byte arrays */
                for (int arrayInd=0;arrayInd<field.cardinality;arrayInd++)
                {
                    String val=vals[arrayInd];
                    try
                    {
                        buffer.put(val.getBytes("UTF-8"));
                    }
                    catch(Exception e)
                    {
                        return format;
                    }
                    
                    buffer.put((byte)0); // add terminating 0 byte
                }
                break;
            }
        }
        return format;
    }
    
    protected String writeDataToBuffer(ByteBuffer buffer)
    {  
        // Writing always starts at offset 0 and overwrites what is there. The buffer is not
        // flipped, so afterwards its position marks the end of the data. Example: a single int
        // field "x" holding 5 yields the format "x|4|1|" and 4 data bytes.
        buffer.position(0);
        // Format and bytes come from one pass over the same iteration, so their order always
        // matches even though HashMap order is unspecified. The reader follows the format, not the
        // map order.
        Iterator fieldIt=fields.values().iterator();
        String format="";
        while(fieldIt.hasNext())
        {
            Field field=(Field)fieldIt.next();
            format = writeToBuffer(field,buffer, format);
        }
        return format;
    }
    
    String extractStringFromBuffer(ByteBuffer buffer)
    {
        int startPos=buffer.position();
        byte currentByte;
        int byteCount=0;
        // Scans forward to the zero terminator, then rewinds and copies the bytes before it.
        // Example: bytes 'h','i',0 give byteCount 3, then 2 after the decrement below. The
        // position ends 3 bytes further on, just past the terminator. If no zero byte is left,
        // get() throws BufferUnderflowException.
        do
        {
            currentByte=buffer.get();
            byteCount++;
        }while (currentByte!=0);
        byteCount--;
        byte[] utf8Bytes=new byte[byteCount];
        buffer.position(startPos);
        int charNo=0;
        for(charNo=0;charNo<byteCount;charNo++)
        {
            currentByte=buffer.get();
            utf8Bytes[charNo]=currentByte;
        }
        // Consumes the terminator so the next field starts right after this string.
        currentByte=buffer.get(); // read out the end of string character
        
        ByteBuffer utf8Buffer=ByteBuffer.wrap(utf8Bytes);
        Charset utf8Charset=Charset.forName("UTF-8");
        // Charset.decode replaces malformed UTF-8 input with the replacement character instead of
        // throwing.
        CharBuffer charBuffer=utf8Charset.decode(utf8Buffer);
        return charBuffer.toString();
    }
    
    /**
     * Load the internal hash map with a number of Field objects described by a character
     * string and a byte buffer.
     * @param dataBuffer byte buffer containing data
     * @param format string describing the data in a series of tokens
     * @throws TypeMismatch if a described field conflicts with an existing field of the same name
     */
    protected void readInFromBuffer(ByteBuffer dataBuffer, String format) throws TypeMismatch {

        // An empty format leaves the fields, the buffer position and the buffer's byte order
        // untouched. Each decoded field goes through insert, so a name already present with a
        // different type, or an array of a different length, throws TypeMismatch. Fields inserted
        // before that point stay in the map.
        if (format.length() == 0) {
            return;
        }

        // order() changes the byte order of the caller's buffer itself and returns that same
        // buffer, so dataBuffer stays little-endian after this call. Reading starts at the
        // buffer's current position, not at 0.
        ByteBuffer buffer = dataBuffer.order(ByteOrder.LITTLE_ENDIAN);

        String[] parts;
        // The format written by writeDataToBuffer ends in '|', and split drops trailing empty
        // strings. Example: "x|4|1|s|8|1|" gives ["x","4","1","s","8","1"], two triples. A field
        // name containing '|' would shift every later triple. A token count that is not a multiple
        // of three fails with ArrayIndexOutOfBoundsException, and a non-numeric type or
        // cardinality fails with NumberFormatException.
        parts = format.split("\\|");

        for (int partIndex = 0; partIndex < parts.length; partIndex += 3) {
            String fieldName = parts[partIndex];
            int fieldType = Integer.parseInt(parts[partIndex + 1]);
            int fieldCardinality = Integer.parseInt(parts[partIndex + 2]);
            // Only array types (above 9) are checked here. The cast to long keeps the product from
            // overflowing int; for example, 600,000,000 longs would need 4.8e9 bytes. For string
            // arrays getTypeSize gives 1, so this only checks a lower bound: one terminator byte
            // per element. Scalars are not checked, and a scalar read past the end throws
            // BufferUnderflowException.
            if (fieldType > 9 && (fieldCardinality < 0
                    || (long) fieldCardinality * getTypeSize(fieldType) > buffer.remaining())) {
                throw new TypeMismatch("Tag " + fieldName + " of type " + fieldType + " has invalid cardinality " + fieldCardinality);
            }
            int arrayInd;
            // An unknown type code matches no case: nothing is read or inserted, and parsing goes
            // on with the next triple at the same buffer position.
            switch (fieldType) {
                case DipType.DIP_DOUBLE_TYPE:
                    insert(fieldName, buffer.getDouble());
                    break;
                case DipType.DIP_FLOAT_TYPE:
                    insert(fieldName, buffer.getFloat());
                    break;
                case DipType.DIP_LONG_TYPE:
                    insert(fieldName, buffer.getLong());
                    break;
                case DipType.DIP_INT_TYPE:
                    insert(fieldName, buffer.getInt());
                    break;
                case DipType.DIP_SHORT_TYPE: {
                    insert(fieldName, buffer.getShort());
                    break;
                }
                case DipType.DIP_BOOLEAN_TYPE: {
                    // Bytes are signed, so any value from 1 to 127 reads as true, while 0 and 128
                    // to 255 (negative as bytes) read as false. The writer only ever emits 0 or 1.
                    boolean val = (buffer.get() > 0);
                    insert(fieldName, val);
                    break;
                }
                case DipType.DIP_BYTE_TYPE: {
                    insert(fieldName, buffer.get());
                    break;
                }
                case DipType.DIP_BYTE_ARRAY_TYPE: {
                    byte[] vals = new byte[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.get();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_BOOLEAN_ARRAY_TYPE: {
                    boolean[] vals = new boolean[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.get() > 0;
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_LONG_ARRAY_TYPE: {
                    long[] vals = new long[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.getLong();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_INT_ARRAY_TYPE: {
                    int[] vals = new int[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.getInt();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_DOUBLE_ARRAY_TYPE: {
                    double[] vals = new double[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.getDouble();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_FLOAT_ARRAY_TYPE: {
                    float[] vals = new float[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.getFloat();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_SHORT_ARRAY_TYPE: {
                    short[] vals = new short[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = buffer.getShort();
                    }
                    insert(fieldName, vals);
                    break;
                }
                case DipType.DIP_STRING_TYPE: {
                    insert(fieldName, extractStringFromBuffer(buffer));
                    break;
                }
                case DipType.DIP_STRING_ARRAY_TYPE: {
                    String[] vals = new String[fieldCardinality];
                    for (arrayInd = 0; arrayInd < fieldCardinality; arrayInd++) {
                        vals[arrayInd] = extractStringFromBuffer(buffer);
                    }
                    insert(fieldName, vals);
                    break;
                }
            }
        }
    }

    /**
     * Adds a float field to the value. Provided that this is the first insertion, all
     * further values will have to be floats else the TypeMismatch exception will be
     * thrown.
     * @param val the value to insert which is of primitive type float
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(float val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(float[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(double val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(double[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(short val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(short[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(int val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(int[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(long val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(long[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(byte val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(byte[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(boolean val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    /**
     * @see #insert(float value)
     */
    @Override
    public void insert(boolean[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    @Override
    public void insert(String val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    @Override
    public void insert(String[] val) throws TypeMismatch {
        insert(FIELD_NAME_WHEN_PRMITIVE, val);
    }

    @Override
    public String extractString() throws TypeMismatch {
        try {
            // Whatever DipException the tagged lookup raises is replaced by a bare TypeMismatch,
            // dropping its message. The other default-field extractors below behave the same way.
            return extractString(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }


    }

    /**
     * Extract the value of the default field and return it as a boolean.
     * @return default value as a boolean.
     * @throws TypeMismatch if underlying primitive field is not boolean
     */
    @Override
    public boolean extractBoolean() throws TypeMismatch {
        try {
            return extractBoolean(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default field and return it as a byte.
     * @return default value as a byte.
     * @throws TypeMismatch if underlying primitive field is not byte
     */
    @Override
    public byte extractByte() throws TypeMismatch {
        try {
            return extractByte(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }
    }

    /**
     * Extract the value of the default field and return it as a short.
     * @return default value as a short.
     * @throws TypeMismatch if underlying primitive field is not short
     */
    @Override
    public short extractShort() throws TypeMismatch {
        try {
            return extractShort(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default field and return it as a int.
     * @return default value as a int.
     * @throws TypeMismatch if underlying primitive field is not int
     */
    @Override
    public int extractInt() throws TypeMismatch {
        try {
            return extractInt(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default field and return it as a float.
     * @return default value as a float.
     * @throws TypeMismatch if underlying primitive field is not float
     */
    @Override
    public float extractFloat() throws TypeMismatch {
        try {
            return extractFloat(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default field and return it as a double.
     * @return default value as a double.
     * @throws TypeMismatch if underlying primitive field is not double
     */
    @Override
    public double extractDouble() throws TypeMismatch {
        try {
            return extractDouble(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default field and return it as a long.
     * @return default value as a long.
     * @throws TypeMismatch if underlying primitive field is not long
     */
    @Override
    public long extractLong() throws TypeMismatch {
        try {
            return extractLong(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a boolean[].
     * @return default value as a boolean[].
     * @throws TypeMismatch if underlying primitive array field is not boolean[]
     */
    @Override
    public boolean[] extractBooleanArray() throws TypeMismatch {
        try {
            return extractBooleanArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a byte[].
     * @return default value as a byte[].
     * @throws TypeMismatch if underlying primitive array field is not byte[]
     */
    @Override
    public byte[] extractByteArray() throws TypeMismatch {
        try {
            return extractByteArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a short[].
     * @return default value as a short[].
     * @throws TypeMismatch if underlying primitive array field is not short[]
     */
    @Override
    public short[] extractShortArray() throws TypeMismatch {
        try {
            return extractShortArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a int[].
     * @return default value as a int[].
     * @throws TypeMismatch if underlying primitive array field is not int[]
     */
    @Override
    public int[] extractIntArray() throws TypeMismatch {
        try {
            return extractIntArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a float[].
     * @return default value as a float[].
     * @throws TypeMismatch if underlying primitive array field is not float[]
     */
    @Override
    public float[] extractFloatArray() throws TypeMismatch {
        try {
            return extractFloatArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a double[].
     * @return default value as a double[].
     * @throws TypeMismatch if underlying primitive array field is not double[]
     */
    @Override
    public double[] extractDoubleArray() throws TypeMismatch {
        try {
            return extractDoubleArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a long[].
     * @return default value as a long[].
     * @throws TypeMismatch if underlying primitive array field is not long[]
     */
    @Override
    public long[] extractLongArray() throws TypeMismatch {
        try {
            return extractLongArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Extract the value of the default array field and return it as a String[].
     * @return default value as a String[].
     * @throws TypeMismatch if underlying primitive array field is not String[]
     */
    @Override
    public String[] extractStringArray() throws TypeMismatch {
        try {
            return extractStringArray(FIELD_NAME_WHEN_PRMITIVE);
        } catch (DipException e) {
            throw new TypeMismatch();
        }

    }

    /**
     * Retrieve Data Quality Indicator
     * @return int Quality
     */
    @Override
    public int extractDataQuality() {
        return dipQuality.intValue();
    }

    @Override
    public DipQualityEnum extractDataQualityEnum() {
        return dipQuality;
    }

    /**
     * Set Data Quality Indicator
     */
    protected void setDataQuality(int q) {
        this.dipQuality = DipQualityEnum.valueOf(q);
    }

    /**
     * Retrieve Time
     * @return DipTimestamp object reference
     */
    @Override
    public DipTimestamp extractDipTime() {
        return dipTimestamp;
    }

    /**
     * Set Time
     */
    protected void setDipTime(DipTimestamp ts) {
        dipTimestamp = ts;
    }

    /**
     * Retrieve Quality Descriptor
     * @return String representation of Quality
     */
    @Override
    public String extractQualityString() {
        return reasonForQuality;
    }

    /**
     * Set Quality Descriptor
     */
    protected void setQualityString(String s) {
        reasonForQuality = s;
    }

    /**
     * Reports if the value contains a given tag.
     * @param tag the name of the field to check
     * @return true if it is there otherwise false
     */
    @Override
    public boolean contains(String tag) {
        return fields.containsKey(tag);
    }

    /**
     * Like lookForTypedField, but a missing tag becomes BadParameter instead of null.
     */
    private Field retrieveField(String tag, int type) throws BadParameter, TypeMismatch {
        Field f = lookForTypedField(tag, type);
        if (f == null) {
            throw new BadParameter("No such tags " + tag);
        }
        return f;
    }

    /**
     * Returns null for an absent tag, which lets insert callers use it purely as a type check
     * before overwriting.
     */
    private Field lookForTypedField(String tag, int type) throws TypeMismatch {
        Field returnField = (Field) fields.get(tag);
        if ((returnField != null) && (returnField.fieldType != type)) {
            throw new TypeMismatch("Tag " + tag + " is of type " + returnField.fieldType + " not " + type);
        }
        return returnField;
    }

    /**
     * Array variant: both the type and the element count must match an existing entry.
     */
    private Field lookForTypedField(String tag, int type, int cardinality) throws TypeMismatch {
        Field returnField = (Field) fields.get(tag);
        if (returnField != null) {
            if (returnField.fieldType != type) {
                throw new TypeMismatch("Tag " + tag + " is of type " + returnField.fieldType + " not " + type);
            }
            if (returnField.cardinality != cardinality) {
                throw new TypeMismatch("Tag " + tag + " of type " + returnField.fieldType + " has cardinality of " + returnField.cardinality + " cardinality");
            }
        }
        return returnField;
    }

    /**
     * Extract the value of a tag field and return it as a boolean.
     * @param tag name of the field to extract value from.
     * @return new value as a boolean.
     * @throws TypeMismatch if underlying primitive field is not boolean
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public boolean extractBoolean(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_BOOLEAN_TYPE);
        return ((Boolean) field.data).booleanValue();
    }

    /**
     * Extract the value of a tag field and return it as a boolean array.
     * @param tag name of the field to extract value from.
     * @return new value as a boolean array.
     * @throws TypeMismatch if underlying primitive field is not boolean
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public boolean[] extractBooleanArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_BOOLEAN_ARRAY_TYPE);
        // The stored array itself is returned, not a copy, so changing its elements changes this
        // value and what is written next.
        return (boolean[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a byte.
     * @param tag name of the field to extract value from.
     * @return new value as a byte.
     * @throws TypeMismatch if underlying primitive field is not byte
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public byte extractByte(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_BYTE_TYPE);
        return ((Byte) field.data).byteValue();
    }

    /**
     * Extract the value of a tag field and return it as a byte array.
     * @param tag name of the field to extract value from.
     * @return new value as a byte array.
     * @throws TypeMismatch if underlying primitive field is not byte
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public byte[] extractByteArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_BYTE_ARRAY_TYPE);
        return (byte[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a double.
     * @param tag name of the field to extract value from.
     * @return new value as a double.
     * @throws TypeMismatch if underlying primitive field is not double
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public double extractDouble(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_DOUBLE_TYPE);
        return ((Double) field.data).doubleValue();
    }

    /**
     * Extract the value of a tag field and return it as a double array.
     * @param tag name of the field to extract value from.
     * @return new value as a double array.
     * @throws TypeMismatch if underlying primitive field is not double array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public double[] extractDoubleArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_DOUBLE_ARRAY_TYPE);
        return (double[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a float.
     * @param tag name of the field to extract value from.
     * @return new value as a float.
     * @throws TypeMismatch if underlying primitive field is not float
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public float extractFloat(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_FLOAT_TYPE);
        return ((Float) field.data).floatValue();
    }

    /**
     * Extract the value of a tag field and return it as a float array.
     * @param tag name of the field to extract value from.
     * @return new value as a float array.
     * @throws TypeMismatch if underlying primitive field is not float array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public float[] extractFloatArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_FLOAT_ARRAY_TYPE);
        return (float[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a int.
     * @param tag name of the field to extract value from.
     * @return new value as a int.
     * @throws TypeMismatch if underlying primitive field is not int
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public int extractInt(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_INT_TYPE);
        return ((Integer) field.data).intValue();
    }

    /**
     * Extract the value of a tag field and return it as a int array.
     * @param tag name of the field to extract value from.
     * @return new value as a int array.
     * @throws TypeMismatch if underlying primitive field is not int array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public int[] extractIntArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_INT_ARRAY_TYPE);
        return (int[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a long.
     * @param tag name of the field to extract value from.
     * @return new value as a long.
     * @throws TypeMismatch if underlying primitive field is not long
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public long extractLong(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_LONG_TYPE);
        return ((Long) field.data).longValue();
    }

    /**
     * Extract the value of a tag field and return it as a long array.
     * @param tag name of the field to extract value from.
     * @return new value as a long array.
     * @throws TypeMismatch if underlying primitive field is not long array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public long[] extractLongArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_LONG_ARRAY_TYPE);
        return (long[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a short.
     * @param tag name of the field to extract value from.
     * @return new value as a short.
     * @throws TypeMismatch if underlying primitive field is not short
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public short extractShort(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_SHORT_TYPE);
        return ((Short) field.data).shortValue();
    }

    /**
     * Extract the value of a tag field and return it as a short array.
     * @param tag name of the field to extract value from.
     * @return new value as a short array.
     * @throws TypeMismatch if underlying primitive field is not short array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public short[] extractShortArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_SHORT_ARRAY_TYPE);
        return (short[]) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a String.
     * @param tag name of the field to extract value from.
     * @return new value as a String.
     * @throws TypeMismatch if underlying primitive field is not String
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public String extractString(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_STRING_TYPE);
        return (String) (field.data);
    }

    /**
     * Extract the value of a tag field and return it as a String array.
     * @param tag name of the field to extract value from.
     * @return new value as a String array.
     * @throws TypeMismatch if underlying primitive field is not String array
     * @throws BadParameter if the required tag is not available
     */
    @Override
    public String[] extractStringArray(String tag) throws BadParameter, TypeMismatch {
        Field field = retrieveField(tag, DipType.DIP_STRING_ARRAY_TYPE);
        return (String[]) (field.data);
    }

    /**
     * Retrieve array of Strings of Field names
     */
    @Override
    public String[] getTags() {
        Set keys = fields.keySet();

        String[] modelArray = {};

        // Passing an empty String[] makes toArray allocate a String[] of the right size; a plain
        // toArray() would return Object[] and the cast would fail.
        return (String[]) keys.toArray(modelArray);
    }

    /**
     * Get value type 
     * @return Dip Field type; i.e.: DipType.DIP_DOUBLE_TYPE;
     */
    @Override
    public int getValueType() {
        return getValueType(FIELD_NAME_WHEN_PRMITIVE);
    }

    /**
     * Get value type 
     * @return Dip Field type; i.e.: DipType.DIP_DOUBLE_TYPE; 0 if the tag is not present
     */
    @Override
    public int getValueType(String tag) {
        Field returnField = (Field) fields.get(tag);
        if (returnField == null) {
            // 0 means the tag is absent; no field type uses 0.
            return 0;
        }
        return returnField.fieldType;
    }

    /** return the size of this basic type, 1 if unknown */
    public static int getTypeSize(int dipType) {
        // Used both for sizing and for the cardinality check on decode. For string types it
        // returns 1, a lower bound per element; the real size of a string is computed in
        // getCByteSize. Example: type 40 becomes 4, giving 4 bytes per element.
        int size = 1;
        // array types are the element type times 10
        if (dipType > 9) {
            dipType /= 10;
        }
        switch (dipType) {
            case DipType.DIP_BYTE_TYPE:
            case DipType.DIP_STRING_TYPE:
            case DipType.DIP_BOOLEAN_TYPE:
                size = 1;
                break;
            case DipType.DIP_SHORT_TYPE:
                size = 2;
                break;
            case DipType.DIP_LONG_TYPE:
            case DipType.DIP_DOUBLE_TYPE:
                size = 8;
                break;
            case DipType.DIP_INT_TYPE:
            case DipType.DIP_FLOAT_TYPE:
                size = 4;
                break;
            default:
                size = 1;
                break;
        }
        return size;
    }

    /**
     * Adds a boolean field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be booleans else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type boolean
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, boolean val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        lookForTypedField(tag, DipType.DIP_BOOLEAN_TYPE);
        int newCardinality = 1;
        // Replaces any existing boolean under this tag. A tag holding any other type throws
        // TypeMismatch in the check above, and the map is left unchanged.
        Field newField = new Field(new Boolean(val), tag, DipType.DIP_BOOLEAN_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a boolean array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be boolean arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type boolean []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, boolean[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        // A tag already holding an array of the same type but a different length is rejected. A
        // tag of the same type and length is replaced. Empty arrays are allowed; they have
        // cardinality 0 and write no data bytes.
        lookForTypedField(tag, DipType.DIP_BOOLEAN_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        // The stored array is a private copy, so later changes to the caller's array do not alter
        // this value.
        boolean[] copy = new boolean[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_BOOLEAN_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a byte field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be bytes else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type byte
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, byte val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_BYTE_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Byte(val), tag, DipType.DIP_BYTE_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a byte array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be byte arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type byte []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, byte[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_BYTE_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        byte[] copy = new byte[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_BYTE_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a double field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be doubles else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type double
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, double val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_DOUBLE_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Double(val), tag, DipType.DIP_DOUBLE_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a double array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be double arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type double []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, double[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_DOUBLE_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        double[] copy = new double[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_DOUBLE_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a float field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be floats else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type float
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, float val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_FLOAT_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Float(val), tag, DipType.DIP_FLOAT_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a float array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be float arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type float []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, float[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_FLOAT_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        float[] copy = new float[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_FLOAT_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a int field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be ints else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type int
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, int val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_INT_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Integer(val), tag, DipType.DIP_INT_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds an int array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be int arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type int []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, int[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_INT_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        int[] copy = new int[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_INT_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a long field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be longs else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type long
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, long val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_LONG_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Long(val), tag, DipType.DIP_LONG_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a long array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be long arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type long []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, long[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_LONG_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        long[] copy = new long[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_LONG_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a short field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be shorts else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive type short
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, short val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }

        lookForTypedField(tag, DipType.DIP_SHORT_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new Short(val), tag, DipType.DIP_SHORT_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a short array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be short arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of primitive array type short []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, short[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }

        lookForTypedField(tag, DipType.DIP_SHORT_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        short[] copy = new short[val.length];
        for (int i = 0; i < val.length; i++) {
            copy[i] = val[i];
        }
        Field newField = new Field(copy, tag, DipType.DIP_SHORT_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds a String field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be Strings else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of type String
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, String val) throws TypeMismatch
    {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_STRING_TYPE);
        int newCardinality = 1;
        Field newField = new Field(new String(val), tag, DipType.DIP_STRING_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    /**
     * Adds an String array field to the value. Provided that this is the first insertion, all
     * further insertions under the same tag will have to be String arrays of the same length else the TypeMismatch exception will be
     * thrown.
     * @param tag name of the field to insert the value into.
     * @param val the value to insert which is of array type String []
     * @throws TypeMismatch if there is a difference in type between this field and the one already in the value.
     */
    @Override
    public void insert(String tag, String[] val) throws TypeMismatch {
        if (tag == null) {
            throw new TypeMismatch("Caller passed null as tag name");
        }
        if (val == null) {
            throw new TypeMismatch("Caller passed null as value");
        }
        lookForTypedField(tag, DipType.DIP_STRING_ARRAY_TYPE, val.length);
        int newCardinality = val.length;
        String[] copy = new String[val.length];
        for (int i = 0; i < val.length; i++) {
            // A null element throws NullPointerException from the String constructor, before the
            // existing field is replaced.
            copy[i] = new String(val[i]);
        }
        Field newField = new Field(copy, tag, DipType.DIP_STRING_ARRAY_TYPE, newCardinality);
        fields.put(newField.fieldName, newField);
    }

    @Override
    public boolean isEmpty() {
        return fields.isEmpty();
    }

    @Override
    public int size() {
        return fields.size();
    }

    /** Method to extract values
     * @return map containing tuples (fieldName, fieldValue) */
    @Override
    public Map<String, Object> getValueAsMap() throws Exception {
        Map<String, Object> result = new HashMap<String, Object>();
        for (String key : getTags()) {
            // Each value is converted according to its stored type code, using the same tag list
            // that getTags returns.
            result.put(key, DipDataUtil.extractDipObjectValue(getValueType(key), this, key));
        }
        return result;
    }

    /** Method to extract values
     * @return object stored under the default field if value is a primitive type, empty otherwise*/
    @Override
    public Optional<Object> getPrimitiveValueAsObject() {
        if (isPrimitive())
            return Optional.of(((Field) fields.get(FIELD_NAME_WHEN_PRMITIVE)).data);
        return Optional.empty();
    }

    /** Method to determine complexity of the value
     * @return true if the value is a basic DipType element
     */
    @Override
    public boolean isPrimitive() {
        // True only when the default field is the sole field. A value with a default field and any
        // named field is not primitive.
        return  fields.size() == 1 && fields.containsKey(FIELD_NAME_WHEN_PRMITIVE);
    }
}
