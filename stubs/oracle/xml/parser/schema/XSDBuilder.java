// Stand-in for the schema builder of the maker's XML parser, which may not be used here: it
// compiles a W3C XML Schema through javax.xml.validation.
package oracle.xml.parser.schema;

import java.net.URL;

import javax.xml.XMLConstants;
import javax.xml.validation.SchemaFactory;

public class XSDBuilder {
  private boolean m_debug = false;

  /** Turns on printing of schema errors to System.err. */
  public void setDebugMode(boolean debug) { m_debug = debug; }

  /** Compiles the schema found at url. */
  public XMLSchema build(URL url) throws Exception {
    SchemaFactory factory = SchemaFactory.newInstance(XMLConstants.W3C_XML_SCHEMA_NS_URI);
    try {
      return new XMLSchema(factory.newSchema(url));
    } catch (Exception e) {
      if (m_debug) System.err.println("schema " + url + ": " + e);
      throw e;
    }
  }
}
