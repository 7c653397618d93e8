/*
 * Writes a list of nodes into a shared StringBuilder at a set indent.
 */
package com.dalvelia.ihe.xml;

import java.util.List;

public class XmlNodesWriter {
    private StringBuilder sb;
    private int indent;

    public XmlNodesWriter() {}

    public void setIndent(int indent) {
        this.indent = indent;
    }

    public void setOutput(StringBuilder sb) {
        this.sb = sb;
    }


    /**
     * setOutput and setIndent must be called first; XmlNode.writeChilds does this.
     */
    public void writeNodes(List<XmlNode> nodes) {
        for(int i=0; i<nodes.size(); i++) {
            writeNode(nodes.get(i));
        }
    }

    public void writeNode(XmlNode node) {
        // Null entries are skipped.
        if(node == null) return;
        node.write(sb, indent);
    }
}
