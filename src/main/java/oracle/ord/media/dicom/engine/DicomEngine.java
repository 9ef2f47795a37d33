package oracle.ord.media.dicom.engine;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Reads the data elements of a DICOM file (Part 10) into an XML document.
 */
public class DicomEngine {
  private static final String NS = "http://xmlns.oracle.com/ord/meta/dicomImage";
  private static final int ITEM = 0xFFFEE000;
  private static final int ITEM_END = 0xFFFEE00D;
  private static final int SEQUENCE_END = 0xFFFEE0DD;
  private static final int PIXEL_DATA = 0x7FE00010;
  private static final long UNDEFINED = 0xFFFFFFFFL;
  private static final List<String> TEXT_VRS = Arrays.asList("AE", "AS", "CS", "DA", "DS", "DT",
      "IS", "LO", "LT", "PN", "SH", "ST", "TM", "UC", "UI", "UR", "UT");
  // the explicit VRs whose length takes 4 bytes, after 2 reserved ones
  private static final List<String> LONG_VRS = Arrays.asList("OB", "OD", "OF", "OL", "OV", "OW",
      "SQ", "SV", "UC", "UN", "UR", "UT", "UV");

  private final ByteBuffer m_in;
  private final boolean m_all;
  private final XMLDocument m_doc = new XMLDocument();
  private boolean m_explicit = true;
  private boolean m_pixelData = false;

  private DicomEngine(byte[] data, boolean all) {
    m_in = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
    m_all = all;
  }

  /**
   * Reads the DICOM file in, from its start.
   *
   * @param options null, "" or "ALL" for every data element; "STANDARD" leaves out the private
   *                ones
   * @return an XMLDocument with an element for each data element, named from its tag (t00100010),
   *         with its value as text; a sequence holds an item element for each of its items
   */
  public static Document getDicomMetadataMethod(String options, SeekableStream in)
      throws DicomException, IOException {
    if (options != null && !options.equals("") && !options.equals("ALL")
        && !options.equals("STANDARD"))
      throw new DicomException(DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT,
                               "unsupported option " + options);
    in.seek(0);
    byte[] data = in.readAllBytes();
    if (data.length < 132 || !new String(data, 128, 4, StandardCharsets.ISO_8859_1).equals("DICM"))
      throw new DicomException(DicomException.DICOM_EXCEPTION_NOT_DICOM, "no DICM after the preamble");
    DicomEngine engine = new DicomEngine(data, !"STANDARD".equals(options));
    Element root = engine.m_doc.createElementNS(NS, "dicomImage");
    root.setAttribute("xmlns", NS);
    engine.m_doc.appendChild(root);
    engine.m_in.position(132);

    // the file meta group, explicit VR little endian
    try {
      while (engine.m_in.remaining() >= 2 && engine.m_in.getShort(engine.m_in.position()) == 2)
        engine.readElement(root);
    } catch (RuntimeException e) {
      throw new DicomException(DicomException.DICOM_EXCEPTION_WRONG_META_HEADER,
                               "malformed file meta group", e);
    }
    String syntax = text(root, "t00020010");
    String sop = text(root, "t00020002");
    if (syntax == null)
      throw new DicomException(DicomException.DICOM_EXCEPTION_WRONG_META_HEADER,
                               "no transfer syntax in the file meta group");
    if (sop == null || !sop.startsWith("1.2.840.10008.5.1.4.1.1."))
      throw new DicomException(DicomException.DICOM_EXCEPTION_UNKNOWN_SOP,
                               "not a storage SOP class: " + sop);
    if (syntax.equals("1.2.840.10008.1.2"))
      engine.m_explicit = false;
    else if (!syntax.equals("1.2.840.10008.1.2.1") && !syntax.equals("1.2.840.10008.1.2.5")
             && !syntax.startsWith("1.2.840.10008.1.2.4."))
      throw new DicomException(DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN,
                               "unsupported transfer syntax " + syntax);

    try {
      engine.readDataSet(root, data.length);
    } catch (RuntimeException e) {
      throw new DicomException(DicomException.DICOM_EXCEPTION_PARSE_ERR,
                               "a value or item runs past the end of the data", e);
    }
    if (!engine.m_pixelData)
      throw new DicomException(DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE, "no Pixel Data");
    return engine.m_doc;
  }

