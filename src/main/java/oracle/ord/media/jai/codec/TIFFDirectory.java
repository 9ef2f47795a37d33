package oracle.ord.media.jai.codec;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * Walks the chain of image file directories (IFDs, one a page) of a TIFF file.
 */
public class TIFFDirectory {
  /**
   * Counts the pages of the TIFF in stream, read from its start.
   *
   * @throws IOException when the stream is not a TIFF, or its IFD chain runs past its end
   */
  public static int getNumDirectories(SeekableStream stream) throws IOException {
    stream.seek(0);
    ByteBuffer tiff = open(stream.readAllBytes());
    int n = 0;
    for (int ifd = tiff.getInt(4); ifd != 0; n++)
      ifd = nextIFD(tiff, ifd);
    return n;
  }

  /**
   * Checks the TIFF header (II or MM, then 42) and returns the bytes in the file's byte order.
   */
  public static ByteBuffer open(byte[] data) throws IOException {
    ByteBuffer tiff = ByteBuffer.wrap(data);
    if (data.length < 8 || data[0] != data[1] || (data[0] != 'I' && data[0] != 'M'))
      throw new IOException("not a TIFF file");
    tiff.order(data[0] == 'I' ? ByteOrder.LITTLE_ENDIAN : ByteOrder.BIG_ENDIAN);
    if (tiff.getShort(2) != 42)
      throw new IOException("not a TIFF file");
    return tiff;
  }

  /** The offset of the IFD of page, counted from 0. */
  public static int getIFDOffset(ByteBuffer tiff, int page) throws IOException {
    int ifd = tiff.getInt(4);
    for (int i = 0; i < page; i++)
      ifd = nextIFD(tiff, ifd);
    return ifd;
  }

  // the offset of the IFD after the one at ifd; 0 after the last
  private static int nextIFD(ByteBuffer tiff, int ifd) throws IOException {
    try {
      return tiff.getInt(ifd + 2 + 12 * (tiff.getShort(ifd) & 0xffff));
    } catch (IndexOutOfBoundsException e) {
      throw new IOException("IFD at " + ifd + " runs past the end of the file", e);
    }
  }
}
