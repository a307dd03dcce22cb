// Stands in for the native engine libsoftphone-jni, which can't be had: the XML tree natives,
// parsed with javax.xml. A handle in cPtr is a key into a static map of DOM nodes.
package cz.dorvezo.stubs;

import cz.dorvezo.ali.xml.Tree;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.util.ReflectionHelpers;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.helpers.DefaultHandler;

/**
 * Backs each Tree with a DOM node: nativeLoad parses the XML and stores its root's handle in cPtr,
 * later calls look the node up by that handle, getChildren registers only element children as new
 * Trees, and nativeDelete drops the handles of every node of the same document at once, including
 * those of child Trees. A handle is kept on its node as user data, so looking up the same node
 * again reuses it.
 */
@Implements(Tree.class)
public class ShadowTree {
	private static final String ID_KEY = "cz.dorvezo.stubs.ShadowTree.id";
	private static final Map<Long, Node> sNodes = new ConcurrentHashMap<Long, Node>();
	private static final AtomicLong sNextId = new AtomicLong();

	@RealObject private Tree mReal;

	/**
	 * Parses xml without loading any DTD; returns the root element or null on bad, empty or null
	 * input.
	 */
	public static Element parse(String xml) {
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newDefaultInstance();
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			DocumentBuilder builder = factory.newDocumentBuilder();
			builder.setErrorHandler(new DefaultHandler());
			return builder.parse(new InputSource(new StringReader(xml))).getDocumentElement();
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * The same node always gets the same handle.
	 */
	public static long register(Node node) {
		Long id = (Long)node.getUserData(ID_KEY);
		if (id == null) {
			id = sNextId.incrementAndGet();
			node.setUserData(ID_KEY, id, null);
			sNodes.put(id, node);
		}
		return id;
	}

	/**
	 * Drops the handles of every node of the document.
	 */
	public static void release(Document document) {
		sNodes.values().removeIf(n -> n.getOwnerDocument() == document);
	}

	public static String serialize(Node node) {
		try {
			Transformer transformer = TransformerFactory.newDefaultInstance().newTransformer();
			transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
			StringWriter writer = new StringWriter();
			transformer.transform(new DOMSource(node), new StreamResult(writer));
			return writer.toString();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	private Node node() {
		long cPtr = ReflectionHelpers.getField(mReal, "cPtr");
		return sNodes.get(cPtr);
	}

	@Implementation
	protected boolean nativeLoad(String xml) {
		Element root = parse(xml);
		if (root == null) {
			return false;
		}
		ReflectionHelpers.setField(mReal, "cPtr", register(root));
		return true;
	}

	@Implementation
	protected void nativeDelete() {
		release(node().getOwnerDocument());
	}

	@Implementation
	public String getData() {
		return node().getTextContent();
	}

	@Implementation
	public String getFullData() {
		StringBuilder sb = new StringBuilder();
		NodeList list = node().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			sb.append(serialize(list.item(i)));
		}
		return sb.toString();
	}

	@Implementation
	public String getName() {
		return node().getNodeName();
	}

	@Implementation
	public ArrayList<Tree> getChildren() {
		ArrayList<Tree> children = new ArrayList<Tree>();
		NodeList list = node().getChildNodes();
		for (int i = 0; i < list.getLength(); i++) {
			if (list.item(i).getNodeType() == Node.ELEMENT_NODE) {
				children.add(new Tree(register(list.item(i))));
			}
		}
		return children;
	}

	@Implementation
	public Map<String, String> getAttributes() {
		Map<String, String> attributes = new HashMap<String, String>();
		NamedNodeMap map = node().getAttributes();
		for (int i = 0; i < map.getLength(); i++) {
			attributes.put(map.item(i).getNodeName(), map.item(i).getNodeValue());
		}
		return attributes;
	}

	@Implementation
	public String toString() {
		return serialize(node());
	}

	@Implementation
	public void setAttribute(String key, String value) {
		((Element)node()).setAttribute(key, value);
	}
}
