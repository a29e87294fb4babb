package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.ICCardHelper;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Result;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * 根据上下文报文头和内容构建DxpMsg的XML数据
 */
public class DxpMsgBuilder extends AbstractMessageHandler {
	
	/**
	 * Namespace of every element built here; createElementNS binds the "dxp" prefix to it.
	 */
	private static final String mainNS = "http://www.chinaport.gov.cn/dxp";

	public DxpMsgBuilder(MessageHandlerContext ctx) {
		super(ctx);
	}

	/**
	 * Builds a DxpMsg document from the headers and the current content, then replaces the content
	 * with the serialized XML. dxp.file.isText is unboxed, so that header must be present.
	 */
	@Override
	protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
		final DxpParty dxpParty = ctx.headers().getFirst(DxpConstant.H_PartyBean);
		final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
		// Without this, createElementNS would not keep the namespace and prefix on each element.
		dbf.setNamespaceAware(true);
		final DocumentBuilder db;
		try {
			db = dbf.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			EngineError error = new EngineError(EngineErrorCode.M_XmlBuildError, "Failed to create DocumentBuilder instance.", ex);
			MessageLogger.error(ctx, error);
			throw error;
		}
		Document document = db.newDocument();
		document.setXmlVersion("1.0");

		Element eDxpMsg = document.createElementNS(mainNS, "dxp:DxpMsg");
		document.appendChild(eDxpMsg);
        // These are set as plain attributes so the ds and xsi prefixes are declared on the root
        // element, even though no element here uses them.
        eDxpMsg.setAttribute("xmlns:ds", "http://www.w3.org/2000/09/xmldsig#");
        eDxpMsg.setAttribute("xmlns:xsi", "http://www.w3.org/2001/XMLSchema-instance");
		eDxpMsg.setAttribute("ver", "1.0");

		Element eTransInfo = document.createElementNS(mainNS, "dxp:TransInfo");
        Element eData = document.createElementNS(mainNS, "dxp:Data");
        Element eAddInfo = document.createElementNS(mainNS, "dxp:AddInfo");

		// Append order fixes the order of the children: TransInfo, then Data, then AddInfo.
		eDxpMsg.appendChild(eTransInfo);
        eDxpMsg.appendChild(eData);
        eDxpMsg.appendChild(eAddInfo);
		
        Element eCopMsgId = document.createElementNS(mainNS, "dxp:CopMsgId");
        Element eSenderId = document.createElementNS(mainNS, "dxp:SenderId");
        Element eReceiverIds = document.createElementNS(mainNS, "dxp:ReceiverIds");
        Element eCreatTime = document.createElementNS(mainNS, "dxp:CreatTime");
        Element eMsgType = document.createElementNS(mainNS, "dxp:MsgType");

        // Append order fixes the order of the TransInfo children in the output.
        eTransInfo.appendChild(eCopMsgId);
        eTransInfo.appendChild(eSenderId);
        eTransInfo.appendChild(eReceiverIds);
        eTransInfo.appendChild(eCreatTime);
        eTransInfo.appendChild(eMsgType);

