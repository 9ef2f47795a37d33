// Stand-in for the schema type of the maker's XML parser, which may not be used here: it holds a
// schema compiled by javax.xml.validation.
package oracle.xml.parser.schema;

import javax.xml.validation.Schema;

public class XMLSchema {
  private final Schema m_schema;

  XMLSchema(Schema schema) { m_schema = schema; }

  public Schema getSchema() { return m_schema; }
}
