/*
 * Stand-in replacement for the maker's library class com.torrotix.commons.xml.DOMUtils, which
 * cannot be had. Namespace-aware DOM parsing and serialization, and child-element helpers.
 */
package com.torrotix.commons.xml;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public final class DOMUtils {

    private DOMUtils() {
    }

    public static Document loadDocument(InputStream in)
            throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(in);
    }

    public static Document loadDocument(String xml)
            throws ParserConfigurationException, SAXException, IOException {
        return newBuilder().parse(new InputSource(new StringReader(xml)));
    }

    public static String documentToString(Document doc) throws IOException {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
            StringWriter out = new StringWriter();
            transformer.transform(new DOMSource(doc), new StreamResult(out));
            return out.toString();
        }
        catch (TransformerException e) {
            throw new IOException(e);
        }
    }

    /** The first child element with that name, or null. */
    public static Element getFirstChild(Element parent, String name) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isElement(n, name)) {
                return (Element) n;
            }
        }
        return null;
    }

    public static String getChildText(Element element) {
        return element.getTextContent();
    }

    /** The text of the first child element with that name, or null if there is none. */
    public static String getFirstChildText(Element parent, String name) {
        Element child = getFirstChild(parent, name);
        return child == null ? null : getChildText(child);
    }

    public static List<Element> getChildElementList(Element parent, String name) {
        List<Element> result = new ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (isElement(n, name)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    public static Element[] getChildElementArray(Element parent, String name) {
        List<Element> list = getChildElementList(parent, name);
        return list.toArray(new Element[list.size()]);
    }

    public static String getAttribute(Element element, String name) {
        return element.getAttribute(name);
    }

    private static boolean isElement(Node n, String name) {
        if (n.getNodeType() != Node.ELEMENT_NODE) {
            return false;
        }
        String local = n.getLocalName() != null ? n.getLocalName() : n.getNodeName();
        return name.equals(local);
    }

    private static DocumentBuilder newBuilder() throws ParserConfigurationException {
        DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
        factory.setNamespaceAware(true);
        return factory.newDocumentBuilder();
    }
}
