package oracle.ord.im.client.service;

import com.sun.media.jai.codec.SeekableStream;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.ord.media.dicom.engine.DicomEngine;
import oracle.ord.media.dicom.engine.DicomException;
import oracle.ord.media.img.CvtCore;
import oracle.ord.media.img.ImgException;
import oracle.ord.media.img.ImgProps;
import oracle.ord.media.img.PropsCore;
import oracle.ord.media.jai.codec.TIFFDirectory;
import oracle.ord.media.jai.io.SeekableOutputStream;
import oracle.ord.media.metadata.MetaCore;
import oracle.xml.parser.schema.XMLSchema;
import oracle.xml.parser.schema.XSDBuilder;
import oracle.xml.parser.v2.XMLDocument;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.traversal.DocumentTraversal;
import org.w3c.dom.traversal.NodeFilter;
import org.w3c.dom.traversal.TreeWalker;

/**
 * ImageHandlerImpl class is an implementation of ImageHandler interface
 * 
 * ImageHandlerImpl provides Image manipulation interface to the client. The
 * main results of this class are the processCopy() method, getMetadata()
 * method, getDicomMetadata() method, getProperty methods and putMetadata().
 * Image manipulation can be executed by the processCopy() method.
 * The metadata information can be obtained by the getMetadata() method
 * and the getDicomMetadata() method. The properties of image can be got by
 * the getProperty method.
 * Content metadata can be changed or added by putMetadata() method. 
 * 
 */

public class ImageHandlerImpl implements ImageHandler {

  // RDF namespace used as XMP metadata parent node
  private static final String RDF_NS =
      "http://www.w3.org/1999/02/22-rdf-syntax-ns#";

  // Schema ids and corresponding metadata types and file names
  private static final String SCHEMA_IPTC_ENDS = "iptc";

  private static final String SCHEMA_EXIF_ENDS = "exif";

  private static final String SCHEMA_XMP_ENDS = "xmp";

  private static final String SCHEMA_ORDIMAGE_ENDS = "ordimage";
  
  private static final String SCHEMA_DICOM_ENDS = "dicomImage";

  private static final String METATYPE_ALL = "ALL";

  private static final String METATYPE_IPTC = "IPTC-IIM";

  private static final String METATYPE_EXIF = "EXIF";

  private static final String METATYPE_XMP = "XMP";

  private static final String METATYPE_ORDIMAGE = "ORDIMAGE";
  
  private static final String METATYPE_DICOM = "DICOM";

  /**
   * DICOM has no namespace suffix here, so getMetadata never stores a DICOM document. Only
   * getDicomMetadata does.
   */
  private static Hashtable m_schemaEndsMetaMap = new Hashtable();

  private static Hashtable m_schemaFileMetaMap;
  
  private static Hashtable m_metaPrefixMap;
  
  static {
    m_schemaEndsMetaMap.put(SCHEMA_ORDIMAGE_ENDS, METATYPE_ORDIMAGE);

    m_schemaEndsMetaMap.put(SCHEMA_IPTC_ENDS, METATYPE_IPTC);

    m_schemaEndsMetaMap.put(SCHEMA_EXIF_ENDS, METATYPE_EXIF);

    m_schemaEndsMetaMap.put(SCHEMA_XMP_ENDS, METATYPE_XMP);

    m_schemaFileMetaMap = new Hashtable();
    // XMP is the only type with a schema, which limits putMetadata to XMP.
    m_schemaFileMetaMap.put(METATYPE_XMP,
                            "xsd/ordxmp.xsd");
    
    m_metaPrefixMap = new Hashtable();
    // Every type that feeds the property map needs a prefix here. Keys are upper-cased later, so
    // "xmp:" matches keys that start with "XMP:".
    m_metaPrefixMap.put(METATYPE_ORDIMAGE, "ordimage:");
    m_metaPrefixMap.put(METATYPE_IPTC, "iptc:");
    m_metaPrefixMap.put(METATYPE_EXIF, "exif:");
    m_metaPrefixMap.put(METATYPE_XMP, "xmp:");
    m_metaPrefixMap.put(METATYPE_DICOM, "dicom:");
  }

  /** Image input */
  private SeekableStream m_instr = null;

  /** Cache for metadata/property map */
  private Hashtable m_metadataTbl = new Hashtable();

  /** Cache for image properties */
  private ImgProps m_imgAttr = null;
  
  /** Cache for metadata/property map */
  private Map m_imgPropertyMap = new Hashtable();
  
  /** Whether new xmp metadata has been put */
  private boolean hasPutNewMetadata = false;

  /** Cache for xml schemas */
  private Hashtable m_schemaTbl = null;

  // Image Attributes
  private int m_height = 0;

  private int m_width = 0;

