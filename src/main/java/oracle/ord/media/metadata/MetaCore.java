package oracle.ord.media.metadata;

import com.adobe.internal.xmp.XMPMetaFactory;
import com.adobe.internal.xmp.options.SerializeOptions;

import com.drew.imaging.ImageMetadataReader;
import com.drew.metadata.Directory;
import com.drew.metadata.Metadata;
import com.drew.metadata.Tag;
import com.drew.metadata.exif.ExifDirectoryBase;
import com.drew.metadata.iptc.IptcDirectory;
import com.drew.metadata.xmp.XmpDirectory;

import com.sun.media.jai.codec.SeekableStream;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.io.StringWriter;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.zip.CRC32;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import oracle.ord.media.img.ImgException;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * Reads the IPTC, EXIF and XMP metadata of an image, and writes XMP into a copy of a JPEG or PNG
 * image.
 */
public class MetaCore {
  private static final String NS = "http://xmlns.oracle.com/ord/meta/";
  // what starts the APP1 segment of JPEG XMP, and the iTXt chunk of PNG XMP up to its text
  private static final byte[] JPEG_XMP_ID =
      "http://ns.adobe.com/xap/1.0/\0".getBytes(StandardCharsets.ISO_8859_1);
  private static final byte[] PNG_XMP_ID =
      "XML:com.adobe.xmp\0\0\0\0\0".getBytes(StandardCharsets.ISO_8859_1);

  /**
   * Reads the metadata of the image in src.
   *
   * @param type "ALL" for a document each for the IPTC, EXIF and XMP metadata that the image
   *             holds, in that order; "XMP" for the XMP document alone
   * @return a List of XMLDocuments, empty when the image holds none
   */
  public static List getMetadata(SeekableStream src, String type) throws ImgException {
    Metadata metadata;
    try {
      src.seek(0);
      metadata = ImageMetadataReader.readMetadata(new ByteArrayInputStream(src.readAllBytes()));
    } catch (Exception e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot read the metadata", e);
    }
    List documents = new ArrayList();
    if (!"XMP".equals(type)) {
      documents.add(tagDocument(metadata, IptcDirectory.class, "iptc", true));
      documents.add(tagDocument(metadata, ExifDirectoryBase.class, "exif", false));
    }
    XmpDirectory xmp = metadata.getFirstDirectoryOfType(XmpDirectory.class);
    if (xmp != null && xmp.getXMPMeta() != null) {
      try {
        // the canonical format writes each property as an element, so that its text reaches the
        // property map
        String rdf = XMPMetaFactory.serializeToString(xmp.getXMPMeta(), new SerializeOptions()
            .setOmitPacketWrapper(true).setOmitXmpMetaElement(true).setUseCanonicalFormat(true));
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        Document parsed = factory.newDocumentBuilder().parse(new InputSource(new StringReader(rdf)));
        XMLDocument doc = newDocument("xmp");
        doc.getDocumentElement().appendChild(doc.importNode(parsed.getDocumentElement(), true));
        documents.add(doc);
      } catch (Exception e) {
        throw new ImgException(ImgException.ERR_PROCESS, "cannot read the XMP packet", e);
      }
    }
    documents.removeAll(Arrays.asList((Object) null));
    return documents;
  }

  // an element for each tag of the directories of kind, each named from its tag name; null when
  // there is no tag. eachValue gives a tag with several values an element for each.
  private static XMLDocument tagDocument(Metadata metadata, Class kind, String type,
                                         boolean eachValue) {
    XMLDocument doc = newDocument(type);
    Element root = doc.getDocumentElement();
    for (Directory dir : metadata.getDirectories()) {
      if (!kind.isInstance(dir))
        continue;
      for (Tag tag : dir.getTags()) {
        String[] values = eachValue ? dir.getStringArray(tag.getTagType()) : null;
        if (values == null)
          values = new String[] {dir.getString(tag.getTagType())};
        String name = tag.getTagName().replaceAll("[^A-Za-z0-9]", "");
        if (name.isEmpty() || Character.isDigit(name.charAt(0)))
          name = "_" + name;
        for (String value : values) {
          if (value == null)
            continue;
          Element e = doc.createElement(name);
          e.appendChild(doc.createTextNode(value));
          root.appendChild(e);
        }
      }
    }
    return root.hasChildNodes() ? doc : null;
  }

  // a document whose root typeMetadata carries the plain xmlns attribute NS + type
  private static XMLDocument newDocument(String type) {
    XMLDocument doc = new XMLDocument();
    Element root = doc.createElementNS(NS + type, type + "Metadata");
    root.setAttribute("xmlns", NS + type);
    doc.appendChild(root);
    return doc;
  }