        eCopMsgId.setTextContent(ctx.headers().getFirst(DxpConstant.H_CopMsgId));
        if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/TransInfo/CopMsgId]: " + eCopMsgId.getTextContent());
		}

		eSenderId.setTextContent(dxpParty.getLocalPartyId());
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/TransInfo/SenderId]: " + eSenderId.getTextContent());
		}

		List<String> receiverIds = ctx.headers().get(DxpConstant.H_ReceiverIds);
		// Writes one ReceiverId element per header value, in list order.
		for (String id : receiverIds) {
			Element eReceiverId = document.createElementNS(mainNS, "dxp:ReceiverId");
	    	eReceiverIds.appendChild(eReceiverId);
	    	eReceiverId.setTextContent(id);
	    	if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/TransInfo/ReceiverIds/ReceiverId]: " + eReceiverId.getTextContent());
			}
		}

        // Uses the current time in UTC, as the "Z" says, so the seconds always end in the literal
        // ".0", e.g. "...T14:03:05.0Z".
        SimpleDateFormat creatTimeFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.0'Z'");
        creatTimeFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
        eCreatTime.setTextContent(creatTimeFormat.format(new Date()));
        if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/TransInfo/CreatTime]: " + eCreatTime.getTextContent());
		}

        eMsgType.setTextContent(ctx.headers().getFirst(DxpConstant.H_MsgType));
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/TransInfo/MsgType]: " + eMsgType.getTextContent());
		}

        // Reads the whole remaining content into the Data element as text. The loop ends when read
        // returns 0 or -1.
        StringBuilder dataBuilder = new StringBuilder();
        byte[] buf = new byte[4096];
		int len;
		while((len = ctx.content().read(buf, 0, buf.length)) > 0) {
			dataBuilder.append(new String(buf, 0, len));
		}
        eData.setTextContent(dataBuilder.toString());

		// BizKey is created here but attached to AddInfo only if it gets at least one Key.
		Element eFileName = document.createElementNS(mainNS, "dxp:FileName");
		Element eBizKey = document.createElementNS(mainNS, "dxp:BizKey");
        // FileName is appended first, so it stays first in AddInfo even though its text is set
        // later.
        eAddInfo.appendChild(eFileName);

        if (dxpParty.isSendIcCard()) {
			Element eIcCard = document.createElementNS(mainNS, "dxp:IcCard");
			eAddInfo.appendChild(eIcCard);
        	eIcCard.setTextContent(ICCardHelper.instance().getICCardNo());
	        if (MessageLogger.isDebugEnabled()) {
	        	MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/AddInfo/IcCard]: " + eIcCard.getTextContent());
			}
        }
        eFileName.setTextContent(ctx.headers().getFirst(DxpConstant.H_FileName));
        if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/AddInfo/FileName]: " + eFileName.getTextContent());
			MessageLogger.debug(ctx, "System configuration [is SendCardNo? ]: " + dxpParty.isSendIcCard());
		}

        List<BizKey> bizKeys = ctx.headers().get(DxpConstant.H_BizKey);
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "There are " + (bizKeys == null ? 0 : bizKeys.size()) + " bizKey settings.");
		}
        // A null or empty list adds no keys, and a key with a null value is left out.
        if (bizKeys != null && bizKeys.size() > 0) {
            for (BizKey bizKey : bizKeys){
            	if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "bizkey, " + bizKey.getName() + ":" + bizKey.getValue());
				}
            	String value = bizKey.getValue();
        		if (value != null) {
        			Element keyElement = document.createElementNS(mainNS, "dxp:Key");
        			keyElement.setAttribute("name", bizKey.getName());
        			keyElement.setTextContent(value);
        			
        			eBizKey.appendChild(keyElement);
        			if (MessageLogger.isDebugEnabled()) {
						MessageLogger.debug(ctx, "DXP XML : [/DxpMsg/AddInfo/BizKey/Key]: " + keyElement.getTextContent());
					}
        		}
        	}
        }
		// An empty BizKey element is never written.
		if (eBizKey.getChildNodes().getLength() > 0) {
			eAddInfo.appendChild(eBizKey);
	    }

        // When present, IsText is the last child of AddInfo, after FileName, IcCard and BizKey.
        if ((Boolean)ctx.headers().getFirst(DxpConstant.H_IsText)) {
        	Element eIsText = document.createElementNS(mainNS, "dxp:IsText");
        	eAddInfo.appendChild(eIsText);
        	eIsText.setAttribute("Encode", ctx.headers().getFirst(DxpConstant.H_Encoding));
        }

        // Signing runs after the document is complete, so the signature covers every element. The
        // document is replaced by the one that sign returns.
        if (dxpParty.isSignFile()) {
        	document = ICCardHelper.instance().sign(document);
        }

        try {
			Transformer transformer = TransformerFactory.newInstance().newTransformer();
			// The original payload is already copied into Data, so clearing here lets the
			// serialized XML replace it.
			ctx.content().clear();
			transformer.setOutputProperty(OutputKeys.ENCODING,"UTF-8");
			transformer.setOutputProperty(OutputKeys.INDENT,"yes");
			// Sets a two-space indent. Only transformers that recognize this property key honor
			// it.
			transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "2");
			Result result = new StreamResult(ctx.content().getOutputStream());
			Source source = new DOMSource(document);
			transformer.transform(source, result);
		} catch (TransformerException ex) {
			EngineError error = new EngineError(EngineErrorCode.M_XmlBuildError, "Failed to transform XML to MessageContent.", ex);
			MessageLogger.error(ctx, error);
			throw error;
		}
	}

	@Override
	public String name() {
		return "DxpMsgBuilder";
	}
}
