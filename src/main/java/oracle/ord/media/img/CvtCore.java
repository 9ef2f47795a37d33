package oracle.ord.media.img;

import com.sun.media.jai.codec.SeekableStream;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriteParam;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.io.SeekableOutputStream;

/**
 * Converts images through javax.imageio, and reads and writes multi-page TIFF files page by page.
 * A command is whitespace-separated keyword=value tokens.
 */
public class CvtCore {
  private static final List<String> CONVERT_KEYWORDS = Arrays.asList("fileFormat", "compressionFormat");
  private static final List<String> DECODE_KEYWORDS = Arrays.asList("fileFormat", "page");

  // size in bytes of one value of each TIFF field type, and of the unit that the byte order swaps
  private static final int[] TYPE_SIZE = {0, 1, 1, 2, 4, 8, 1, 1, 2, 4, 8, 4, 8, 4};
  private static final int[] UNIT_SIZE = {0, 1, 1, 2, 4, 4, 1, 1, 2, 4, 4, 4, 8, 4};

  /**
   * Decodes src and encodes it to dest in the command's fileFormat (the source's own when it
   * names none), with its compressionFormat when given.
   *
   * @param srcProps the properties of src; null reads them when needed
   */
  public static void ConvertClient(SeekableStream src, SeekableOutputStream dest, String command,
                                   ImgProps srcProps) throws ImgException {
    convert(src, dest, command, null, srcProps);
  }

  /**
   * As the other form, where params[0] holds more command text, added to command, and params[1],
   * when present, a watermark image drawn over the source at its top-left corner.
   */
  public static void ConvertClient(SeekableStream src, SeekableOutputStream dest,
                                   SeekableStream[] params, String command, ImgProps srcProps)
      throws ImgException {
    if (params.length > 0 && params[0] != null) {
      try {
        params[0].seek(0);
        command = (command == null ? "" : command) + " "
            + new String(params[0].readAllBytes(), StandardCharsets.UTF_8);
      } catch (IOException e) {
        throw new ImgException(ImgException.ERR_PROCESS, "cannot read the command stream", e);
      }
    }
    convert(src, dest, command, params.length > 1 ? decode(params[1]) : null, srcProps);
  }

