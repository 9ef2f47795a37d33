package oracle.ord.media.img;

/**
 * Thrown by the image engine, with a code that tells what failed.
 */
public class ImgException extends Exception {
  /** The input cannot be read or decoded, or the operation cannot be done on it. */
  public static final int ERR_PROCESS = 500;
  /** Writing to the destination failed. */
  public static final int ERR_DEST_WRITE = 710;

  private final int m_errorCode;

  public ImgException(int errorCode, String message) {
    this(errorCode, message, null);
  }

  public ImgException(int errorCode, String message, Throwable cause) {
    super(errorCode + ": " + message, cause);
    m_errorCode = errorCode;
  }

  public int getErrorCode() {
    return m_errorCode;
  }
}
