/*
 * Checks DipDataImp by itself, with no publication involved. The sample method builds one field of
 * every type code, and that same value is reused for typed reads, tag and type queries, the rules
 * on refused inserts, the byte buffer round trip and Java serialization. For the two round trips,
 * assertSameFields compares the copy with the original through getValueAsMap plus per-tag type
 * codes.
 */
package cern.dip.implementation;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import cern.dip.BadParameter;
import cern.dip.DipQuality;
import cern.dip.DipQualityEnum;
import cern.dip.DipTimestamp;
import cern.dip.DipType;
import cern.dip.TypeMismatch;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Map;
import java.util.Optional;
import org.junit.Test;

public class DipDataImpTest {

  /**
   * Values reach the edges: a negative byte, a long past 32 bits, Long.MIN_VALUE, 1e300, an empty
   * string and multibyte text.
   */
  private static DipDataImp sample() throws Exception {
    DipDataImp data = new DipDataImp();
    data.insert("flag", true);
    data.insert("b", (byte) -7);
    data.insert("s", (short) 300);
    data.insert("i", 42);
    data.insert("l", 1L << 40);
    data.insert("f", 1.5f);
    data.insert("d", 2.25);
    data.insert("text", "héllo €");
    data.insert("flags", new boolean[] {true, false, true});
    data.insert("bytes", new byte[] {1, -2});
    data.insert("shorts", new short[] {-1, 2});
    data.insert("ints", new int[] {3, -4, 5});
    data.insert("longs", new long[] {Long.MIN_VALUE});
    data.insert("floats", new float[] {0.5f, -0.25f});
    data.insert("doubles", new double[] {1e300, -3.5});
    data.insert("texts", new String[] {"a", "", "ünï"});
    return data;
  }

  /**
   * Each value is wrapped in a one-element array so Arrays.deepEquals compares arrays by content
   * and boxed scalars by equals; type codes are compared separately because a boxed value alone
   * cannot always tell two field types apart.
   */
  private static void assertSameFields(DipDataImp expected, DipDataImp actual) throws Exception {
    Map<String, Object> want = expected.getValueAsMap();
    Map<String, Object> got = actual.getValueAsMap();
    assertEquals(want.keySet(), got.keySet());
    for (String tag : want.keySet()) {
      assertEquals(tag, expected.getValueType(tag), actual.getValueType(tag));
      assertTrue(tag, Arrays.deepEquals(new Object[] {want.get(tag)}, new Object[] {got.get(tag)}));
    }
  }

  @Test
  public void fieldsAreInsertedExtractedAndChecked() throws Exception {
    DipDataImp data = sample();
    // Sixteen fields, one per type code in DipType.
    assertEquals(16, data.size());
    assertTrue(data.extractBoolean("flag"));
    assertEquals(-7, data.extractByte("b"));
    assertEquals(300, data.extractShort("s"));
    assertEquals(42, data.extractInt("i"));
    assertEquals(1L << 40, data.extractLong("l"));
    assertEquals(1.5f, data.extractFloat("f"), 0);
    assertEquals(2.25, data.extractDouble("d"), 0);
    assertEquals("héllo €", data.extractString("text"));
    assertArrayEquals(new int[] {3, -4, 5}, data.extractIntArray("ints"));
    assertArrayEquals(new double[] {1e300, -3.5}, data.extractDoubleArray("doubles"), 0);
    assertArrayEquals(new String[] {"a", "", "ünï"}, data.extractStringArray("texts"));
    assertEquals(new HashSet<>(Arrays.asList("flag", "b", "s", "i", "l", "f", "d", "text", "flags", "bytes",
        "shorts", "ints", "longs", "floats", "doubles", "texts")), new HashSet<>(Arrays.asList(data.getTags())));
    assertEquals(DipType.DIP_STRING_ARRAY_TYPE, data.getValueType("texts"));
    assertEquals(DipType.DIP_SHORT_TYPE, data.getValueType("s"));
    // A missing tag yields 0 rather than an exception.
    assertEquals(0, data.getValueType("missing"));
    assertTrue(data.contains("i"));
    assertFalse(data.contains("missing"));
    assertFalse(data.isPrimitive());
    // A long field comes out of the map as a boxed Long.
    assertEquals(Long.valueOf(1L << 40), data.getValueAsMap().get("l"));

    // A tag keeps its type, and an array keeps its length; a same-typed insert replaces the value.
    data.insert("i", 43);
    assertEquals(43, data.extractInt("i"));
    assertThrows(TypeMismatch.class, () -> data.insert("i", 1.0));
    // The array keeps its length of three, so a one-element int array is refused.
    assertThrows(TypeMismatch.class, () -> data.insert("ints", new int[] {1}));
    // Same length, but another element type, is refused too.
    assertThrows(TypeMismatch.class, () -> data.insert("ints", new long[] {1, 2, 3}));
    assertThrows(TypeMismatch.class, () -> data.extractDouble("i"));
    assertThrows(BadParameter.class, () -> data.extractInt("missing"));
    // A null tag on insert is a TypeMismatch, while on extract it is a BadParameter.
    assertThrows(TypeMismatch.class, () -> data.insert(null, 1));
    assertThrows(TypeMismatch.class, () -> data.insert("t", (String) null));
    assertThrows(BadParameter.class, () -> data.extractInt(null));

    DipDataImp plain = new DipDataImp();
    // The tag-less insert fills only the default field, which makes the value primitive.
    plain.insert(new float[] {1f, 2f});
    assertTrue(plain.isPrimitive());
    assertEquals(DipType.DIP_FLOAT_ARRAY_TYPE, plain.getValueType());
    assertArrayEquals(new float[] {1f, 2f}, plain.extractFloatArray(), 0);
    assertThrows(TypeMismatch.class, () -> plain.extractInt());
    // Reading the default field of an empty value is a TypeMismatch, not a BadParameter.
    assertThrows(TypeMismatch.class, () -> new DipDataImp().extractString());
  }