  private long m_length = 0;

  private String m_fileFormat = null;

  private String m_contentFormat = null;

  private String m_compressionFormat = null;

  private String m_mimeType = null;

  /**
   * Constructor of ImageHandlerImpl and assigns the source to m_instr.
   * 
   * @param src
   *          the input stream of the source image.
   * @throws ImageHandlerException
   */

  public ImageHandlerImpl(Object src) throws ImageHandlerException {
    // A null or non-InputStream source fails the instanceof test and is rejected with
    // WRONG_CONST_PAR.
    if (src instanceof InputStream) {
      if (src instanceof SeekableStream) {
        m_instr = (SeekableStream) src;
      } else {
        // Wrapping with backward seeking allowed lets the stream be rewound for every later
        // operation.
        m_instr = SeekableStream.wrapInputStream((InputStream) src, true);
      }

      if (m_instr == null) {
        throw new ImageHandlerException(
            Message.formatMessage("INPUT_READ_FAILURE"));
      }
    } else {
      throw new ImageHandlerException(
          Message.formatMessage("WRONG_CONST_PAR"));
    }
  }

  /**
   * processCopy() method copies the image stream m_instr by the destination
   * parameter.
   * 
   * @param dest
   *          the destination of the destination image.
   * @param sParams
   *          the destination parameter indicating the destination format.
   * 
   * @throws ImageHandlerException
   */

