/*
 * Builds a small in-memory XML tree and serializes it to a StringBuilder as indented text with
 * CRLF line ends. Attributes are kept in a list, for output order, and in a map, for lookup. A
 * node holds either one text value or a list of child nodes, never both. Output starts at
 * write(StringBuilder), which adds the XML declaration and then recurses through writeStart,
 * writeChilds and writeEnd at increasing indent depth. Nodes with no attributes, children or text
 * are dropped from output by default, and an XmlNodesWriter can take over writing a node's
 * children.
 */
package com.dalvelia.ihe.xml;

import com.dalvelia.utils.html.XmlConv;

import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;

/*
	Simple and cheap Xml Node
*/
public class XmlNode {
    private final static char[] NewLine = "\r\n".toCharArray();
    private final static char[] Indent = "\t".toCharArray();
    /**
     * Filled with tabs once, so indent() can append a prefix with one call; depths above 1024 do
     * not fit this buffer.
     */
    private final static char[] IndentBuf = new char[1024];
    static {
        for(int i=0; i<IndentBuf.length; ) {
            for(int j=0; j<Indent.length; j++) {
                IndentBuf[i++] = Indent[j];
            }
        }
    }

    /**
     * Host address plus a dot, or "0.0.0.0." if the lookup fails; createUID appends nanoTime, e.g.
     * "10.0.0.5.123456789".
     */
    private final static String UidBase;
    static {
    	// generate uid basing on ip and time
    	String ip = "0.0.0.0";
    	try {
    		InetAddress addr = InetAddress.getLocalHost();
    		ip = addr.getHostAddress();
    	}
        catch(UnknownHostException e1) {
            e1.printStackTrace();
        }
    	UidBase = ip+".";
    }
    synchronized public final static String createUID() {
        return UidBase + System.nanoTime();
    }

	protected String tag;
	protected ArrayList<XmlAttribute> attrs;
	/**
	 * Created together with attrs in set(), so both are null or both non-null.
	 */
	protected HashMap<String, XmlAttribute> attrsMap;
	protected ArrayList<XmlNode> childs;
	protected XmlText text;
	protected boolean skipIfEmpty;
	protected XmlNodesWriter nodesWriter;

	/**
	 * Every public constructor chains here, so skipIfEmpty starts true; XmlText also uses it and
	 * leaves tag null.
	 */
	private XmlNode() {
		skipIfEmpty = true;
	}

	public XmlNode(String tag) {
		this(tag, false);
	}

	public XmlNode(String tag, String id) {
		this(tag, false);
		set("id", id);
	}

    public XmlNode(String tag, boolean createId) {
		this();

		this.tag = tag;
		if(createId) {
			set("id", createUID());
		}
	}

	public void setSkipIfEmpty(boolean b) {
		skipIfEmpty = b;
	}

    public void setNodesWriter(XmlNodesWriter childsWriter) {
		nodesWriter = childsWriter;
	}

	public XmlNode id() {
		set("id", createUID());
		return this;
	}

    public String get(String key) {
		if(attrs == null) return null;
		XmlAttribute attr = attrsMap.get(key);
		if(attr == null) return null;
		return attr.val;
	}

    /**
     * Replacing an existing key keeps that attribute's first position in attrs, so output order
     * follows first insertion.
     */
    public XmlNode set(String key, String val) {
		XmlAttribute attr = null;
		if(attrs == null) {
			attrs = new ArrayList<XmlAttribute>();
			attrsMap = new HashMap<String, XmlAttribute>();
		}
		else {
			attr = attrsMap.get(key);
		}
		if(attr == null) {
			attr = new XmlAttribute(key, val);
			attrs.add(attr);
			attrsMap.put(key, attr);
		}
		else {
			attr.val = val;
		}
		return this;
	}

	public ArrayList<XmlNode> getChilds() {
		return childs;
	}

	public String getTag() {
		return tag;
	}
	public void setTag(String tag) {
		this.tag = tag;
	}

	public  String getTxt() {
		if(text == null) return null;
		return text.txt;
	}

	/**
	 * Text and children exclude each other; clear() or removing the last child resets childs to
	 * null and allows text again.
	 */
	public XmlNode txt(String txt) {
		if(childs != null) throw new RuntimeException("already has child");
		text = new XmlText(txt);
		return this;
	}

    public XmlNode add(String tag) {
		return add(tag, false);
	}