  @Test
  public void primitiveValueAsObjectIsTheStoredValue() throws Exception {
    DipDataImp data = new DipDataImp();
    data.insert(3.5);
    assertEquals(Optional.of(3.5), data.getPrimitiveValueAsObject());
    DipDataImp array = new DipDataImp();
    array.insert(new int[] {1, 2});
    assertArrayEquals(new int[] {1, 2}, (int[]) array.getPrimitiveValueAsObject().get());
    // With many fields there is no primitive value, so the Optional is empty.
    assertEquals(Optional.empty(), sample().getPrimitiveValueAsObject());
  }

  @Test
  public void byteFormatRoundTrips() throws Exception {
    DipDataImp data = sample();
    // The buffer is sized exactly to getCByteSize, so any over- or under-count in the writer shows
    // up as an overflow or leftover bytes.
    ByteBuffer buffer = ByteBuffer.allocateDirect(data.getCByteSize()).order(ByteOrder.LITTLE_ENDIAN);
    // The returned format string is what the reader needs to parse the bytes back.
    String format = data.writeDataToBuffer(buffer);
    assertEquals(data.getCByteSize(), buffer.position());
    assertEquals(0, buffer.remaining());

    // Rewinds to the start, since writing left the position at the end.
    buffer.position(0);
    DipDataImp read = new DipDataImp();
    read.readInFromBuffer(buffer, format);
    assertSameFields(data, read);
  }

  @Test
  public void byteFormatRejectsTooLargeCardinality() {
    ByteBuffer buffer = ByteBuffer.allocate(8);
    // The format declares field a with type code 40, an int array, of three elements, which needs
    // 12 bytes against 8 available.
    assertThrows(TypeMismatch.class, () -> new DipDataImp().readInFromBuffer(buffer, "a|40|3|"));
    // A negative element count is refused as well.
    assertThrows(TypeMismatch.class, () -> new DipDataImp().readInFromBuffer(buffer, "a|40|-1|"));
  }

  @Test
  public void serializationKeepsFieldsQualityAndTime() throws Exception {
    DipDataImp data = sample();
    data.setDataQuality(DipQuality.DIP_QUALITY_UNCERTAIN);
    data.setQualityString("warming up");
    DipTimestamp time = new DipTimestamp();
    // A nanosecond value beyond millisecond precision checks that the full long survives.
    time.setNanos(1234567890123456789L);
    data.setDipTime(time);

    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
      // Standard Java serialization, unlike the byte format, also has to carry quality, reason and
      // time.
      out.writeObject(data);
    }
    DipDataImp copy;
    try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()))) {
      copy = (DipDataImp) in.readObject();
    }
    assertSameFields(data, copy);
    assertEquals(DipQualityEnum.UNCERTAIN, copy.extractDataQualityEnum());
    assertEquals("warming up", copy.extractQualityString());
    assertEquals(1234567890123456789L, copy.extractDipTime().getAsNanos());
  }
}
