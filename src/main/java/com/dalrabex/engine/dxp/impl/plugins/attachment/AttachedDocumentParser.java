package com.dalrabex.engine.dxp.impl.plugins.attachment;

import java.io.File;
import java.io.IOException;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads an attachment XML file into an AttachedDocument.
 */
public class AttachedDocumentParser {

    /**
     * Null until the first load succeeds; a failed load leaves the previous document in place.
     */
    private AttachedDocument document;

    /**
     * Parses the file (DOCTYPE refused) and fills the document from the elements named as its fields.
     */
    public void load(File xml) throws ParserConfigurationException, SAXException, IOException {
        Document doc = AttachedDocumentBulder.parse(xml);
        AttachedDocument ad = new AttachedDocument();
        ad.setTaskNote(text(doc, "TaskNote"));
        ad.setBinaryData(text(doc, "BinaryData"));
        ad.setMessageType(text(doc, "MessageType"));
        ad.setMasterCustomsCode(text(doc, "MasterCustomsCode"));
        ad.setPreEntryId(text(doc, "PreEntryId"));
        ad.setEntryId(text(doc, "EntryId"));
        ad.setFileName(text(doc, "FileName"));
        ad.setFormatType(text(doc, "FormatType"));
        ad.setTradeCode(text(doc, "TradeCode"));
        ad.setGroupId(text(doc, "GroupId"));
        ad.setTradeFileName(text(doc, "TradeFileName"));
        ad.setDeclType(text(doc, "DeclType"));
        ad.setDeclTime(text(doc, "DeclTime"));
        ad.setDeclCode(text(doc, "DeclCode"));
        ad.setDeclName(text(doc, "DeclName"));
        ad.setFileType(text(doc, "FileType"));
        ad.setFileSource(text(doc, "FileSource"));
        ad.setOpNote(text(doc, "OpNote"));
        // Assigned only after every field is read, so get returns either the earlier document or
        // the complete new one.
        this.document = ad;
    }

    public AttachedDocument get() {
        return document;
    }

    /**
     * The text of the first element with this local name, "" when there is none.
     */
    private static String text(Document doc, String name) {
        // Matches by local name in any namespace and at any depth, not only under the root.
        NodeList nodes = doc.getElementsByTagNameNS("*", name);
        // getTextContent joins the text of all descendants, so an element with child elements
        // yields their text concatenated.
        return nodes.getLength() == 0 ? "" : nodes.item(0).getTextContent();
    }
}
