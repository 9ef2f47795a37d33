/*
 * Holds the helpers that the other ImageHandler tests import, and tests the factory, the image
 * properties and processCopy. image makes a one-colour 40 by 30 image in a given format, handler
 * opens bytes through ImageHandlerFactory, dest opens a file for writing, and assertFails and
 * assertFailsWith expect an ImageHandlerException with an exact message. processCopy is checked on
 * format conversion, a command and a watermark supplied as streams, and rejected commands or
 * destinations.
 */
package oracle.ord.im.client.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.stream.ImageInputStream;

import oracle.ord.media.jai.io.SeekableOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ImageHandlerTest {
  @Rule public TemporaryFolder m_tmp = new TemporaryFolder();

  static byte[] image(int type, String format, int rgb) throws IOException {
    // Every test relies on this 40 by 30 size, as in the width and height checks.
    BufferedImage image = new BufferedImage(40, 30, type);
    for (int y = 0; y < 30; y++)
      for (int x = 0; x < 40; x++)
        image.setRGB(x, y, rgb);
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageIO.write(image, format, out);
    return out.toByteArray();
  }

  static ImageHandler handler(byte[] data) throws ImageHandlerException {
    // Bytes are always given to the factory as a ByteArrayInputStream; other objects are refused.
    return ImageHandlerFactory.getImageHandler(new ByteArrayInputStream(data));
  }

  static SeekableOutputStream dest(File file) throws IOException {
    return new SeekableOutputStream(new RandomAccessFile(file, "rw"));
  }

  static void assertFails(String key, Action action) throws Exception {
    // The key is formatted with no arguments, so the expected text is the plain message for that
    // key.
    assertFailsWith(Message.formatMessage(key), action);
  }

  static void assertFailsWith(String message, Action action) throws Exception {
    try {
      // Any other exception type escapes and fails the test, and no exception at all reaches fail;
      // only an ImageHandlerException with exactly this message passes.
      action.run();
      fail("expected" + message);
    } catch (ImageHandlerException e) {
      assertEquals(message, e.getMessage());
    }
  }

  /**
   * Lets a lambda that throws checked exceptions be passed in.
   */
  interface Action { void run() throws Exception; }

  @Test
  public void factoryOpensAnInputStreamAndRefusesOtherStores() throws Exception {
    assertTrue(handler(image(BufferedImage.TYPE_INT_RGB, "png", 0)) instanceof ImageHandlerImpl);
    assertFails("ERR_FIND_IMGIMPL", () -> ImageHandlerFactory.getImageHandler("not a stream"));
  }

  @Test
  public void propertiesOfPngAndGif() throws Exception {
    byte[] png = image(BufferedImage.TYPE_INT_RGB, "png", 0x336699);
    ImageHandler h = handler(png);
    assertEquals(30, h.getHeight());
    assertEquals(40, h.getWidth());
    // The content length equals the number of source bytes.
    assertEquals(png.length, h.getContentLength());
    assertEquals("PNG", h.getFormat());
    assertEquals("24BITRGB", h.getContentFormat());
    assertEquals("DEFLATE", h.getCompressionFormat());
    assertEquals("image/png", h.getMimeType());

    ImageHandler gif = handler(image(BufferedImage.TYPE_BYTE_INDEXED, "gif", 0));
    // For GIF the format carries the version, here GIF89a.
    assertEquals("GIF89a", gif.getFormat());
    assertEquals("8BITLUTRGB", gif.getContentFormat());
    // Either opening plain text or asking its height must fail with ERR_GETPROP.
    assertFails("ERR_GETPROP", () -> handler("plain text".getBytes()).getHeight());
  }

  @Test
  public void processCopyConvertsAlphaPngToJpeg() throws Exception {
    File out = m_tmp.newFile("copy.jpg");
    try (SeekableOutputStream dest = dest(out)) {
      // The source is half-transparent red; JPEG has no alpha, so the test checks only that a
      // 40-pixel JPEG comes out.
      handler(image(BufferedImage.TYPE_INT_ARGB, "png", 0x80FF0000)).processCopy(dest, "fileFormat=jpeg");
    }
    ImageInputStream in = ImageIO.createImageInputStream(out);
    ImageReader reader = ImageIO.getImageReaders(in).next();
    reader.setInput(in);
    assertEquals("JPEG", reader.getFormatName());
    assertEquals(40, reader.getWidth(0));
  }

  @Test
  public void processCopyTakesCommandStreamAndWatermark() throws Exception {
    BufferedImage mark = new BufferedImage(10, 10, BufferedImage.TYPE_INT_ARGB);
    for (int x = 0; x < 5; x++)
      mark.setRGB(x, 0, 0xFF0000FF); // opaque blue in the first row's left half, the rest clear
    ByteArrayOutputStream markPng = new ByteArrayOutputStream();
    ImageIO.write(mark, "png", markPng);
    File out = m_tmp.newFile("copy.bmp");
    try (SeekableOutputStream dest = dest(out)) {
      // The command string is empty, so the command comes from the first stream and the second
      // stream is the watermark.
      handler(image(BufferedImage.TYPE_INT_RGB, "png", 0xFF0000)).processCopy(dest, "",
          new InputStream[] {new ByteArrayInputStream("fileFormat=BMP".getBytes()),
                             new ByteArrayInputStream(markPng.toByteArray())});
    }
    BufferedImage copy = ImageIO.read(out);
    // At (2,0) the watermark's opaque blue shows; at (7,0) its clear pixel leaves red; (2,5) lies
    // in a clear row of the mark.
    assertEquals(0x0000FF, copy.getRGB(2, 0) & 0xFFFFFF);
    assertEquals(0xFF0000, copy.getRGB(7, 0) & 0xFFFFFF);
    assertEquals(0xFF0000, copy.getRGB(2, 5) & 0xFFFFFF);
  }

  @Test
  public void processCopyCommandErrors() throws Exception {
    ImageHandler h = handler(image(BufferedImage.TYPE_INT_RGB, "png", 0));
    File out = m_tmp.newFile("copy");
    try (SeekableOutputStream dest = dest(out)) {
      // A key without a value, an unknown key, LZW with PNG and an unknown format are each
      // refused.
      assertFails("ERR_PROCESS_COMMAND", () -> h.processCopy(dest, "fileFormat"));
      assertFails("ERR_PROCESS_COMMAND", () -> h.processCopy(dest, "size=10"));
      assertFails("ERR_PROCESS_COMMAND", () -> h.processCopy(dest, "fileFormat=PNG compressionFormat=LZW"));
      assertFails("UNSUPPORTED_DEST_FORMAT", () -> h.processCopy(dest, "fileFormat=XYZ"));
    }
    // A null destination fails with DEST_ACCESS_FAILURE.
    assertFails("DEST_ACCESS_FAILURE", () -> h.processCopy(null, "fileFormat=PNG"));
  }
}