	public XmlNode add(String tag, String id) {
		return add(new XmlNode(tag, id));
	}

	public XmlNode add(String tag, boolean createID) {
		return add(new XmlNode(tag, createID));
	}
	/**
	 * Returns the child rather than this, so calls can continue on the new node.
	 */
	public XmlNode add(XmlNode child) {
		if(text != null) throw new RuntimeException("already has text");

		if(childs == null) childs = new ArrayList<XmlNode>();
		childs.add(child);
		return child;
	}
    public XmlNode clear() {
        if(childs != null) {
            childs.clear();
            childs = null;
        }
        text = null;
		return this;
	}
    public XmlNode remove(XmlNode child) {
        if(child != null && childs != null) {
            childs.remove(child);
            if(childs.size() == 0) {
                childs = null;
            }
        }
		return this;
	}

	public int getChildCount() {
		if(childs == null) return 0;
		else return childs.size();
	}
	/**
	 * Index must be below getChildCount().
	 */
	public XmlNode getChild(int index) {
		return childs.get(index);
	}


	public String toXml() {
		StringBuilder sb = new StringBuilder();
		write(sb);
		return sb.toString();
	}

	public void write(StringBuilder sb) {		
		sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"yes\"?>"); newLine(sb);		
		write(sb, 0);
	}

	protected void write(StringBuilder sb, int indent) {
		// An empty node writes nothing, not even a line break.
		if(skipIfEmpty) {
			if((attrs == null || attrs.size() == 0) && (childs == null || childs.size() == 0) && text == null) {
				return;
			}
		}

		writeStart(sb, indent);
		writeChilds(sb, indent);
		writeEnd(sb, indent);
	}

	protected void writeStart(StringBuilder sb, int indent) {
		indent(sb, indent);
		sb.append('<'); sb.append(tag);
		if(attrs != null) {
			for(int i=0; i<attrs.size(); i++) {
				attrs.get(i).write(sb);
			}
		}
		// With no text or children the tag self-closes, e.g. <b c="1"/>.
		if(text == null && (childs == null || childs.size() == 0)) sb.append('/');
		sb.append('>');
	}

	protected void writeChilds(StringBuilder sb, int indent) {
		// Text goes directly after '>' with no line break, giving <a>x</a>.
		if(text != null) {
			text.writeChilds(sb, indent);
			return;
		}
		if(childs != null && childs.size() > 0) {
			newLine(sb);
			if(nodesWriter == null) {
				for(int i=0; i<childs.size(); i++) {
					childs.get(i).write(sb, indent+1);
				}
			}
			else {
				// The shared writer's indent is set back to this node's depth afterwards.
				nodesWriter.setIndent(indent+1);
				nodesWriter.setOutput(sb);
				nodesWriter.writeNodes(childs);
				nodesWriter.setIndent(indent);
			}
		}
	}

	/**
	 * Only the closing tag of a node with children is indented onto its own line; the line break
	 * is always written.
	 */
	protected void writeEnd(StringBuilder sb, int indent) {
        boolean hasChilds = (childs != null && childs.size() > 0);
        if(hasChilds) indent(sb, indent);
        if(text != null || hasChilds) {
            sb.append('<'); sb.append('/'); sb.append(tag); sb.append('>');
        }
        newLine(sb);
	}

	protected void indent(StringBuilder sb, int indent) {
		sb.append(IndentBuf, 0, indent*Indent.length);
	}
	protected void newLine(StringBuilder sb) {
		sb.append(NewLine);
	}

	class XmlAttribute {
		public String key;
		public String val;

		public XmlAttribute(String key, String val) {
			this.key = key;
			this.val = val;
		}

		public void write(StringBuilder sb){
			sb.append(' ');
			sb.append(key);
			sb.append('=');
			// Only the value is encoded; the key is appended as given.
			sb.append('"'); XmlConv.encodeAndAppend(sb,val); sb.append('"');
		}
	}

	/**
	 * Writes only its encoded text, with no tags, indent or line break.
	 */
	class XmlText extends XmlNode {
		public String txt;

		public XmlText(String txt) {
		    super();
		    this.txt = txt;
		}

		@Override
		protected void writeStart(StringBuilder sb, int indent) {

		}

		@Override
		protected void writeChilds(StringBuilder sb, int indent) {
			XmlConv.encodeAndAppend(sb,txt);
		}

		@Override
		protected void writeEnd(StringBuilder sb, int indent) {

		}
	}
}
