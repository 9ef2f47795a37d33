// Stand-in for the JAI codec class of the same name, which no registry serves: an InputStream
// that can seek. Only the members that this project calls.
package com.sun.media.jai.codec;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

public abstract class SeekableStream extends InputStream {
  /** Moves the read position to pos, counted from the start of the stream. */
  public abstract void seek(long pos) throws IOException;

  /**
   * Wraps a plain InputStream. The wrapper keeps every byte it has read, so that it can seek back
   * as well as forward; canSeekBackwards is true at every call here.
   */
  public static SeekableStream wrapInputStream(InputStream is, boolean canSeekBackwards) {
    return new CachedStream(is);
  }

  private static class CachedStream extends SeekableStream {
    private final InputStream m_src;
    private byte[] m_buf = new byte[8192];
    private int m_count = 0;
    private long m_pos = 0;

    CachedStream(InputStream src) { m_src = src; }

    // reads from the source until the cache holds end bytes, or the source ends
    private void fill(long end) throws IOException {
      while (m_count < end) {
        if (m_count == m_buf.length) m_buf = Arrays.copyOf(m_buf, m_buf.length * 2);
        int n = m_src.read(m_buf, m_count, m_buf.length - m_count);
        if (n < 0) return;
        m_count += n;
      }
    }

    @Override
    public void seek(long pos) throws IOException {
      if (pos < 0) throw new IOException("negative seek position " + pos);
      m_pos = pos;
    }

    @Override
    public int read() throws IOException {
      fill(m_pos + 1);
      return m_pos < m_count ? (m_buf[(int) m_pos++] & 0xff) : -1;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
      if (len == 0) return 0;
      fill(m_pos + len);
      if (m_pos >= m_count) return -1;
      int n = (int) Math.min(len, m_count - m_pos);
      System.arraycopy(m_buf, (int) m_pos, b, off, n);
      m_pos += n;
      return n;
    }

    @Override
    public void close() throws IOException { m_src.close(); }
  }
}
