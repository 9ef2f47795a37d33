/*
 * Keeps the properties that PropsCore.GetProps reads, set once in the constructor; CvtCore uses
 * the MIME type to choose a writer when a command names no fileFormat.
 */
package oracle.ord.media.img;

/**
 * The properties of an image, as PropsCore reads them.
 */
public class ImgProps {
  private final int m_height;
  private final int m_width;
  private final long m_length;
  private final String m_fileFormat;
  private final String m_contentFormat;
  private final String m_compressionFormat;
  private final String m_mimeType;

  /**
   * Height comes before width here, matching the order of getHeight(0) and getWidth(0) in
   * PropsCore.
   */
  public ImgProps(int height, int width, long length, String fileFormat, String contentFormat,
                  String compressionFormat, String mimeType) {
    m_height = height;
    m_width = width;
    m_length = length;
    m_fileFormat = fileFormat;
    m_contentFormat = contentFormat;
    m_compressionFormat = compressionFormat;
    m_mimeType = mimeType;
  }

  public int getHeight() { return m_height; }
  public int getWidth() { return m_width; }
  /**
   * The byte count of the whole source data.
   */
  public long getLength() { return m_length; }
  public String getFileFormat() { return m_fileFormat; }
  public String getContentFormat() { return m_contentFormat; }
  public String getCompressionFormat() { return m_compressionFormat; }
  public String getMimeType() { return m_mimeType; }
}
