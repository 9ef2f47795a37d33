/*
 * Tests ImageHandler.getDicomMetadata on small DICOM files that dicom and element build byte by
 * byte, in an explicit-VR or implicit-VR transfer syntax. The checks cover the namespace of the
 * returned document, element names made of t and the eight hex digits of the tag, property map
 * keys of DICOM:T and the tag with sequence items joined by /ITEM/, and the STANDARD option, which
 * drops the private element. The errors test gives each refusal: no DICOM data, an unknown option,
 * an unsupported syntax, no Pixel Data, and a truncated file.
 */
package oracle.ord.im.client.service;

import static oracle.ord.im.client.service.ImageHandlerTest.assertFails;
import static oracle.ord.im.client.service.ImageHandlerTest.handler;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.w3c.dom.Document;

public class DicomTest {
  static final String EXPLICIT = "1.2.840.10008.1.2.1\0";
  static final String IMPLICIT = "1.2.840.10008.1.2\0";

  // a DICOM file: preamble, meta group, a name, Rows, a private element, a sequence, Pixel Data
  static byte[] dicom(String syntax, boolean pixelData) {
    // The meta group elements are always written with explicit VR (the last argument is true);
    // only the data set after them follows the chosen syntax.
    boolean explicit = !syntax.equals(IMPLICIT);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    // 128 zero bytes of preamble, then the DICM prefix.
    out.writeBytes(new byte[128]);
    out.writeBytes("DICM".getBytes());
    // Each UID ends in a zero byte so its length is even: 25 characters plus the zero give 26.
    element(out, 0x00020002, "UI", "1.2.840.10008.5.1.4.1.1.7\0".getBytes(), true);
    element(out, 0x00020010, "UI", syntax.getBytes(), true);
    element(out, 0x00100010, "PN", "Doe^John".getBytes(), explicit);
    element(out, 0x00280010, "US", new byte[] {4, 0}, explicit);
    element(out, 0x00090010, "LO", "ACME".getBytes(), explicit);
    // The sequence and its item get undefined length; item delimiter and sequence delimiter close
    // them with zero length.
    element(out, 0x00081115, "SQ", null, explicit);
    element(out, 0xFFFEE000, null, null, explicit);
    element(out, 0x00081150, "UI", "1.2.3\0".getBytes(), explicit);
    element(out, 0xFFFEE00D, null, new byte[0], explicit);
    element(out, 0xFFFEE0DD, null, new byte[0], explicit);
    if (pixelData)
      element(out, 0x7FE00010, "OW", new byte[8], explicit);
    return out.toByteArray();
  }

  // a little-endian data element; a null value has undefined length, a null vr marks an item
  static void element(ByteArrayOutputStream out, int tag, String vr, byte[] value, boolean explicit) {
    // A length of -1, written as a 32-bit value, is the all-ones undefined length.
    int length = value == null ? -1 : value.length;
    // 12 bytes fit the longest header (4 tag, 2 VR, 2 reserved, 4 length); shorter headers leave
    // spare room, which is not written because only b.position() bytes go out.
    ByteBuffer b = ByteBuffer.allocate(12 + Math.max(length, 0)).order(ByteOrder.LITTLE_ENDIAN);
    // Group then element, each 16 bits little-endian: 0x00100010 gives 10 00 10 00.
    b.putShort((short) (tag >>> 16)).putShort((short) tag);
    if (explicit && vr != null) {
      b.put(vr.getBytes());
      // SQ and OW take two reserved zero bytes and a 32-bit length; other VRs a 16-bit length.
      // Rows in explicit VR is 4 + 2 + 2 + 2 = 10 bytes.
      if (vr.equals("SQ") || vr.equals("OW"))
        b.putShort((short) 0).putInt(length);
      else
        b.putShort((short) length);
    } else {
      // Items and implicit-VR elements have no VR and a 32-bit length.
      b.putInt(length);
    }
    if (value != null)
      b.put(value);
    out.write(b.array(), 0, b.position());
  }

  @Test
  public void explicitVrElementsReachTheDocumentAndThePropertyMap() throws Exception {
    ImageHandler h = handler(dicom(EXPLICIT, true));
    Document doc = h.getDicomMetadata(null);
    assertTrue(doc.getDocumentElement().getAttribute("xmlns").endsWith("dicomImage"));
    assertEquals("Doe^John", doc.getElementsByTagName("t00100010").item(0).getTextContent());
    assertEquals(1, doc.getElementsByTagName("t7FE00010").getLength());
    Map map = h.getPropertyMap();
    // The two-byte Rows value 4, 0 reads as the number 4 only because explicit VR marks it US.
    assertEquals(Arrays.asList("4"), map.get("DICOM:T00280010"));
    assertEquals(Arrays.asList("ACME"), map.get("DICOM:T00090010"));
    assertEquals(Arrays.asList("1.2.3"), map.get("DICOM:T00081115/ITEM/T00081150"));
    // getProperty takes the key in lower case, and the value comes back without its trailing zero
    // byte.
    assertEquals(Arrays.asList("1.2.840.10008.1.2.1"), h.getProperty("dicom:t00020010"));
  }

  @Test
  public void implicitVrGivesPrintableValuesAndStandardLeavesOutPrivate() throws Exception {
    ImageHandler h = handler(dicom(IMPLICIT, true));
    h.getDicomMetadata("STANDARD");
    Map map = h.getPropertyMap();
    assertEquals(Arrays.asList("Doe^John"), map.get("DICOM:T00100010"));
    assertEquals(Arrays.asList("1.2.3"), map.get("DICOM:T00081115/ITEM/T00081150"));
    // With implicit VR, Rows has no printable value and is absent, while text values still reach
    // the map.
    assertFalse(map.containsKey("DICOM:T00280010"));
    assertFalse(map.containsKey("DICOM:T00090010"));
  }

  @Test
  public void errors() throws Exception {
    assertFails("NOT_DICOM", () -> handler(new byte[200]).getDicomMetadata(null));
    assertFails("UNSURPPORTED_OPT", () -> handler(dicom(EXPLICIT, true)).getDicomMetadata("PRIVATE"));
    assertFails("NOT_SUPPORT_TRANSFER_SYN", () -> handler(dicom("1.2.840.10008.1.2.2\0", true)).getDicomMetadata(null));
    // A data set without Pixel Data is refused as no DICOM image.
    assertFails("NOT_DICOM_IMAGE", () -> handler(dicom(EXPLICIT, false)).getDicomMetadata("ALL"));
    byte[] cut = dicom(EXPLICIT, true);
    // Dropping the last 4 bytes leaves Pixel Data declaring 8 bytes with only 4 present.
    assertFails("DICOM_PARSE_ERR", () -> handler(Arrays.copyOf(cut, cut.length - 4)).getDicomMetadata(null));
  }
}