  // the text of the first element named name, null when there is none
  private static String text(Element root, String name) {
    NodeList found = root.getElementsByTagName(name);
    return found.getLength() == 0 ? null : found.item(0).getTextContent();
  }

  // reads data elements into parent up to end, or up to an item delimitation
  private void readDataSet(Element parent, long end) {
    while (m_in.position() < end)
      if (readElement(parent) == ITEM_END)
        return;
  }

  // reads the items of a sequence of length into seq, an item element each
  private void readSequence(Element seq, long length) {
    long end = length == UNDEFINED ? Long.MAX_VALUE : m_in.position() + length;
    while (m_in.position() < end) {
      int tag = m_in.getInt();
      tag = tag << 16 | tag >>> 16;
      long itemLength = m_in.getInt() & UNDEFINED;
      if (tag == SEQUENCE_END)
        return;
      if (tag != ITEM)
        throw new IllegalStateException("no item in a sequence");
      Element item = m_doc.createElement("item");
      seq.appendChild(item);
      readDataSet(item, itemLength == UNDEFINED ? Long.MAX_VALUE : m_in.position() + itemLength);
    }
  }

  // reads one data element and appends it to parent, unless it is private and left out
  private int readElement(Element parent) {
    int tag = m_in.getShort() << 16 | (m_in.getShort() & 0xffff);
    String vr = null;
    long length;
    if (m_explicit && tag >>> 16 != 0xFFFE) {
      vr = new String(new byte[] {m_in.get(), m_in.get()}, StandardCharsets.ISO_8859_1);
      if (LONG_VRS.contains(vr)) {
        m_in.getShort();
        length = m_in.getInt() & UNDEFINED;
      } else {
        length = m_in.getShort() & 0xffff;
      }
    } else {
      length = m_in.getInt() & UNDEFINED;
    }
    if (tag == ITEM_END)
      return tag;

    Element e = m_doc.createElement(String.format("t%08X", tag));
    if (m_all || (tag >>> 16) % 2 == 0)
      parent.appendChild(e);
    if (tag == PIXEL_DATA) {
      m_pixelData = true;
      e = m_doc.createElement("item"); // its fragments go nowhere
    }
    if ("SQ".equals(vr) || length == UNDEFINED) {
      readSequence(e, length);
    } else {
      byte[] value = new byte[(int) length];
      m_in.get(value);
      String text = tag == PIXEL_DATA ? null : value(vr, value);
      if (text != null && !text.isEmpty())
        e.appendChild(m_doc.createTextNode(text));
    }
    return tag;
  }

  // text VRs trimmed, binary numbers joined by \, other values none; with no VR, printable bytes
  private static String value(String vr, byte[] value) {
    if (vr == null) {
      for (int i = 0; i < value.length; i++)
        if ((value[i] < 32 || value[i] > 126) && !(value[i] == 0 && i == value.length - 1))
          return null;
    }
    if (vr == null || TEXT_VRS.contains(vr))
      return new String(value, StandardCharsets.ISO_8859_1).trim();
    ByteBuffer b = ByteBuffer.wrap(value).order(ByteOrder.LITTLE_ENDIAN);
    StringBuilder s = new StringBuilder();
    while (b.hasRemaining()) {
      switch (vr) {
        case "US": s.append(b.getShort() & 0xffff); break;
        case "SS": s.append(b.getShort()); break;
        case "UL": s.append(b.getInt() & UNDEFINED); break;
        case "SL": s.append(b.getInt()); break;
        case "FL": s.append(b.getFloat()); break;
        case "FD": s.append(b.getDouble()); break;
        default: return null;
      }
      if (b.hasRemaining())
        s.append('\\');
    }
    return s.toString();
  }
}