  /**
   * Writes to dest a copy of the JPEG or PNG image in src that holds the XMP packet made from
   * the rdf:RDF element that is the first child of doc's root. An XMP packet that the source
   * holds is replaced; all else is copied as it is.
   *
   * @param type     "XMP"
   * @param encoding the packet's character encoding; null for UTF-8
   * @throws ImgException 202 when encoding is no supported charset
   */
  public static void putMetadata(SeekableStream src, SeekableOutputStream dest, XMLDocument doc,
                                 String type, String encoding) throws ImgException {
    Charset charset;
    try {
      charset = encoding == null ? StandardCharsets.UTF_8 : Charset.forName(encoding);
    } catch (IllegalArgumentException e) {
      throw new ImgException(202, "unsupported character encoding " + encoding, e);
    }
    byte[] data;
    byte[] packet;
    try {
      src.seek(0);
      data = src.readAllBytes();
      Transformer t = TransformerFactory.newInstance().newTransformer();
      t.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
      StringWriter rdf = new StringWriter();
      t.transform(new DOMSource(doc.getDocumentElement().getFirstChild()), new StreamResult(rdf));
      packet = ("<?xpacket begin=\"\uFEFF\" id=\"W5M0MpCehiHzreSzNTczkc9d\"?>"
                + "<x:xmpmeta xmlns:x=\"adobe:ns:meta/\">" + rdf + "</x:xmpmeta>"
                + "<?xpacket end=\"w\"?>").getBytes(charset);
    } catch (Exception e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot read the source or the document", e);
    }

    ByteArrayOutputStream out = new ByteArrayOutputStream();
    if (startsWith(data, 0, new byte[] {(byte) 0xFF, (byte) 0xD8}, 2))
      putJPEG(data, packet, out);
    else if (startsWith(data, 0, new byte[] {(byte) 0x89, 'P', 'N', 'G'}, 4))
      putPNG(data, packet, out);
    else
      throw new ImgException(ImgException.ERR_PROCESS, "only JPEG and PNG images can carry XMP");
    try {
      dest.write(out.toByteArray());
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_DEST_WRITE, "cannot write to the destination", e);
    }
  }

  // the segments up to the scan, the APP1 XMP segment put after any APP0, then the rest
  private static void putJPEG(byte[] data, byte[] packet, ByteArrayOutputStream out)
      throws ImgException {
    int length = 2 + JPEG_XMP_ID.length + packet.length;
    if (length > 0xFFFF)
      throw new ImgException(ImgException.ERR_PROCESS, "the XMP packet exceeds a JPEG segment");
    out.write(data, 0, 2);
    int pos = 2;
    boolean written = false;
    while (pos + 4 <= data.length && (data[pos] & 0xff) == 0xFF) {
      int marker = data[pos + 1] & 0xff;
      if (marker != 0xE0 && !written) {
        out.writeBytes(new byte[] {(byte) 0xFF, (byte) 0xE1, (byte) (length >> 8), (byte) length});
        out.writeBytes(JPEG_XMP_ID);
        out.writeBytes(packet);
        written = true;
      }
      if (marker == 0xDA) // start of scan
        break;
      int size = 2 + ((data[pos + 2] & 0xff) << 8 | (data[pos + 3] & 0xff));
      if (marker != 0xE1 || !startsWith(data, pos + 4, JPEG_XMP_ID, JPEG_XMP_ID.length))
        out.write(data, pos, Math.min(size, data.length - pos));
      pos += size;
    }
    out.write(data, pos, Math.max(0, data.length - pos));
  }

  // the chunks, an iTXt XMP chunk after IHDR
  private static void putPNG(byte[] data, byte[] packet, ByteArrayOutputStream out) {
    out.write(data, 0, 8);
    int pos = 8;
    while (pos + 8 <= data.length) {
      int size = 12 + ByteBuffer.wrap(data, pos, 4).getInt();
      String type = new String(data, pos + 4, 4, StandardCharsets.ISO_8859_1);
      // an old XMP chunk: its keyword and the 0 that ends it
      if (!type.equals("iTXt") || !startsWith(data, pos + 8, PNG_XMP_ID, 18))
        out.write(data, pos, Math.min(size, data.length - pos));
      if (type.equals("IHDR")) {
        ByteBuffer chunk = ByteBuffer.allocate(12 + PNG_XMP_ID.length + packet.length);
        chunk.putInt(PNG_XMP_ID.length + packet.length).put("iTXt".getBytes(StandardCharsets.ISO_8859_1));
        chunk.put(PNG_XMP_ID).put(packet);
        CRC32 crc = new CRC32();
        crc.update(chunk.array(), 4, chunk.position() - 4);
        out.writeBytes(chunk.putInt((int) crc.getValue()).array());
      }
      pos += size;
    }
  }

  private static boolean startsWith(byte[] data, int pos, byte[] id, int length) {
    return Arrays.equals(Arrays.copyOfRange(data, pos, pos + length), Arrays.copyOf(id, length));
  }
}
