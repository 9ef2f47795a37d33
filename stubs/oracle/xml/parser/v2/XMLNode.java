// Stand-in for the node type of the maker's XML parser, which may not be used here: the text
// nodes of an XMLDocument are XMLNodes.
package oracle.xml.parser.v2;

import org.w3c.dom.Node;

public interface XMLNode extends Node {
}
