/*
 * Tests ImageHandler.customProcess on a three-page TIFF built in memory, whose pages are solid
 * red, green and blue. The CustomProcessor from processor inverts every pixel of the one page it
 * names, and pageColours reads the written file back and samples each page, so a test can tell the
 * processed page from copied ones by colour alone. The cases cover copying the other pages around
 * the processed one, writing the processed page by itself, and the messages for bad decode or
 * encode commands, a PNG source and a closed destination.
 */
package oracle.ord.im.client.service;

import static oracle.ord.im.client.service.ImageHandlerTest.assertFails;
import static oracle.ord.im.client.service.ImageHandlerTest.assertFailsWith;
import static oracle.ord.im.client.service.ImageHandlerTest.dest;
import static oracle.ord.im.client.service.ImageHandlerTest.handler;
import static oracle.ord.im.client.service.ImageHandlerTest.image;
import static org.junit.Assert.assertEquals;

import java.awt.image.BufferedImage;
import java.awt.image.RenderedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteOrder;

import javax.imageio.IIOImage;
import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageWriter;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import oracle.ord.media.jai.io.SeekableOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class CustomProcessTest {
  @Rule public TemporaryFolder m_tmp = new TemporaryFolder();

  /**
   * The order fixes the pages: page 0 red, page 1 green, page 2 blue; the tests expect these
   * colours with one of them inverted.
   */
  static final int[] COLOURS = {0xFF0000, 0x00FF00, 0x0000FF};

  // a little-endian TIFF of three pages: red, green, blue
  static byte[] threePages() throws Exception {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    ImageWriter writer = ImageIO.getImageWritersByFormatName("TIFF").next();
    try (ImageOutputStream ios = ImageIO.createImageOutputStream(out)) {
      ios.setByteOrder(ByteOrder.LITTLE_ENDIAN);
      writer.setOutput(ios);
      // prepareWriteSequence opens a multi-page file, each writeToSequence appends one page and
      // endWriteSequence finishes it, so the three calls must come in this order.
      writer.prepareWriteSequence(null);
      // Each page is decoded from a 40 by 30 PNG of one colour, so every pixel of a page holds the
      // same value.
      for (int rgb : COLOURS)
        writer.writeToSequence(new IIOImage(ImageIO.read(new java.io.ByteArrayInputStream(
            image(BufferedImage.TYPE_INT_RGB, "png", rgb))), null, null), null);
      writer.endWriteSequence();
    }
    return out.toByteArray();
  }

  static CustomProcessor processor(int page, boolean handleAll) {
    return new CustomProcessor() {
      public RenderedImage process(RenderedImage image, int srcPage) {
        // The cast holds only when customProcess hands over a BufferedImage; the image is changed
        // in place and returned. The ~ also flips alpha, which the tests mask off: red 0xFF0000
        // becomes 0x00FFFF and green 0x00FF00 becomes 0xFF00FF.
        BufferedImage b = (BufferedImage) image;
        for (int y = 0; y < b.getHeight(); y++)
          for (int x = 0; x < b.getWidth(); x++)
            b.setRGB(x, y, ~b.getRGB(x, y));
        return b;
      }
      // With pagesToHandle null and processAllPages false, only the named page is processed;
      // handleAll alone decides whether the other pages are written as well.
      public int[] pagesToProcess() { return new int[] {page}; }
      public int[] pagesToHandle() { return null; }
      public boolean processAllPages() { return false; }
      public boolean handleAllPages() { return handleAll; }
    };
  }

  static int[] pageColours(File file) throws Exception {
    ImageInputStream in = ImageIO.createImageInputStream(file);
    ImageReader reader = ImageIO.getImageReaders(in).next();
    reader.setInput(in);
    // getNumImages(true) scans the whole file, so the count covers every page written.
    int[] colours = new int[reader.getNumImages(true)];
    for (int i = 0; i < colours.length; i++)
      colours[i] = reader.read(i).getRGB(3, 3) & 0xFFFFFF;
    return colours;
  }

  @Test
  public void processesOnePageAndCopiesTheOthers() throws Exception {
    File out = m_tmp.newFile("out.tif");
    try (SeekableOutputStream dest = dest(out)) {
      // Page 1 is processed and, with handleAll true, pages 0 and 2 are copied; the encode command
      // adds LZW compression to the TIFF output.
      handler(threePages()).customProcess(dest, processor(1, true), "fileFormat=TIFF",
                                          "fileFormat=TIFF compressionFormat=LZW");
    }
    int[] colours = pageColours(out);
    assertEquals(3, colours.length);
    assertEquals(0xFF0000, colours[0]);
    // Only page 1 changes, from green to magenta.
    assertEquals(0xFF00FF, colours[1]);
    assertEquals(0x0000FF, colours[2]);
  }

  @Test
  public void processedPageAloneWhenNoneIsHandled() throws Exception {
    File out = m_tmp.newFile("out.tif");
    try (SeekableOutputStream dest = dest(out)) {
      // With both commands null and handleAll false, the output holds page 0 alone, inverted from
      // red to cyan.
      handler(threePages()).customProcess(dest, processor(0, false), null, null);
    }
    assertEquals(1, pageColours(out).length);
    assertEquals(0x00FFFF, pageColours(out)[0]);
  }

  @Test
  public void errors() throws Exception {
    ImageHandler h = handler(threePages());
    File out = m_tmp.newFile("out.tif");
    try (SeekableOutputStream dest = dest(out)) {
      // assertFailsWith compares the whole formatted message, which carries the rejected command
      // as its argument.
      assertFailsWith(Message.formatMessage("ERR_DEC_COMMAND", "colour=red"),
                      () -> h.customProcess(dest, processor(0, true), "colour=red", null));
      assertFailsWith(Message.formatMessage("ERR_ENC_COMMAND", "compressionFormat=PNG"),
                      () -> h.customProcess(dest, processor(0, true), null, "compressionFormat=PNG"));
      // PNG is refused as the decode format of a TIFF source.
      assertFailsWith(Message.formatMessage("ERR_DEC_COMMAND", "fileFormat=PNG"),
                      () -> h.customProcess(dest, processor(0, true), "fileFormat=PNG", null));
      assertFails("INPUT_READ_FAILURE", () -> handler(image(BufferedImage.TYPE_INT_RGB, "png", 0))
                                                .customProcess(dest, processor(0, true), null, null));
    }
    // The stream is closed before use, so writing the result must fail with DEST_ACCESS_FAILURE.
    SeekableOutputStream closed = dest(out);
    closed.close();
    assertFails("DEST_ACCESS_FAILURE", () -> h.customProcess(closed, processor(-1, true), null, null));
  }
}
