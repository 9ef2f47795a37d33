package oracle.ord.im.client.service;

import java.io.InputStream;
import java.util.List;
import java.util.Map;

import oracle.ord.media.jai.io.SeekableOutputStream;

import org.w3c.dom.Document;

// ImageHandler interface provides image processing services
// to manipulate media objects (image, audio, video or document)
// It is implementation neutral.
public interface ImageHandler {
  // Process copy of media with default options
  public void processCopy( SeekableOutputStream resStream,
         // destination for describution media
         String destinationFormat
         ) throws ImageHandlerException;

  // Process copy of media with user-supplied options
  public void processCopy( SeekableOutputStream resStream,
         // destination for describution media
         String destinationFormat ,
         // destination format (ex. MIME format)
         InputStream[] prmStreams
         // array of InputStreams with processing command file, ex.: process.cmd
         // index 0: image processing the inputstream represents
         // index 1: watermark image the inputstream represents
         ) throws ImageHandlerException;

  // Return the embedded metadata as a list.
  public List getMetadata(String cmd) throws ImageHandlerException;

  // Return the embedded DICOM metadata as an XML document
  public Document getDicomMetadata(String cmd)  throws ImageHandlerException;

  // getters
  // return media image height
  public int getHeight() throws ImageHandlerException;
  // return media image width
  public int getWidth() throws ImageHandlerException;
  // return length in bytes
  public long getContentLength() throws ImageHandlerException;
  // return media format (ex. JPEG, GIF87a, BMP, ...)
  public String getFormat() throws ImageHandlerException;
  // return media content format (ex. IMGUNKNOWN, IMGDICOM, ...)
  public String getContentFormat() throws ImageHandlerException;
  // return media compression format (ex. COMPRESSJPEG, ...)
  public String getCompressionFormat() throws ImageHandlerException;
  // return media mime type
  public String getMimeType() throws ImageHandlerException;

  // Return a list of property names
  public List /*<String>*/ getPropertyNames();

  // Return a map of properties
  public Map /*<String, List<String>>*/ getPropertyMap();

  // Return the values of a property
  public List /*<String>*/ getProperty(String propName);

  // put XMP, EXIF, or DICOM metadata; each has different arguments
  public void putMetadata( SeekableOutputStream resStream,
          // destination for output media
          Document doc,
          // Document for XMP and EXIF MetadataTypes; and Element for DICOM
          String mtype,
          // Metadata Type ("EXIF", "XMP", or "DICOM")
          String encoding
          // encoding to use for writing String; null means use default
          ) throws ImageHandlerException;

  // Custom Process
  public void customProcess(SeekableOutputStream resStream,
                            // destination for output media
                            CustomProcessor processor,
                            // custom processor class to call back
                            String decodeOptions,
                            // options for decoding each page (ex. fileFormat=TIFF)
                            String encodeOptions
                            // options for encoding each processed page (ex. compressionFormat=LZW)
                            ) throws ImageHandlerException;
}
