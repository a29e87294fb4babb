/*
 * Turns the business-key definitions in a message header into resolved business keys under the
 * H_BizKey header. A Static definition is stored as it is. An XML definition treats its value as
 * an XPath expression over the message content and stores a Static key holding the result.
 * Failures for XML keys are logged as warnings and do not stop the handler.
 */
package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.xml.XMLParser;

import java.util.List;

import javax.xml.xpath.XPathExpressionException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BizKeyParser extends AbstractMessageHandler {
    private static final Logger LOG = LoggerFactory.getLogger(BizKeyParser.class);

    public BizKeyParser(MessageHandlerContext ctx) {
        super(ctx);
    }

    @Override
    protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
        XMLParser parser = null;
        boolean isXML = false;
        // A null list only logs at debug level; an empty list does nothing.
        List<BizKey> bizKeys = ctx.headers().get(DxpConstant.H_BizKeyDefinitions);
        if(bizKeys != null) {
            for(BizKey bizKey : bizKeys) {
                if(LOG.isDebugEnabled())
                    LOG.debug("Before Parsing, BizKey: k: [{}], t: [{}], v: [{}]", bizKey.getName(), bizKey.getType(), bizKey.getValue());
                switch (bizKey.getType()) {
                    case Static:
                        ctx.headers().put(DxpConstant.H_BizKey, bizKey);
                        break;
                    case XML:
                        // The content is parsed once, on the first XML key, and the parser and its
                        // isXML result are reused for every later XML key in the same call. If the
                        // content is not XML, every XML key gets the same warning.
                        if(parser == null){
                            parser = new XMLParser();
                            isXML = parser.load(ctx.content().getInputStream());
                        }
                        // retrieve bizKey.value by xpath.
                        if(isXML){
                            try {
                                // The result keeps the definition's name but becomes a Static key
                                // whose value is the XPath result, for example a definition with
                                // value /Order/Id yields that element's text.
                                final BizKey parsedBizKey = new BizKey(bizKey.getName(), BizKey.Type.Static, parser.get(bizKey.getValue()));
                                if(LOG.isDebugEnabled())
                                    LOG.debug("XML Parsed: BizKey: k: [{}], t: [{}], v: [{}]", parsedBizKey.getName(), parsedBizKey.getType(), parsedBizKey.getValue());
                                ctx.headers().put(DxpConstant.H_BizKey, parsedBizKey);
                            } catch(XPathExpressionException ex) {
                                // A bad XPath skips only this key; the loop goes on with the
                                // remaining definitions.
                                MessageLogger.warn(ctx, "Cannot parse bizKey : " + bizKey.getName(), new EngineError(EngineErrorCode.M_XmlParseError, "xpath: " + bizKey.getValue(), ex));
                            }
                        } else {
                            MessageLogger.warn(ctx, "Cannot retrieve bizKey from non-XML document. bizKey: " + bizKey.getName(), new EngineError(EngineErrorCode.M_XmlParseError, "Not a xml Document."));
                        }
                        break;
                    default:
                        throw new EngineError(EngineErrorCode.M_UnknownException, "Unkown BizKey Type, non-reachable code.");
                }

            }
        } else {
            if(LOG.isDebugEnabled())
                LOG.debug("No bizkey definitions.");
        }
    }

    @Override
    public String name() {
        return "BizKeyParser";
    }
}
