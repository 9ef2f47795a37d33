/*
 * Supplies the English text for each error key used through Message, as a list bundle whose
 * getContents returns the static key-to-text table.
 */
package oracle.ord.im.client.service;

import java.util.ListResourceBundle;

public class MessageResource extends ListResourceBundle
{
  public Object[][] getContents()
 {
    return contents;
  }
  /**
   * Each row is a key and its text, and keys must match the callers' strings exactly, spelling
   * included. Every text begins with a space. ERR_DEC_COMMAND and ERR_ENC_COMMAND hold a {0}
   * placeholder, so they are meant for the formatMessage forms that take values; for example the
   * value "rotate=90" gives " unsupported decoding command rotate=90".
   */
  static final Object[][] contents =
  {
    { "ERR_FIND_IMGIMPL", " Cannot find the specified ImageHandler implementation" },
    { "WRONG_CONST_PAR", " Wrong ImageHandler implementation class constructor parameter" },     
    { "ERR_PROCESS", " Processing error" },
    { "ERR_PROCESS_COMMAND", " Error parsing the process command" },
    { "UNSUPPORTED_DEST_FORMAT", " unsupported destination image format" },
    { "ERR_DEC_COMMAND", " unsupported decoding command {0}" },
    { "ERR_ENC_COMMAND", " unsupported encoding command {0}" },
    { "ERR_GETMETADATA", " Error getting the image metadata" },
    { "ERR_PUTMETADATA", " Error putting the image metadata" },
    { "NULL_METATYPE", " Null metadata type" },
    { "MD_UNSUPPORTED_METADATA_TYPE", " Unsupported metadata type" },
    { "MD_UNSUPPORTED_CHAR_ENCODING", " Unsupported character encoding" },
    { "MD_INVALID_XML_INPUT", " The XML document was NULL or not schema valid" },
    { "ERR_LOAD_SCHEMA", " Cannot load the XML schema file" },
    { "UNSURPPORTED_OPT", " Unsupported option"},
    { "NOT_DICOM", " Not a DICOM object"},    
    { "NOT_DICOM_IMAGE", " Not a DICOM image"},
    { "WRONG_META_HEADER", " Invalid DICOM header"},
    { "UNKNOWN_SOP", " Unknown SOP"},
    { "NOT_SUPPORT_TRANSFER_SYN", " Transfer SYN is not supported"},
    { "DICOM_PARSE_ERR", " Error parsing DICOM metadata"},
    { "INPUT_READ_FAILURE", " Unable to read input data"},
    { "DEST_ACCESS_FAILURE", " Unable to write to destination data"},
    { "UNHANDLED_EXCEPTION", " Unrecoverable error"},
    { "OUT_OF_MEMORY", " Out of memory error"},
    { "ERR_GETPROP", " Unable to get media properties"},
  };
}
