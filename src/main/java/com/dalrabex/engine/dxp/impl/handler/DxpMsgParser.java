package com.dalrabex.engine.dxp.impl.handler;

import com.cneport.dxp.client.signature.ResultTip;
import com.cneport.dxp.client.signature.SignatureFactory;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.CertFile;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.dxp.impl.util.DxpMsg;
import com.dalrabex.engine.dxp.impl.util.DxpRep;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.IOException;
import java.util.Base64;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.xml.sax.SAXException;

/**
 * 处理XML格式数据
 */
public class DxpMsgParser extends AbstractMessageHandler {

	public DxpMsgParser(MessageHandlerContext ctx) {
		super(ctx);
	}

	/**
	 * Parses the content as XML and, if required, verifies its signature. For a DxpMsg root it
	 * copies the fields into headers and replaces the content with the Data text. A DxpRep root
	 * ends in AcknowledgedFatal status, and any other root is an error.
	 */
	@Override
	protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
		final DocumentBuilderFactory documentBuilderFactory = DocumentBuilderFactory.newInstance();
		documentBuilderFactory.setNamespaceAware(true);
		final DocumentBuilder builder;
		
		try {
			//禁止DOCTYPE声明，防止外部实体注入
			documentBuilderFactory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			builder = documentBuilderFactory.newDocumentBuilder();
		} catch (ParserConfigurationException ex) {
			throw new EngineError(EngineErrorCode.M_XmlParseError, "Failed to create javax.xml.parsers.DocumentBuilder.", ex);
		}

		final Document document;
		try {
			document = builder.parse(ctx.content().getInputStream());
		} catch (SAXException | IOException ex) {
			throw new EngineError(EngineErrorCode.M_XmlParseError, "Failed to parse xml.", ex);
		}

		// The signature is checked before any field is read, so a failed check leaves the headers
		// untouched by this method.
		final DxpParty party = ctx.headers().getFirst(DxpConstant.H_PartyBean);
		if (party.isVerifyFile()) {
			if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(ctx, "Verifying xml signature.");
			}
			CertFile certFile = EngineConfigure.get(DxpConstant.B_CertFile);

