package oracle.ord.media.img;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.color.ColorSpace;
import java.awt.image.ColorModel;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Locale;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.stream.ImageInputStream;

import org.w3c.dom.Element;
import org.w3c.dom.Node;

/**
 * Reads the properties of an image through javax.imageio.
 */
public class PropsCore {
  /**
   * Reads the properties of the image in src, from its start.
   *
   * @throws ImgException when no reader recognises the image, or it cannot be read
   */
  public static ImgProps GetProps(SeekableStream src) throws ImgException {
    try {
      src.seek(0);
      byte[] data = src.readAllBytes();
      ImageInputStream iis = ImageIO.createImageInputStream(new ByteArrayInputStream(data));
      Iterator readers = ImageIO.getImageReaders(iis);
      if (!readers.hasNext())
        throw new ImgException(ImgException.ERR_PROCESS, "no reader recognises the image");
      ImageReader reader = (ImageReader) readers.next();
      try {
        reader.setInput(iis);
        String format = reader.getFormatName().toUpperCase(Locale.US);
        if (format.equals("TIF"))
          format = "TIFF";
        else if (format.equals("GIF")) // the header names the version: GIF87a or GIF89a
          format = new String(data, 0, 6, StandardCharsets.ISO_8859_1);
        return new ImgProps(reader.getHeight(0), reader.getWidth(0), data.length, format,
                            contentFormat(reader.getImageTypes(0).next().getColorModel()),
                            compressionFormat(reader, 0),
                            reader.getOriginatingProvider().getMIMETypes()[0]);
      } finally {
        reader.dispose();
      }
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot read the image", e);
    }
  }

  // bits per pixel, LUT for a palette, then the colour space and A for alpha: 24BITRGB, 8BITLUTRGB
  private static String contentFormat(ColorModel cm) {
    int space = cm.getColorSpace().getType();
    return cm.getPixelSize() + "BIT" + (cm instanceof IndexColorModel ? "LUT" : "")
        + (space == ColorSpace.TYPE_GRAY ? "GRAYSCALE" : space == ColorSpace.TYPE_RGB ? "RGB" : "")
        + (cm.hasAlpha() ? "A" : "");
  }

  // CompressionTypeName of the standard metadata tree of the image, UNKNOWN when it is unreadable
  private static String compressionFormat(ImageReader reader, int image) {
    IIOMetadata meta;
    try {
      meta = reader.getImageMetadata(image);
    } catch (IOException e) {
      return "UNKNOWN";
    }
    if (meta == null || !meta.isStandardMetadataFormatSupported())
      return "UNKNOWN";
    Node n = meta.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName).getFirstChild();
    for (; n != null; n = n.getNextSibling())
      if (n.getNodeName().equals("Compression"))
        for (Node c = n.getFirstChild(); c != null; c = c.getNextSibling())
          if (c.getNodeName().equals("CompressionTypeName"))
            return ((Element) c).getAttribute("value").toUpperCase(Locale.US);
    return "UNKNOWN";
  }
}
