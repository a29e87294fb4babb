package com.dalrabex.engine.util.xml;

import java.io.IOException;
import java.io.InputStream;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPathExpressionException;
import javax.xml.xpath.XPathFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.w3c.dom.Document;

/**
 * Parses a content once and answers XPath queries on it.
 */
public class XMLParser {
    private static final Logger LOG = LoggerFactory.getLogger(XMLParser.class);

    private Document document;

    /**
     * True when the content is XML; a content that is not gives false. The stream is reset to where
     * it was, so the content can still be read after parsing.
     */
    public boolean load(InputStream in) {
        // Integer.MAX_VALUE lets reset work however far the parser reads; a stream without mark
        // support fails at reset and is logged.
        in.mark(Integer.MAX_VALUE);
        try {
            // A failed parse leaves the previously loaded document in place for get.
            document = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in);
            return true;
        } catch (Exception ex) {
            LOG.debug("Content is not XML.", ex);
            return false;
        } finally {
            try {
                in.reset();
            } catch (IOException ex) {
                LOG.warn("Cannot reset the content after parsing.", ex);
            }
        }
    }

    /**
     * Builds a new XPath on each call and returns a string, "" when nothing matches.
     */
    public String get(String xpath) throws XPathExpressionException {
        return XPathFactory.newInstance().newXPath().evaluate(xpath, document);
    }
}