			//验签
			ResultTip rt = null;
			try {
				// The certificate content is stored Base64 encoded and is decoded to bytes here.
				rt = SignatureFactory.getInstance().getXmlSignature().verifyW3CXmlSignature(document, Base64.getDecoder().decode(certFile.getContent()));
			} catch (Exception e) {
				EngineError error = new EngineError(EngineErrorCode.M_ICCardDeviceSignature, "Failed to verify signature of message.", e);
				MessageLogger.error(ctx, error);
				throw error;
			}
			// rt is non-null here, because any exception during verification is rethrown.
			boolean result = rt.isSuccess();
			if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(ctx, "Verify xml signature. Result: [" + result + "]");
			}
			//验证主体签名是否正确
			if (!result){
				throw new EngineError(EngineErrorCode.M_ICCardVerifyFailed, rt.getMessage());
			}
		}

		// The local name ignores the prefix. If a comment or processing instruction comes before
		// the root, this is null and ends in the unknown-root error.
		String nodeName = document.getFirstChild().getLocalName();
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "XML RootNodeName: [" + nodeName + "]");
		}
		if (DxpMsg.RootNodeName.equals(nodeName)) {
			//解析报文
			DxpMsg dxpMsg = new DxpMsg();

			//原始报文ID
			try{
				String copMsgId = dxpMsg.get(document, "/ns:DxpMsg/ns:TransInfo/ns:CopMsgId");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "CopMsgId: " + copMsgId);
				}
				ctx.headers().put(DxpConstant.H_CopMsgId, copMsgId);
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get CopMsgId", ex);
			}

			//报文类型
			try{
				String sMessageType = dxpMsg.get(document, "/ns:DxpMsg/ns:TransInfo/ns:MsgType");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "sMessageType: " + sMessageType);
				}
				ctx.headers().put(DxpConstant.H_MsgType, sMessageType);
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get sMessageType", ex);
			}

            //业务数据(Base64编码)
 			try{
 				// The Data text is written back to the content as its bytes; it is not decoded
 				// here.
 				String base64data = dxpMsg.get(document, "/ns:DxpMsg/ns:Data");
 				byte[] buf = base64data.getBytes();
 				ctx.content().clear();
	 			ctx.content().write(buf, 0, buf.length);
			}catch (XPathExpressionException | EngineError ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get Data", ex);
			}

			//sSenderId
			try{
				String sSenderId = dxpMsg.get(document, "/ns:DxpMsg/ns:TransInfo/ns:SenderId");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "sSenderId: " + sSenderId);
				}
				ctx.headers().put(DxpConstant.H_SenderId, sSenderId);
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get SenderID", ex);
			}

			//sReceiverId
			try{
				// Stored as a single String, not a list. ReceiverChecker compares it with the
				// local party id using equals.
				String sReceiverId = dxpMsg.get(document, "/ns:DxpMsg/ns:TransInfo/ns:ReceiverIds/ns:ReceiverId");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "sReceiverId: " + sReceiverId);
				}
				ctx.headers().put(DxpConstant.H_ReceiverIds, sReceiverId);
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get SenderID", ex);
			}

			//sFileName
			try{
				String sFileName = dxpMsg.get(document, "/ns:DxpMsg/ns:AddInfo/ns:FileName");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "sFileName: " + sFileName);
				}
				ctx.headers().put(DxpConstant.H_FileName, sFileName);
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get sFileName", ex);
			}

			//sEncode
			try{
				// A missing or empty Encode attribute marks the file as not text. DxpMsgBuilder
				// unboxes dxp.file.isText, so this path always sets that header.
				String sEncode = dxpMsg.get(document, "/ns:DxpMsg/ns:AddInfo/ns:IsText/@Encode");
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "sEncode: " + sEncode);
				}
				if(sEncode == null || sEncode.isEmpty()){
					ctx.headers().put(DxpConstant.H_IsText, false);
				} else {
					ctx.headers().put(DxpConstant.H_IsText, true);
					ctx.headers().put(DxpConstant.H_Encoding, sEncode);
				}
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get sEncode", ex);
			}

			//BizKey，最多读取5个

			try{
				// XPath positions are 1-based. A Key without a name is skipped, but later
				// positions are still read, so a gap does not end the loop. Each key is put
				// separately under dxp.bizKey.
				for(int i = 1; i <= 5; i++){
					String key = dxpMsg.get(document, "/ns:DxpMsg/ns:AddInfo/ns:BizKey/ns:Key["+i+"]/@name");
					if(key == null || key.length() == 0) continue;
					String value = dxpMsg.get(document, "/ns:DxpMsg/ns:AddInfo/ns:BizKey/ns:Key["+i+"]");
					BizKey bizKey = new BizKey(key, BizKey.Type.Static, value);
					ctx.headers().put(DxpConstant.H_BizKey, bizKey);
					if (MessageLogger.isDebugEnabled()) {
						MessageLogger.debug(ctx, "BizKey: key: " + key + ", value: " + value);
					}
				}
			} catch (XPathExpressionException ex) {
				throw new EngineError(EngineErrorCode.M_XmlParseError, "Cannot get BizKey", ex);
			}
		} else if (DxpRep.RootNodeName.equals(nodeName)) {
			// A DxpRep root is not parsed. The status reason reads "DxpMsgParser(DxpRep)".
			ctx.status(MessageStatus.AcknowledgedFatal, new StringBuilder(name()).append("(").append(DxpRep.RootNodeName).append(")").toString());
		} else {
			throw new EngineError(EngineErrorCode.M_XmlParseError, "Unknown RootNodeName: [" + nodeName + "]");
		}
	}

	@Override
	public String name() {
		return "DxpMsgParser";
	}
}
