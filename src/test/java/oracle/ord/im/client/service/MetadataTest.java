/*
 * Tests ImageHandler.getMetadata and putMetadata, along with the property map that loading
 * metadata fills and DebugPrinter's trace of it. jpegWithExifAndIptc inserts EXIF and IPTC
 * segments into a plain JPEG, and XMP is a document of the shape that MetaCore.getMetadata returns
 * for XMP. The tests check the order of the returned documents, property keys in either case, a
 * failed load, an XMP round trip through PNG and JPEG that replaces an older packet, the
 * putMetadata refusals and tracing until it is stopped.
 */
package oracle.ord.im.client.service;

import static oracle.ord.im.client.service.ImageHandlerTest.assertFails;
import static oracle.ord.im.client.service.ImageHandlerTest.dest;
import static oracle.ord.im.client.service.ImageHandlerTest.handler;
import static oracle.ord.im.client.service.ImageHandlerTest.image;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import oracle.ord.media.jai.io.SeekableOutputStream;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Document;

public class MetadataTest {
  @Rule public TemporaryFolder m_tmp = new TemporaryFolder();

  // a JPEG with, after its JFIF segment, an EXIF segment holding Make=Canon and an IPTC segment holding Object Name=Title
  static byte[] jpegWithExifAndIptc() throws Exception {
    byte[] jpeg = image(BufferedImage.TYPE_INT_RGB, "jpeg", 0x808080);
    // ImageIO writes the JFIF segment right after the start marker; its length at offsets 4 and 5
    // counts itself but not the marker, so a length of 16 gives app0End 20.
    int app0End = 4 + ((jpeg[4] & 0xff) << 8 | (jpeg[5] & 0xff));
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    out.write(jpeg, 0, app0End);
    byte[] tiff = {'M', 'M', 0, 42, 0, 0, 0, 8, 0, 1, 0x01, 0x0F, 0, 2, 0, 0, 0, 6, 0, 0, 0, 26,
                   0, 0, 0, 0, 'C', 'a', 'n', 'o', 'n', 0};
    segment(out, 0xE1, "Exif\0\0", tiff);
    byte[] iptc = {0x1C, 2, 5, 0, 5, 'T', 'i', 't', 'l', 'e', 0};
    byte[] resource = {'8', 'B', 'I', 'M', 4, 4, 0, 0, 0, 0, 0, 10};
    segment(out, 0xED, "Photoshop 3.0\0", concat(resource, iptc));
    out.write(jpeg, app0End, jpeg.length - app0End);
    return out.toByteArray();
  }

  static void segment(ByteArrayOutputStream out, int marker, String id, byte[] data) {
    byte[] body = concat(id.getBytes(), data);
    // The big-endian length counts the body plus its own two bytes: the 6-byte EXIF id and 32
    // bytes of TIFF give 40.
    out.writeBytes(new byte[] {(byte) 0xFF, (byte) marker, (byte) ((body.length + 2) >> 8), (byte) (body.length + 2)});
    out.writeBytes(body);
  }