  @Override
  public void processCopy(SeekableOutputStream dest, String sParams)
      throws ImageHandlerException {
    try {
      if (null == dest) {
        throw new ImageHandlerException(
            Message.formatMessage("DEST_ACCESS_FAILURE"));
      }
      // All methods share one stream, so each read starts by rewinding to offset 0.
      m_instr.seek(0);
      CvtCore.ConvertClient(m_instr, dest, sParams, null);
    } catch (ImgException e) {
      int ev = e.getErrorCode();
      switch (ev) {
        // Error codes 530 and 531 both map to ERR_PROCESS_COMMAND, and 713 maps to
        // UNSUPPORTED_DEST_FORMAT. Every other code becomes ERR_PROCESS.
        case 530: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case 531: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case 713: {
          throw new ImageHandlerException(
              Message.formatMessage("UNSUPPORTED_DEST_FORMAT"), e);
        }
        default: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS"), e);
        }
      }
    } catch (OutOfMemoryError e) {
      throw new ImageHandlerException(
          Message.formatMessage("OUT_OF_MEMORY"), e);
    } catch (IOException e) {
      throw new ImageHandlerException(
          Message.formatMessage("INPUT_READ_FAILURE"), e);
    }
  }

  /**
   * processCopy() method copies the image stream m_instr with watermarking
   * image stream by the destination parameter.
   * 
   * @param dest
   *          the destination of the destination image.
   * @param sParams
   *          the dest parameter indicating the destination format.
   * @param ins
   *          the watermarking image which will be used to watermarking the
   *          destination.
   * 
   * @throws ImageHandlerException
   */

  @Override
  public void processCopy(SeekableOutputStream dest, String sParams,
      InputStream[] ins) throws ImageHandlerException {
    try {
      if (null == dest) {
        throw new ImageHandlerException(
            Message.formatMessage("DEST_ACCESS_FAILURE"));
      }

      SeekableStream[] seekables = new SeekableStream[ins.length];
      for (int i = 0; i < seekables.length; i++) {
        if (ins[i] instanceof SeekableStream) {
          seekables[i] = (SeekableStream) (ins[i]);
        } else {
          // Watermark streams keep their order in the array. Non-seekable ones are wrapped the
          // same way as the source image.
          seekables[i] = SeekableStream.wrapInputStream(ins[i], true);
        }
      }

      m_instr.seek(0);
      CvtCore.ConvertClient(m_instr, dest, seekables, sParams, null);
    } catch (ImgException e) {
      int ev = e.getErrorCode();
      switch (ev) {
        case 530: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case 531: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case 713: {
          throw new ImageHandlerException(
              Message.formatMessage("UNSUPPORTED_DEST_FORMAT"), e);
        }
        default: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS"), e);
        }
      }
    } catch (OutOfMemoryError e) {
      throw new ImageHandlerException(
          Message.formatMessage("OUT_OF_MEMORY"), e);
    } catch (IOException e) {
      throw new ImageHandlerException(
          Message.formatMessage("INPUT_READ_FAILURE"), e);
    }
  }

  /**
   * getMetadata() method gets metadata information for different metadata type.
   * 
   * @param type
   *          the metadata type. String types include "ORDIMAGE", "XMP", "IPTC-IIM",
   *          "EXIF" and "ALL".
   * @return the Document list of metadata information.
   * 
   * @throws ImageHandlerException
   */
  @Override
  public List getMetadata(String type) throws ImageHandlerException {
    if (null == type) {
      throw new ImageHandlerException(
          Message.formatMessage("NULL_METATYPE"));
    }

    // What the caches held before a first load, put back in finally when that load fails
    Hashtable tblBefore = null;
    Map mapBefore = null;
    try {
      // Construct the properties and load all metadata on the first call
      if (m_metadataTbl.get(METATYPE_ORDIMAGE) == null) {
        tblBefore = (Hashtable) m_metadataTbl.clone();
        mapBefore = new Hashtable(m_imgPropertyMap);
        // analyze the image and construct the properties document
        getAttributes();
        
        // The ORDIMAGE entry marks that the first load has run, so it is stored before the other
        // types. getAttributes must run before constructPropsXML, because that method builds its
        // document from the fields getAttributes fills in.
        m_metadataTbl.put(METATYPE_ORDIMAGE, constructPropsXML());
        addtoPropertyMap(METATYPE_ORDIMAGE);

        // Load all metadata
        m_instr.seek(0);
        List metaList = MetaCore.getMetadata(m_instr, METATYPE_ALL);
        // Construct a list of all other metadata types
        if (metaList != null) {
          for (int i = 0; i < metaList.size(); i++) {
            Document d = (Document) metaList.get(i);

            // get target namespace value from xmlns attribute
            String targetNS = d.getDocumentElement().getAttribute("xmlns");

            // fail if currently scanned metadata has unsupported namespace
            if (targetNS == null) {
              throw new ImageHandlerException(Message
                  .formatMessage("MD_UNSUPPORTED_METADATA_TYPE"));
            }

            // store the document under each matching metadata type
            boolean found = false;
            // A document is stored under every type whose suffix ends its namespace. No suffix
            // here ends another, so each namespace matches at most one type. A namespace ending in
            // none of them fails the whole call.
            for (Iterator j = m_schemaEndsMetaMap.keySet().iterator(); j
                .hasNext();) {
              String schemaEnds = (String) j.next();
              if (targetNS.endsWith(schemaEnds)) {
                String metadataType = (String) m_schemaEndsMetaMap
                    .get(schemaEnds);
                // If two documents map to the same type, the later one replaces the earlier one in
                // the table. Its property values are still added to the values already in the map.
                m_metadataTbl.put(metadataType, d);
                addtoPropertyMap(metadataType);
                found = true;
              }
            }
            if (!found) {
              throw new ImageHandlerException(Message
                  .formatMessage("MD_UNSUPPORTED_METADATA_TYPE"));
            }
          }
        }
        tblBefore = null;
      }
      // When the flag is set, XMP is read again from the start of the stream on every call. All
      // existing "XMP:" property entries are replaced.
      if(hasPutNewMetadata){  // after you put new xmp metadata
		  m_instr.seek(0);
	      List metaList = MetaCore.getMetadata(m_instr, METATYPE_XMP);
	      m_metadataTbl.put(METATYPE_XMP, metaList.get(0));
		  changePropertyMap(METATYPE_XMP);
      }

      // If we get here, we have already loaded the full metadata table
      List retList = new ArrayList();
      // Locale.US keeps the case mapping the same under any default locale. In a Turkish locale,
      // for example, "exif" would otherwise not become "EXIF".
      type = type.toUpperCase(Locale.US);
      // "ALL" always puts ORDIMAGE first, followed by IPTC, EXIF and XMP when present. DICOM is
      // never included. An unknown type returns an empty list rather than throwing.
      if (METATYPE_ALL.equals(type)) {
        retList.add(m_metadataTbl.get(METATYPE_ORDIMAGE));
        if (m_metadataTbl.get(METATYPE_IPTC) != null)
          retList.add(m_metadataTbl.get(METATYPE_IPTC));
        if (m_metadataTbl.get(METATYPE_EXIF) != null)
          retList.add(m_metadataTbl.get(METATYPE_EXIF));
        if (m_metadataTbl.get(METATYPE_XMP) != null)
          retList.add(m_metadataTbl.get(METATYPE_XMP));
      } else {
        Object paramDoc = m_metadataTbl.get(type);
        if (paramDoc != null) {
          retList.add(paramDoc);
        }
      }
      // Return what we found
      return retList;
    } catch (ImgException e) {
      throw new ImageHandlerException(
          Message.formatMessage("ERR_GETMETADATA"), e);
    } catch (OutOfMemoryError e) {
      throw new ImageHandlerException(
          Message.formatMessage("OUT_OF_MEMORY"), e);
    } catch (IOException e) {
      throw new ImageHandlerException(
          Message.formatMessage("INPUT_READ_FAILURE"), e);
    } finally {
      if (tblBefore != null) {
        m_metadataTbl = tblBefore;
        m_imgPropertyMap = mapBefore;
      }
    }
  }
  
  /**
   * getDicomMetadata() method gets metadata information from DICOM image, to use this 
   * method, user have to make sure the input image is a DICOM image.  
   * @param options
   * The parameter is used to choose the content of retrieved metadata.
   * @return
   * 	schemaLess metadata Document with user selected content specified by options parameter.
   * 
   * @throws ImageHandlerException
   */
  
  @Override
  public Document getDicomMetadata(String options) throws ImageHandlerException{
	  try {
		  Document metadataSchemalessDom = (Document) m_metadataTbl.get(METATYPE_DICOM);
		  // The cache is keyed only by type, so later calls get the first document whatever
		  // options they pass.
		  if(metadataSchemalessDom == null){
			  m_instr.seek(0);
			  metadataSchemalessDom = DicomEngine.getDicomMetadataMethod(options, m_instr);
			  m_metadataTbl.put(METATYPE_DICOM, metadataSchemalessDom);
			  addtoPropertyMap(METATYPE_DICOM);
		  }
	  
		  return metadataSchemalessDom;
	  } catch(DicomException e){
		  int ev = e.getErrorCode(); 
		  if(ev == DicomException.DICOM_EXCEPTION_UNSURPPORTED_OPT){
			  throw new ImageHandlerException(
		          Message.formatMessage("UNSURPPORTED_OPT", e)); 
		  } else if(ev == DicomException.DICOM_EXCEPTION_NOT_DICOM){
			  throw new ImageHandlerException(
				          Message.formatMessage("NOT_DICOM", e));
		  } else if(ev == DicomException.DICOM_EXCEPTION_NOT_AN_IMAGE){
			  throw new ImageHandlerException(
				          Message.formatMessage("NOT_DICOM_IMAGE", e));
		  } else if(ev == DicomException.DICOM_EXCEPTION_WRONG_META_HEADER){
			  throw new ImageHandlerException(
				          Message.formatMessage("WRONG_META_HEADER", e));
		  } else if(ev == DicomException.DICOM_EXCEPTION_UNKNOWN_SOP){
			  throw new ImageHandlerException(
				          Message.formatMessage("UNKNOWN_SOP", e));
		  } else if(ev == DicomException.DICOM_EXCEPTION_NOT_SUPPORT_TRANSFER_SYN){
			  throw new ImageHandlerException(
				          Message.formatMessage("NOT_SUPPORT_TRANSFER_SYN", e));
		  } else if(ev == DicomException.DICOM_EXCEPTION_PARSE_ERR){
			  throw new ImageHandlerException(
				          Message.formatMessage("DICOM_PARSE_ERR", e));
		  } else {
			  throw new ImageHandlerException(
			          Message.formatMessage("UNHANDLED_EXCEPTION", e));
		  }
	  } catch (IOException e) {
	      throw new ImageHandlerException(
	          Message.formatMessage("INPUT_READ_FAILURE"), e);
	  } catch (OutOfMemoryError e) {
		      throw new ImageHandlerException(
		          Message.formatMessage("OUT_OF_MEMORY"), e);
	  } 
  }

  /**
   * getHeight() method gets the pixel heigth of the image
   * 
   * @return the pixel heigth of the image
   * @throws ImageHandlerException
   */
  @Override
  public int getHeight() throws ImageHandlerException {
    getAttributes();
    return m_height;
  }

  /**
   * getWidth() method gets the pixel width of the image
   * 
   * @return the pixel width of the image.
   * @throws ImageHandlerException
   */
  @Override
  public int getWidth() throws ImageHandlerException {
    getAttributes();
    return m_width;
  }

  /**
   * getContentLength() method gets the content length of the image.
   * 
   * @return the content length of the image.
   * @throws ImageHandlerException
   */

  @Override
  public long getContentLength() throws ImageHandlerException {
    getAttributes();
    return m_length;
  }

  /**
   * getFormat() method gets the file format of the image.
   * 
   * @return the file format of the image
   * @throws ImageHandlerException
   */

  @Override
  public String getFormat() throws ImageHandlerException {
    getAttributes();
    return m_fileFormat;
  }

  /**
   * getContentFormat() method gets the content format of the image.
   * 
   * @return the content format of the image
   * @throws ImageHandlerException
   */

  @Override
  public String getContentFormat() throws ImageHandlerException {
    getAttributes();
    return m_contentFormat;
  }

  /**
   * getCompressionFormat() method gets the compression format of the image.
   * 
   * @return the compression format of the image
   * @throws ImageHandlerException
   */

  @Override
  public String getCompressionFormat() throws ImageHandlerException {
    getAttributes();
    return m_compressionFormat;
  }

  /**
   * getMimeType() returns the MIME type of the image
   * 
   * @return the MIME type of the image
   * @throws ImageHandlerException
   */
  @Override
  public String getMimeType() throws ImageHandlerException {
    getAttributes();
    return m_mimeType;
  }

  /**
   * Gets a list of property names associated with the image, as loaded so far
   * by the metadata methods.
   * 
   * @return A list contains property names
   */
  @Override
  public List getPropertyNames(){
	  // Until getMetadata or getDicomMetadata has run, the property map is empty.
	  return new ArrayList(m_imgPropertyMap.keySet());
  }
  
  /**
   * Gets a map consisting of property names of the image as keys, and with Lists of property values as values.
   * 
   * @return map of property names and property values
   */
  @Override
  public Map getPropertyMap(){ 
	  // This copies the map only. The value lists inside are the same objects as in the cache.
	  return new Hashtable(m_imgPropertyMap);
  }
  
  /**
   * Gets a list consisting of all values for the property name.
   * 
   * @param propName  = property name to be returned.
   * @return the List of values for the property
   */ 
  @Override
  public List getProperty(String propName){
	  // Keys are stored upper-cased, so lookup ignores case. A name that is not a key gives an
	  // empty list.
	  return new ArrayList((List)m_imgPropertyMap.getOrDefault(propName.toUpperCase(Locale.US),
	                                                            new ArrayList()));
  }
  
  /**
   * Add or modify metadata information to a copy of the image.
   * To check validity of the source xml file that contains new metadata,
   * the new metadata is validated with xml schema, which must be loaded to memory.
   * To avoid repeated loadings, the xml schemas are cached.
   * 
   * @param dest
   *          the destination of the metadata image.
   * @param meta
   *          the Document of the source metadata.
   * @param type
   *          the metadata type. Only "XMP" is supported.
   * @param options
   *          the options of putting metadata.
   * 
   * @throws ImageHandlerException
   */
  @Override
  public void putMetadata(SeekableOutputStream dest, Document meta, String type,
      String options) throws ImageHandlerException {
    if (null == dest) {
      throw new ImageHandlerException(
          Message.formatMessage("DEST_ACCESS_FAILURE"));
    }

    if (meta == null) {
      throw new ImageHandlerException(
          Message.formatMessage("MD_INVALID_XML_INPUT"));
    }

    // create Schema object
    if (m_schemaTbl == null)
      m_schemaTbl = new Hashtable();
    // Schemas are cached per handler under the upper-cased type, so "xmp" and "XMP" share one
    // entry.
    String upperType = type.toUpperCase(Locale.US);
    XMLSchema catalogSchema = (XMLSchema) m_schemaTbl.get(upperType);

    // if the schema has not been built, build and cache it
    if (catalogSchema == null) {
      // Only XMP has a schema file, so any other type is rejected here, before validation.
      String schemaStr = (String) m_schemaFileMetaMap.get(upperType);
      if (schemaStr == null) {
        throw new ImageHandlerException(
            Message.formatMessage("MD_UNSUPPORTED_METADATA_TYPE"));
      }
      try {

        // The schema is looked up as a class-loader resource, not as a file on disk.
        URL urlSchema = ImageHandlerImpl.class.getClassLoader().getResource(schemaStr);
        XSDBuilder xsdBuilder = new XSDBuilder();
        xsdBuilder.setDebugMode(true);
        catalogSchema = xsdBuilder.build(urlSchema);
        m_schemaTbl.put(upperType, catalogSchema);
      } catch (Exception e) {
        DebugPrinter.print("\n Loading xml schema " + schemaStr + " failed.");
        throw new ImageHandlerException(
            Message.formatMessage("ERR_LOAD_SCHEMA"), e);
      }
    }

    // if the schema can't be built, throw an exception
    if (catalogSchema == null) {
      throw new ImageHandlerException(
          Message.formatMessage("MD_UNSUPPORTED_METADATA_TYPE"));
    }

    // check the source XML file against xs:schema for XMP
    XMLDocument sourceXML = null;

    // if the xml doc is a DOM Document, copy it into a new XMLDocument
    if (!(meta instanceof XMLDocument)) {
      sourceXML = new XMLDocument();
      // Only the root element is imported into the new document. Nodes outside the root, such as
      // comments or a doctype, are not carried over, and the caller's document is left unchanged.
      sourceXML.appendChild(sourceXML.importNode(meta.getDocumentElement(), true));
    } else { // if the xml doc is a XMLDocument
      sourceXML = (XMLDocument) meta;
    }

    // validate the XMLDocument
    try {
      // The failure thrown inside the try is caught just below and wrapped again. Both a document
      // that fails validation and a validator error therefore surface as MD_INVALID_XML_INPUT.
      if (!sourceXML.validateContent(catalogSchema)) {
        // throw exception
        throw new ImageHandlerException(
            Message.formatMessage("MD_INVALID_XML_INPUT"));
      }
    } catch (Exception e) {
      // throw exception
      throw new ImageHandlerException(
          Message.formatMessage("MD_INVALID_XML_INPUT"), e);
    }

    // check the metaItem type. For now, only XMP is allowed
    if (METATYPE_XMP.equals(upperType)) {
      // check the xml doc has the RDF element as the first child of the root node.
      Node firstChild = sourceXML.getDocumentElement().getFirstChild();
      // The root's very first child must be the RDF element in RDF_NS. Leading whitespace or a
      // comment makes that child a non-element, and the check fails. A null namespace becomes the
      // text "null", which never matches.
      String ns = firstChild.getNamespaceURI();
      String localName = firstChild.getLocalName();

      // if it not RDF namespace, return unsuccessful result
      if (!(RDF_NS + ":RDF").equals(ns + ":" + localName)) {
        throw new ImageHandlerException(
            Message.formatMessage("MD_INVALID_XML_INPUT"));
      }

      // put metadata
      try {
        m_instr.seek(0);
        // Both streams are rewound, so the copy is written from the start of dest.
        dest.seek(0);
        MetaCore.putMetadata(m_instr, dest, sourceXML, type, options);
      } catch (ImgException me) {
        int ev = me.getErrorCode();
        switch (ev) {
          // Code 202 maps to MD_UNSUPPORTED_CHAR_ENCODING, and every other code maps to
          // ERR_PUTMETADATA.
          case 202: {
            throw new ImageHandlerException(Message
                .formatMessage("MD_UNSUPPORTED_CHAR_ENCODING"), me);
          }
          default: {
            throw new ImageHandlerException(
                Message.formatMessage("ERR_PUTMETADATA"), me);
          }
        }

      } catch (OutOfMemoryError oe) {
        throw new ImageHandlerException(
            Message.formatMessage("OUT_OF_MEMORY"), oe);
      } catch (IOException ie) {
        throw new ImageHandlerException(
            Message.formatMessage("INPUT_READ_FAILURE"), ie);
      }
    } else {
      throw new ImageHandlerException(
          Message.formatMessage("MD_UNSUPPORTED_METADATA_TYPE"));
    }
  }

  // get image attributes
  private void getAttributes() throws ImageHandlerException {
    // The stream is read for properties only once. If reading fails, m_imgAttr stays null and the
    // next getter tries again.
    if (m_imgAttr == null) {
      try {
        m_instr.seek(0);
        m_imgAttr = PropsCore.GetProps(m_instr);
        m_height = m_imgAttr.getHeight();
        m_width = m_imgAttr.getWidth();
        m_length = m_imgAttr.getLength();
        m_fileFormat = m_imgAttr.getFileFormat();
        m_contentFormat = m_imgAttr.getContentFormat();
        m_compressionFormat = m_imgAttr.getCompressionFormat();
        m_mimeType = m_imgAttr.getMimeType();
      } catch (ImgException ve) {
        throw new ImageHandlerException(
            Message.formatMessage("ERR_GETPROP"), ve);
      } catch (OutOfMemoryError oe) {
        // This catch and the ImgException catch must stay ahead of the Throwable catch, because
        // Java rejects a catch of a subclass placed after its superclass. Every other failure
        // becomes UNHANDLED_EXCEPTION.
        throw new ImageHandlerException(
            Message.formatMessage("OUT_OF_MEMORY"), oe);
      } catch (Throwable t) {
        throw new ImageHandlerException(
            Message.formatMessage("UNHANDLED_EXCEPTION"), t);
      }
    }
  }
  
  //construct ordimage metadata document 
  private Document constructPropsXML() {
    Document rValue = new XMLDocument();
    Element e = rValue.createElement("ordImageAttributes");
    // xmlns is set as a plain attribute, so getAttribute("xmlns") returns it. Its value ends with
    // "ordimage", which is the ORDIMAGE suffix.
    e.setAttribute("xmlns", "http://xmlns.oracle.com/ord/meta/ordimage");
    e.setAttributeNS("http://www.w3.org/2001/XMLSchema-instance",
             "xsi:schemaLocation", "http://xmlns.oracle.com/ord/meta/ordimage "+
             "http://xmlns.oracle.com/ord/meta/ordimage");
    rValue.appendChild(e);
    
    // Zero numbers, and strings that are null or "UNKNOWN", are left out. A zero-height image
    // therefore has no height element and no "ORDIMAGE:HEIGHT" property.
    if ( m_height != 0 )
    {
      Element n = rValue.createElement("height");
      n.appendChild(rValue.createTextNode(String.valueOf(m_height)));
      e.appendChild(n);
    }

    if ( m_width != 0 )
    {
      Element n = rValue.createElement("width");
      n.appendChild(rValue.createTextNode(String.valueOf(m_width)));
      e.appendChild(n);
    }
    
    if ( m_length != 0 )
    {
      Element n = rValue.createElement("contentLength");
      n.appendChild(rValue.createTextNode(String.valueOf(m_length)));
      e.appendChild(n);
    }

    if ( m_fileFormat != null && (!"UNKNOWN".equals(m_fileFormat)) )
    {
      Element n = rValue.createElement("fileFormat");
      n.appendChild(rValue.createTextNode(m_fileFormat));
      e.appendChild(n);
    }
    
    if ( m_contentFormat != null && (!"UNKNOWN".equals(m_contentFormat)) )
    {
      Element n = rValue.createElement("contentFormat");
      n.appendChild(rValue.createTextNode(m_contentFormat));
      e.appendChild(n);
    }
    
    if ( m_compressionFormat != null && (!"UNKNOWN".equals(m_compressionFormat)) )
    {
      Element n = rValue.createElement("compressionFormat");
      n.appendChild(rValue.createTextNode(m_compressionFormat));
      e.appendChild(n);
    }
        
    if ( m_mimeType != null && (!"UNKNOWN".equals(m_mimeType)) )
    {
      Element n = rValue.createElement("mimeType");
      n.appendChild(rValue.createTextNode(m_mimeType));
      e.appendChild(n);
    }

    return rValue;
  }
  
  private void changePropertyMap(String metaType){
	  DebugPrinter.print("\nchangePropertyMap for "+metaType);
	  Set p = m_imgPropertyMap.keySet();
	  for(Iterator it=p.iterator(); it.hasNext();){
		  String property = (String)it.next();
		  // Keys are stored upper-cased, so the prefix is upper-cased too. For XMP, every key
		  // starting with "XMP:" is dropped.
		  if(property.startsWith(((String)m_metaPrefixMap.get(metaType)).toUpperCase(Locale.US))){
			  // Removing through the iterator keeps the Hashtable key-set iteration valid while
			  // entries are deleted.
			  it.remove();
		  }
	  }
	  addtoPropertyMap(metaType);
  }
  
  private void addtoPropertyMap(String metaType){
	  // The map is shared by all metadata types and never cleared as a whole. A first load that
	  // fails in getMetadata puts back the map it had before.
	  if(this.m_imgPropertyMap == null)
		 this.m_imgPropertyMap = new Hashtable();
	  Document meta = (Document)this.m_metadataTbl.get(metaType);
	  DebugPrinter.print("\naddtoPropertyMap for "+metaType);
	  populatePropertyMapForType(meta, (String)m_metaPrefixMap.get(metaType));
  }
  
  // Adds each text node value under a key made of the prefix and the element path below the root
  private void populatePropertyMapForType(Document meta, String prefix) {
    Element top = meta.getDocumentElement();
    // meta must implement DocumentTraversal for this cast to succeed.
    TreeWalker walker = ((DocumentTraversal)meta).createTreeWalker(top,
                                                  NodeFilter.SHOW_TEXT,
                                                  null, false);
    Node n = walker.getRoot();

    // The walker's root is the element itself, not a text node, so the first pass only advances
    // the walker.
    while (n != null) {
      if (n.getNodeType() != Node.TEXT_NODE) {
        n = walker.nextNode();
        continue;
      }

      StringBuffer buf = new StringBuffer();
      Node n2 = n.getParentNode();
      if (n2 != null && n2 != top) {
        do {
          buf.insert(0, n2.getNodeName());
          n2 = n2.getParentNode();
          if (n2 != null && n2 != top)
            buf.insert(0, "/");
          else
            break;
          
        } while (true);
      }
      // The key is the prefix plus the element names from just below the root down to the text's
      // parent, joined by "/", all upper-cased. For example, "480" inside <height> under the root,
      // with prefix "ordimage:", is stored as "ORDIMAGE:HEIGHT" -> ["480"]; text inside root/a/b
      // with prefix "xmp:" gives "XMP:A/B". Text sitting directly under the root gets the bare
      // prefix as its key.
      String property = (prefix+buf.toString()).toUpperCase(Locale.US);
      String value = n.getNodeValue();
      DebugPrinter.print(property + " \"" + value + "\"");
      // A path that occurs more than once collects all its values in document order.
      // Whitespace-only text nodes are also text nodes, so they are recorded too.
      if(!m_imgPropertyMap.containsKey(property)){
    	  List l = new ArrayList();
    	  l.add(value);
    	  m_imgPropertyMap.put(property, l);
      } else {
    	  ((ArrayList)m_imgPropertyMap.get(property)).add(value);
      }
      n = walker.nextNode();
    }
  }
  
  /**
   * This method lets user provide his own method to process the image.
   * @param dest the destination stream of the destination image
   * @param processor the custom processor for processing the image 
   * @param decodeOptions the options string to decode the image, it can be used to specify global decoding parameters
   * @param encodeOptions the options string to encode the image, it can be used to specify global encoding parameters
   * 
   * @throws ImageHandlerException
   */
  @Override
  public void customProcess(SeekableOutputStream dest, CustomProcessor processor, String decodeOptions,
                            String encodeOptions) throws ImageHandlerException{
    if (null == dest) {
      throw new ImageHandlerException(
          Message.formatMessage("DEST_ACCESS_FAILURE"));
    }
    
	HashSet handlePages = new HashSet();
    int[] pagesToHandle = processor.pagesToHandle();
    // A null array from the processor means no pages in that set. The sets hold Integer values, so
    // contains(i) below matches through autoboxing.
    if (pagesToHandle != null) {
      for (int i = 0; i < pagesToHandle.length; i++)
        handlePages.add(new Integer(pagesToHandle[i]));
    }
    
    HashSet processPages = new HashSet();
    int[] pagesToProcess = processor.pagesToProcess();
    if (pagesToProcess != null) {
      for (int i = 0; i < pagesToProcess.length; i++)
        processPages.add(new Integer(pagesToProcess[i]));
    }
    
    boolean allPagesToHandle = processor.handleAllPages();
    boolean allPagesToProcess = processor.processAllPages();
    try{
	  m_instr.seek(0);
      long encodedBytes = 0L;
	  // Any exception thrown by the processor itself falls through to the final catch and is
	  // reported as ERR_PROCESS. That catch must stay after the ImgException and IOException
	  // catches.
	  int pagesCount = TIFFDirectory.getNumDirectories(m_instr);
	  for(int i=0; i<pagesCount; i++){
		String decodeParam = null;
		// A page listed for processing is decoded, passed to the processor and re-encoded.
		// Otherwise it is copied unchanged only if all pages, or this page, are to be handled. A
		// page in neither set is left out of dest. Pages are numbered from 0 to pagesCount - 1.
		if(allPagesToProcess || processPages.contains(i)) {
          // With decodeOptions "fileFormat=TIFF" and i = 2, the decode parameter becomes
          // "fileFormat=TIFF page=2". With no options it is just "page=2".
          if(decodeOptions == null) decodeParam = "page="+i;
	 	  else decodeParam = decodeOptions+" page="+i;
		  // encodedBytes is passed into each encode or copy call and replaced by that call's
		  // result, so every page builds on the previous ones. It starts at 0 for the first page
		  // written.
		  encodedBytes = CvtCore.TIFFPageEncodeClient(
		      processor.process(CvtCore.TIFFPageDecodeClient(m_instr, decodeParam), i),
		      dest, encodeOptions, encodedBytes);
		} else if (allPagesToProcess || (allPagesToHandle || handlePages.contains(i))) {
	      encodedBytes = CvtCore.TIFFPageCopyClient(m_instr, dest, i, encodedBytes);
		}
	  }
    } catch (ImgException e) {
      int ev = e.getErrorCode();
      switch (ev) {
        case 530: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case 531: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS_COMMAND"), e);
        }
        case ImgException.ERR_DEST_WRITE: {
          throw new ImageHandlerException(
              Message.formatMessage("DEST_ACCESS_FAILURE"), e);
        }
        case 523: {
          // Error 523 is blamed on the decode options when they mention fileFormat, and on the
          // encode options otherwise.
          if (decodeOptions != null && decodeOptions.indexOf("fileFormat") >= 0)
            throw new ImageHandlerException(
                Message.formatMessage("ERR_DEC_COMMAND", decodeOptions), e);
          else
            throw new ImageHandlerException(
                Message.formatMessage("ERR_ENC_COMMAND", encodeOptions), e);
        }
        case 583:
        case 584:
        case 587: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_DEC_COMMAND", decodeOptions), e);
        }
        case 560:
        case 561: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_ENC_COMMAND", encodeOptions), e);
        }
        default: {
          throw new ImageHandlerException(
              Message.formatMessage("ERR_PROCESS"), e);
        }
      }
    } catch (IOException e) {
      throw new ImageHandlerException(
          Message.formatMessage("INPUT_READ_FAILURE"), e);
    } catch (OutOfMemoryError e) {
      throw new ImageHandlerException(
          Message.formatMessage("OUT_OF_MEMORY"), e);
    } catch(Exception e){
      throw new ImageHandlerException(
          Message.formatMessage("ERR_PROCESS"), e);
    }
  }
}
