/*
 * Turns attachment data into UTF-8 XML bytes in two ways: formatXML builds a new document from an
 * AttachedDocument, and addBinaryData loads an existing file and sets the text of its BinaryData
 * element. Both use the same namespace-aware factory setup and the same serialization step,
 * toBytes. AttachedDocumentParser also uses parse, so reading and writing refuse DOCTYPE in the
 * same way. No static state is kept, so the public methods can be called in any order.
 */
package com.dalrabex.engine.dxp.impl.plugins.attachment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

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
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Writes attachment documents as UTF-8 XML.
 */
public class AttachedDocumentBulder {

    /**
     * Every field but BinaryData, as children of an AttachedDocument root.
     */
    public static byte[] formatXML(AttachedDocument ad) throws ParserConfigurationException, TransformerException {
        // Starts from an empty document. The elements are created without a namespace, so the
        // output root carries no xmlns declaration.
        Document doc = newDocumentBuilderFactory().newDocumentBuilder().newDocument();
        Element root = doc.createElement("AttachedDocument");
        doc.appendChild(root);
        // The elements are appended in this order, which is their order in the output; BinaryData
        // is not among them, so binary content can only be added later through addBinaryData.
        append(root, "TaskNote", ad.getTaskNote());
        append(root, "MessageType", ad.getMessageType());
        append(root, "MasterCustomsCode", ad.getMasterCustomsCode());
        append(root, "PreEntryId", ad.getPreEntryId());
        append(root, "EntryId", ad.getEntryId());
        append(root, "FileName", ad.getFileName());
        append(root, "FormatType", ad.getFormatType());
        append(root, "TradeCode", ad.getTradeCode());
        append(root, "GroupId", ad.getGroupId());
        append(root, "TradeFileName", ad.getTradeFileName());
        append(root, "DeclType", ad.getDeclType());
        append(root, "DeclTime", ad.getDeclTime());
        append(root, "DeclCode", ad.getDeclCode());
        append(root, "DeclName", ad.getDeclName());
        append(root, "FileType", ad.getFileType());
        append(root, "FileSource", ad.getFileSource());
        append(root, "OpNote", ad.getOpNote());
        return toBytes(doc);
    }

    /**
     * The XML file with its BinaryData element (added under the root when absent) holding base64.
     */
    public static byte[] addBinaryData(File xmlDoc, String base64) throws ParserConfigurationException, SAXException, IOException, TransformerException {
        Document doc = parse(xmlDoc);
        // Matches BinaryData by local name in any namespace; when there are several, only the
        // first in document order is filled.
        NodeList nodes = doc.getElementsByTagNameNS("*", "BinaryData");
        Node binaryData;
        if (nodes.getLength() == 0) {
            Element root = doc.getDocumentElement();
            // The new element takes the root's namespace URI, so under a default namespace it
            // joins that namespace; a root with a null URI gives an element with no namespace.
            binaryData = root.appendChild(doc.createElementNS(root.getNamespaceURI(), "BinaryData"));
        } else {
            binaryData = nodes.item(0);
        }
        // setTextContent removes every existing child first, so earlier content is overwritten
        // rather than added to.
        binaryData.setTextContent(base64);
        return toBytes(doc);
    }

    /**
     * Parses an XML file; a DOCTYPE declaration is refused to prevent external entity injection.
     */
    static Document parse(File xml) throws ParserConfigurationException, SAXException, IOException {
        DocumentBuilderFactory dbf = newDocumentBuilderFactory();
        // With this feature set, any input that contains a DOCTYPE makes parse throw a
        // SAXException instead of returning a document.
        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        return dbf.newDocumentBuilder().parse(xml);
    }

    private static DocumentBuilderFactory newDocumentBuilderFactory() {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Namespace awareness gives parsed elements a local name. The getElementsByTagNameNS
        // lookups with "*" here and in AttachedDocumentParser depend on it; without it they would
        // find nothing.
        dbf.setNamespaceAware(true);
        return dbf;
    }

    private static void append(Element parent, String name, String value) {
        Element e = parent.getOwnerDocument().createElement(name);
        // A null value leaves the element empty instead of failing.
        e.setTextContent(value);
        parent.appendChild(e);
    }

    private static byte[] toBytes(Document doc) throws TransformerException {
        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        // Only the encoding is set, so the default identity transform writes an XML declaration
        // and adds no indentation.
        transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        transformer.transform(new DOMSource(doc), new StreamResult(out));
        // The target is an in-memory stream, so nothing has to be closed or flushed before the
        // bytes are taken.
        return out.toByteArray();
    }
}
