/*
 * Holds an error code next to the message, so that callers of DicomEngine can tell failures apart
 * through getErrorCode; DicomEngine uses each of the codes 1 to 7, and a cause, when given, keeps
 * the underlying exception.
 */
package oracle.ord.media.dicom.engine;

/**
 * Thrown by DicomEngine, with a code that tells what failed.
 */
public class DicomException extends Exception {
  public static final int DICOM_EXCEPTION_UNSURPPORTED_OPT = 1;
  public static final int DICOM_EXCEPTION_NOT_DICOM = 2;
  public static final int DICOM_EXCEPTION_NOT_AN_IMAGE = 3;
  public static final int DICOM_EXCEPTION_WRONG_META_HEADER = 4;
  public static final int DICOM_EXCEPTION_UNKNOWN_SOP = 5;
  public static final int DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN = 6;
  public static final int DICOM_EXCEPTION_PARSE_ERR = 7;

  private final int m_errorCode;

  public DicomException(int errorCode, String message) {
    // No underlying exception, so getCause returns null.
    this(errorCode, message, null);
  }

  public DicomException(int errorCode, String message, Throwable cause) {
    super(message, cause);
    m_errorCode = errorCode;
  }

  public int getErrorCode() {
    return m_errorCode;
  }
}
