package oracle.ord.media.jai.io;

import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;

/**
 * An OutputStream over a RandomAccessFile that can seek, so that a writer can go back and patch
 * what it wrote before.
 */
public class SeekableOutputStream extends OutputStream {
  private final RandomAccessFile m_file;

  public SeekableOutputStream(RandomAccessFile file) {
    m_file = file;
  }

  @Override
  public void write(int b) throws IOException {
    m_file.write(b);
  }

  @Override
  public void write(byte[] b, int off, int len) throws IOException {
    m_file.write(b, off, len);
  }

  /** Moves the write position to pos, counted from the start of the file. */
  public void seek(long pos) throws IOException {
    m_file.seek(pos);
  }

  @Override
  public void close() throws IOException {
    m_file.close();
  }
}