  static byte[] concat(byte[] a, byte[] b) {
    // copyOf pads a with zeros to the full size, and arraycopy then fills the tail with b.
    byte[] c = Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, c, a.length, b.length);
    return c;
  }

  static Document xml(String text) throws Exception {
    DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
    // Namespace awareness keeps the rdf and xmp prefixes bound as in the documents getMetadata
    // returns.
    f.setNamespaceAware(true);
    return f.newDocumentBuilder().parse(new ByteArrayInputStream(text.getBytes("UTF-8")));
  }

  /**
   * There is no whitespace between the tags, so rdf:RDF is the first child of the root, which is
   * where MetaCore.putMetadata takes the packet from.
   */
  static final String XMP = "<xmpMetadata xmlns='http://xmlns.oracle.com/ord/meta/xmp'>"
      + "<rdf:RDF xmlns:rdf='http://www.w3.org/1999/02/22-rdf-syntax-ns#'>"
      + "<rdf:Description rdf:about='' xmlns:xmp='http://ns.adobe.com/xap/1.0/'>"
      + "<xmp:CreatorTool>ImageInfo</xmp:CreatorTool></rdf:Description></rdf:RDF></xmpMetadata>";

  @After
  public void stopDebugging() {
    // DebugPrinter's stream is static, so stopping after each test keeps one test's stream from
    // catching later output.
    DebugPrinter.stopDebugging();
  }

  @Test
  public void getMetadataAllFillsThePropertyMap() throws Exception {
    ImageHandler h = handler(jpegWithExifAndIptc());
    List docs = h.getMetadata("all");
    // This JPEG has no XMP, so three documents come back: ordimage, then iptc, then exif.
    assertEquals(3, docs.size());
    String[] ends = {"ordimage", "iptc", "exif"};
    for (int i = 0; i < 3; i++)
      assertTrue(((Document) docs.get(i)).getDocumentElement().getAttribute("xmlns").endsWith(ends[i]));
    assertEquals(Arrays.asList("30"), h.getProperty("ordimage:height"));
    assertEquals(Arrays.asList("Canon"), h.getProperty("Exif:Make"));
    assertEquals(Arrays.asList("Title"), h.getPropertyMap().get("IPTC:OBJECTNAME"));
    assertTrue(h.getPropertyNames().contains("ORDIMAGE:MIMETYPE"));
    // The type is accepted in any case, and EXIF alone gives one document.
    assertEquals(1, h.getMetadata("EXIF").size());
    assertFails("NULL_METATYPE", () -> h.getMetadata(null));
  }

  @Test
  public void aFailedLoadFailsAgainAndLeavesNoProperties() throws Exception {
    // metadata-extractor reads no WBMP, so the load fails after the image's own properties
    ImageHandler h = handler(image(BufferedImage.TYPE_BYTE_BINARY, "wbmp", 0));
    // No properties exist before getMetadata loads them.
    assertTrue(h.getPropertyNames().isEmpty());
    // A second call fails the same way, so a failed load is not remembered as done.
    assertFails("ERR_GETMETADATA", () -> h.getMetadata("ALL"));
    assertFails("ERR_GETMETADATA", () -> h.getMetadata("ALL"));
    assertTrue(h.getPropertyMap().isEmpty());
    assertTrue(h.getProperty("ordimage:height").isEmpty());
  }

  @Test
  public void xmpRoundTripsThroughPngAndJpeg() throws Exception {
    File png = m_tmp.newFile("xmp.png");
    try (SeekableOutputStream dest = dest(png)) {
      // Lower-case xmp and a null encoding are accepted; the packet is written as UTF-8.
      handler(image(BufferedImage.TYPE_INT_RGB, "png", 0)).putMetadata(dest, xml(XMP), "xmp", null);
    }
    ImageHandler fromPng = handler(Files.readAllBytes(png.toPath()));
    List docs = fromPng.getMetadata("XMP");
    assertEquals(1, docs.size());
    // The PNG still decodes with its height after the XMP chunk goes in.
    assertEquals(30, fromPng.getHeight());
    // The key runs from rdf:RDF down to the property, each step keeping its prefix.
    assertEquals(Arrays.asList("ImageInfo"),
                 fromPng.getProperty("xmp:rdf:RDF/rdf:Description/xmp:CreatorTool"));

    // what getMetadata returns goes back through putMetadata, replacing the packet there
    File jpeg = m_tmp.newFile("xmp.jpg");
    byte[] source = jpegWithExifAndIptc();
    try (SeekableOutputStream dest = dest(m_tmp.newFile("old.jpg"))) {
      // A first packet with the value Old goes in, so the next write must replace it.
      handler(source).putMetadata(dest, xml(XMP.replace("ImageInfo", "Old")), "XMP", "UTF-8");
    }
    try (SeekableOutputStream dest = dest(jpeg)) {
      handler(Files.readAllBytes(new File(m_tmp.getRoot(), "old.jpg").toPath()))
          .putMetadata(dest, (Document) docs.get(0), "XMP", "UTF-8");
    }
    ImageHandler fromJpeg = handler(Files.readAllBytes(jpeg.toPath()));
    // Four documents: ordimage, iptc, exif and the new xmp; the EXIF segment survives the two
    // writes.
    assertEquals(4, fromJpeg.getMetadata("ALL").size());
    String map = fromJpeg.getPropertyMap().toString();
    assertTrue(map.contains("ImageInfo"));
    // Only the new value shows, so the old packet was replaced, not kept beside the new one.
    assertFalse(map.contains("Old"));
    assertEquals(Arrays.asList("Canon"), fromJpeg.getProperty("EXIF:MAKE"));
  }

  @Test
  public void putMetadataErrors() throws Exception {
    ImageHandler h = handler(image(BufferedImage.TYPE_INT_RGB, "png", 0));
    try (SeekableOutputStream dest = dest(m_tmp.newFile("out"))) {
      // A root with another name is refused as invalid input.
      assertFails("MD_INVALID_XML_INPUT", () -> h.putMetadata(dest, xml(XMP.replace("xmpMetadata", "other")), "XMP", null));
      assertFails("MD_UNSUPPORTED_METADATA_TYPE", () -> h.putMetadata(dest, xml(XMP), "EXIF", null));
      assertFails("MD_UNSUPPORTED_CHAR_ENCODING", () -> h.putMetadata(dest, xml(XMP), "XMP", "no-such-charset"));
      ImageHandler bmp = handler(image(BufferedImage.TYPE_INT_RGB, "bmp", 0));
      // BMP cannot carry XMP here, so the write fails.
      assertFails("ERR_PUTMETADATA", () -> bmp.putMetadata(dest, xml(XMP), "XMP", null));
    }
  }

  @Test
  public void debugPrinterTracesThePropertyMapUntilStopped() throws Exception {
    ByteArrayOutputStream trace = new ByteArrayOutputStream();
    DebugPrinter.setDebugStream(new PrintStream(trace));
    handler(jpegWithExifAndIptc()).getMetadata("ALL");
    String text = trace.toString();
    assertTrue(text.contains("addtoPropertyMap for EXIF"));
    // The trace gives each key in upper case and its value in quotes.
    assertTrue(text.contains("EXIF:MAKE \"Canon\""));
    DebugPrinter.stopDebugging();
    handler(jpegWithExifAndIptc()).getMetadata("ALL");
    // After stopDebugging, a second load adds nothing to the trace.
    assertEquals(text, trace.toString());
  }
}
