// Stand-in for the document type of the maker's XML parser, which may not be used here. It is a
// Xerces DOM document (so also a DocumentTraversal) that validates itself through
// javax.xml.validation.
package oracle.xml.parser.v2;

import javax.xml.transform.dom.DOMSource;

import oracle.xml.parser.schema.XMLSchema;

import org.apache.xerces.dom.DocumentImpl;
import org.xml.sax.SAXException;

public class XMLDocument extends DocumentImpl {
  /**
   * Validates this document against the schema.
   *
   * @return false when the document does not conform to it
   */
  public boolean validateContent(XMLSchema schema) throws Exception {
    try {
      schema.getSchema().newValidator().validate(new DOMSource(this));
      return true;
    } catch (SAXException e) {
      return false;
    }
  }
}