  private static void convert(SeekableStream src, SeekableOutputStream dest, String command,
                              BufferedImage watermark, ImgProps srcProps) throws ImgException {
    Map<String, String> options = parse(command, CONVERT_KEYWORDS, 530, 531);
    String format = options.get("fileFormat");
    ImageWriter writer;
    if (format == null) {
      if (srcProps == null)
        srcProps = PropsCore.GetProps(src);
      format = srcProps.getMimeType();
      Iterator writers = ImageIO.getImageWritersByMIMEType(format);
      writer = writers.hasNext() ? (ImageWriter) writers.next() : null;
    } else {
      writer = writer(format);
    }
    if (writer == null)
      throw new ImgException(713, "no writer for " + format);
    ImageWriteParam param = writer.getDefaultWriteParam();
    compress(param, options.get("compressionFormat"), 531);

    BufferedImage image = decode(src);
    if (watermark != null)
      image = redraw(image, image.getColorModel().hasAlpha() ? BufferedImage.TYPE_INT_ARGB
                                                             : BufferedImage.TYPE_INT_RGB, watermark);
    // JPEG and BMP take no alpha, for one
    if (!writer.getOriginatingProvider().canEncodeImage(image))
      image = redraw(image, BufferedImage.TYPE_INT_RGB, null);
    byte[] encoded = encode(writer, image, param);
    try {
      dest.write(encoded);
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_DEST_WRITE, "cannot write to the destination", e);
    }
  }

  /**
   * Decodes one page of the TIFF in src. options: fileFormat=TIFF and page=N (0 when not given).
   */
  public static RenderedImage TIFFPageDecodeClient(SeekableStream src, String options)
      throws ImgException {
    Map<String, String> opts = parse(options, DECODE_KEYWORDS, 583, 583);
    checkTIFF(opts);
    int page;
    try {
      page = Integer.parseInt(opts.getOrDefault("page", "0"));
    } catch (NumberFormatException e) {
      throw new ImgException(584, "page is not a number: " + opts.get("page"), e);
    }
    ImageReader reader = (ImageReader) ImageIO.getImageReadersByFormatName("TIFF").next();
    try {
      src.seek(0);
      reader.setInput(ImageIO.createImageInputStream(new ByteArrayInputStream(src.readAllBytes())));
      if (page < 0 || page >= reader.getNumImages(true))
        throw new ImgException(587, "no page " + page);
      return reader.read(page);
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot decode page " + page, e);
    } finally {
      reader.dispose();
    }
  }

  /**
   * Encodes image as one TIFF page and appends it to the pages in dest. options: fileFormat=TIFF
   * and compressionFormat, one of the TIFF writer's compression types.
   *
   * @param encodedBytes the count of bytes in dest; 0 when it holds no page yet
   * @return the new count of bytes in dest
   */
  public static long TIFFPageEncodeClient(RenderedImage image, SeekableOutputStream dest,
                                          String options, long encodedBytes) throws ImgException {
    Map<String, String> opts = parse(options, CONVERT_KEYWORDS, 560, 560);
    checkTIFF(opts);
    ImageWriter writer = writer("TIFF");
    ImageWriteParam param = writer.getDefaultWriteParam();
    compress(param, opts.get("compressionFormat"), 561);
    return appendTIFFPage(encode(writer, image, param), 0, dest, encodedBytes);
  }

  /**
   * Appends page of the TIFF in src to the pages in dest unchanged, its offsets moved.
   *
   * @return the new count of bytes in dest
   */
  public static long TIFFPageCopyClient(SeekableStream src, SeekableOutputStream dest, int page,
                                        long encodedBytes) throws ImgException {
    try {
      src.seek(0);
      return appendTIFFPage(src.readAllBytes(), page, dest, encodedBytes);
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot read the source", e);
    }
  }

  // Appends the page as: its image data, its values of over 4 bytes, then its IFD, whose next-IFD
  // field is the last 4 bytes written. The next call links its page there. All is big-endian.
  private static long appendTIFFPage(byte[] tiff, int page, SeekableOutputStream dest,
                                     long encodedBytes) throws ImgException {
    long base = encodedBytes == 0 ? 8 : encodedBytes;
    ByteArrayOutputStream body = new ByteArrayOutputStream();
    long ifdPos;
    try {
      ByteBuffer in = TIFFDirectory.open(tiff);
      int ifd = TIFFDirectory.getIFDOffset(in, page), n = in.getShort(ifd) & 0xffff;
      long[] offsets = null, counts = null;
      for (int k = 0; k < n; k++) {
        int e = ifd + 2 + 12 * k, tag = in.getShort(e) & 0xffff;
        if (tag == 273 || tag == 324) // strip or tile offsets
          offsets = values(in, e);
        if (tag == 279 || tag == 325) // their byte counts
          counts = values(in, e);
      }
      ByteBuffer moved = ByteBuffer.allocate(4 * offsets.length);
      for (int i = 0; i < offsets.length; i++) {
        moved.putInt((int) (base + body.size()));
        body.write(tiff, (int) offsets[i], (int) counts[i]);
      }

      ByteArrayOutputStream entries = new ByteArrayOutputStream();
      DataOutputStream out = new DataOutputStream(entries);
      int kept = 0;
      for (int k = 0; k < n; k++) {
        int e = ifd + 2 + 12 * k, tag = in.getShort(e) & 0xffff, type = in.getShort(e + 2);
        int count = in.getInt(e + 4), size = count * TYPE_SIZE[type];
        if (tag == 330 || tag == 34665 || tag == 34853) // pointers to IFDs that are not copied
          continue;
        byte[] value;
        if (tag == 273 || tag == 324) {
          type = 4;
          value = moved.array();
        } else {
          value = bigEndian(in, valueAt(in, e, size), size, UNIT_SIZE[type]);
        }
        out.writeShort(tag);
        out.writeShort(type);
        out.writeInt(count);
        if (value.length <= 4) {
          out.write(Arrays.copyOf(value, 4));
        } else {
          if (body.size() % 2 == 1)
            body.write(0);
          out.writeInt((int) (base + body.size()));
          body.write(value);
        }
        kept++;
      }
      if (body.size() % 2 == 1)
        body.write(0);
      out = new DataOutputStream(body);
      ifdPos = base + body.size();
      out.writeShort(kept);
      out.write(entries.toByteArray());
      out.writeInt(0);
    } catch (IOException | RuntimeException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot read TIFF page " + page, e);
    }

    try {
      DataOutputStream out = new DataOutputStream(dest);
      if (encodedBytes == 0) {
        dest.seek(0);
        out.writeInt(0x4D4D002A); // MM, 42
      } else {
        dest.seek(base - 4);
      }
      out.writeInt((int) ifdPos); // where this page's IFD starts
      out.write(body.toByteArray());
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_DEST_WRITE, "cannot write to the destination", e);
    }
    return base + body.size();
  }

  // where the value of the IFD entry at e is: in the entry, or at the offset it holds
  private static int valueAt(ByteBuffer in, int e, int size) {
    return size <= 4 ? e + 8 : in.getInt(e + 8);
  }

  // the SHORT or LONG values of the IFD entry at e
  private static long[] values(ByteBuffer in, int e) {
    int size = in.getShort(e + 2) == 3 ? 2 : 4, count = in.getInt(e + 4);
    int at = valueAt(in, e, count * size);
    long[] values = new long[count];
    for (int i = 0; i < count; i++)
      values[i] = size == 2 ? in.getShort(at + 2 * i) & 0xffff : in.getInt(at + 4 * i) & 0xffffffffL;
    return values;
  }

  // size bytes at at, each unit of them turned big-endian
  private static byte[] bigEndian(ByteBuffer in, int at, int size, int unit) {
    byte[] value = new byte[size];
    boolean swap = in.order() == ByteOrder.LITTLE_ENDIAN;
    for (int i = 0; i < size; i++)
      value[i] = in.get(at + (swap ? i - i % unit + unit - 1 - i % unit : i));
    return value;
  }

  private static void checkTIFF(Map<String, String> options) throws ImgException {
    String format = options.get("fileFormat");
    if (format != null && !format.equalsIgnoreCase("TIFF"))
      throw new ImgException(523, "a TIFF page cannot be " + format);
  }

  // keyword=value tokens; badToken for a token of another form, badKeyword for an unknown keyword
  private static Map<String, String> parse(String command, List<String> keywords, int badToken,
                                           int badKeyword) throws ImgException {
    Map<String, String> options = new HashMap<>();
    if (command == null)
      return options;
    for (String token : command.trim().split("\\s+")) {
      if (token.isEmpty())
        continue;
      int eq = token.indexOf('=');
      if (eq <= 0 || eq == token.length() - 1)
        throw new ImgException(badToken, "not keyword=value: " + token);
      if (!keywords.contains(token.substring(0, eq)))
        throw new ImgException(badKeyword, "unknown keyword: " + token);
      options.put(token.substring(0, eq), token.substring(eq + 1));
    }
    return options;
  }

  // the writer of a format name, case ignored; null when there is none
  private static ImageWriter writer(String format) {
    for (String name : ImageIO.getWriterFormatNames())
      if (name.equalsIgnoreCase(format))
        return (ImageWriter) ImageIO.getImageWritersByFormatName(name).next();
    return null;
  }

  private static void compress(ImageWriteParam param, String type, int code) throws ImgException {
    if (type == null)
      return;
    String[] types = param.canWriteCompressed() ? param.getCompressionTypes() : new String[0];
    for (String t : types) {
      if (t.equalsIgnoreCase(type)) {
        param.setCompressionMode(ImageWriteParam.MODE_EXPLICIT);
        param.setCompressionType(t);
        return;
      }
    }
    throw new ImgException(code, "the writer offers no compression " + type);
  }

  private static BufferedImage decode(SeekableStream src) throws ImgException {
    try {
      src.seek(0);
      BufferedImage image = ImageIO.read(new ByteArrayInputStream(src.readAllBytes()));
      if (image != null)
        return image;
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot decode the image", e);
    }
    throw new ImgException(ImgException.ERR_PROCESS, "no reader recognises the image");
  }

  private static byte[] encode(ImageWriter writer, RenderedImage image, ImageWriteParam param)
      throws ImgException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      writer.setOutput(ios);
      writer.write(null, new IIOImage(image, null, null), param);
    } catch (IOException e) {
      throw new ImgException(ImgException.ERR_PROCESS, "cannot encode the image", e);
    } finally {
      writer.dispose();
    }
    return out.toByteArray();
  }

  // image drawn onto a new image of type, with overlay drawn over it when not null
  private static BufferedImage redraw(BufferedImage image, int type, BufferedImage overlay) {
    BufferedImage copy = new BufferedImage(image.getWidth(), image.getHeight(), type);
    Graphics2D g = copy.createGraphics();
    g.drawImage(image, 0, 0, null);
    if (overlay != null)
      g.drawImage(overlay, 0, 0, null);
    g.dispose();
    return copy;
  }
}
