/*
 * Builds the receipt for a received AS3 message and writes it into freshly allocated content,
 * which is returned. A multipart/report is assembled from a short text part and a
 * disposition-notification part. The notification's fields come from the party bean, the prefixed
 * headers stored by AS3MessageParser, the message status and a SHA-1 MIC of the received content.
 * The multipart is then serialized and wrapped in one outer part carrying the AS3 headers, and the
 * MIC is also put into the context headers along the way.
 */
package com.dalrabex.engine.protocol.as3;

import com.dalrabex.engine.core.MessageContent;
import com.dalrabex.engine.core.MessageContentAllocator;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;

import javax.activation.DataHandler;
import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;
import javax.mail.util.ByteArrayDataSource;

public class AS3MDNBuilder {

	public MessageContent build(MessageHandlerContext ctx) throws EngineError {
		MessageContent content = MessageContentAllocator.DEFAULT.allocate();
		final DxpParty dxpParty = ctx.headers().getFirst(DxpConstant.H_PartyBean);
		try {
			MimeMultipart reportParts = new MimeMultipart();
			String messageIdKey = "Message-ID";
			{
				MimeBodyPart textPart = new MimeBodyPart();
				String text = "Message is received.\r\n";
				textPart.setContent(text, "text/plain; charset=us-ascii");
				textPart.setHeader("Content-Type", "text/plain; charset=us-ascii");
				reportParts.addBodyPart(textPart);
			}
			{
				MimeBodyPart reportPart = new MimeBodyPart();
				InternetHeaders reportValues = new InternetHeaders();
				// Both recipient fields carry the local party id behind an rfc822 type prefix.
				reportValues.setHeader("Original-Recipient", "rfc822; " + dxpParty.getLocalPartyId());
				reportValues.setHeader("Final-Recipient", "rfc822; " + dxpParty.getLocalPartyId());
				
				// the MDN reuses the header spelling of the received message, in any case; a message
				// without one is answered with Message-ID and no Original-Message-ID
				for (String key : ctx.headers().all().keySet()) {
					if (key.equalsIgnoreCase(DxpConstant.H_AS_HEADER.concat("Message-ID"))) {
						// For example, a stored key of H_AS_HEADER plus "Message-Id" gives
						// messageIdKey "Message-Id" and a report line Original-Message-Id, and
						// when several keys match, the last one wins.
						messageIdKey = key.substring(DxpConstant.H_AS_HEADER.length());
						reportValues.setHeader("Original-".concat(messageIdKey) , ctx.headers().getFirst(key));
					}
				}
				
				// An Exception or Fatal status yields a disposition containing "error", which is
				// what AS2MDNParser rejects on, while any other status reports plain processed.
				if (ctx.status() == MessageStatus.Exception || ctx.status() == MessageStatus.Fatal) {
					reportValues.setHeader("Disposition", "automatic-action/MDN-sent-automatically; processed/error: unexpected-processing-error");
				} else {
					reportValues.setHeader("Disposition", "automatic-action/MDN-sent-automatically; processed");
				}
				// This digests the content that AS3MessageParser read in, producing the "<Base64>,
				// sha1" form, and the value is kept in the context as well.
				String mic = caluMIC(ctx.content());
				ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Received_Content_MIC, mic);
				reportValues.setHeader("Received-Content-MIC", mic);
				@SuppressWarnings(value = { "unchecked"})
				Enumeration<String> reportEn = reportValues.getAllHeaderLines();
				StringBuilder reportData = new StringBuilder();
				while (reportEn.hasMoreElements()) {
					reportData.append(reportEn.nextElement()).append("\r\n");
				}
				// The extra CRLF ends the header block, so the notification body is a complete
				// header section.
				reportData.append("\r\n");
				String reportText = reportData.toString();
				reportPart.setDataHandler(new DataHandler(new ByteArrayDataSource(reportText, "message/disposition-notification")));
				reportPart.setHeader("Content-Type", "message/disposition-notification");
				reportParts.addBodyPart(reportPart);
			}
			// The subtype string carries the report-type parameter, and the resulting type is
			// copied to the outer Content-Type below.
			reportParts.setSubType("report; report-type=disposition-notification");
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			reportParts.writeTo(baos);
			MimeBodyPart report = new MimeBodyPart();
			// The serialized multipart becomes the outer part's body, and its declared type is
			// replaced by the explicit Content-Type header set below.
			report.setDataHandler(new DataHandler(new ByteArrayDataSource(baos.toByteArray(), "message/disposition-notification")));
			// A mail date (RFC 5322); day and month are formatted with Locale.US so names stay
			// English whatever the default locale.
			report.setHeader("Date", new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z", Locale.US).format(new Date()));
			// The outer header uses the incoming spelling found above, or Message-ID when none
			// matched, with this context's id as its value.
			report.setHeader(messageIdKey, ctx.id());
			report.setHeader("MIME-Version", "1.0");
			report.setHeader("Content-Type", reportParts.getContentType());
			report.setHeader("EDIINT-Features", "CEM");
			report.setHeader("AS3-Version", "1.2");
			report.setHeader("AS3-From", dxpParty.getLocalPartyId());
			report.setHeader("AS3-To", dxpParty.getRemotePartyId());
			// Content-Length counts only the serialized multipart bytes and not these outer
			// headers.
			report.setHeader("Content-Length", Integer.toString(baos.size()));
			report.writeTo(content.getOutputStream());
		} catch (MessagingException | IOException ex) {
			throw new EngineError(EngineErrorCode.M_AS_MessageFormat, "Cannot build MDN", ex);
		}
		return content;
	}

	private String caluMIC(MessageContent content) throws EngineError {
		content.mark();
		try {
			MessageDigest md =  MessageDigest.getInstance("sha1");
			byte[] buf = new byte[0x1000];
			int len;
			while ((len = content.read(buf, 0, buf.length)) > 0) {
				md.update(buf, 0, len);
			}
			return new String(Base64.getEncoder().encode(md.digest())).concat(", sha1");
		} catch (NoSuchAlgorithmException ex) {
			throw new EngineError(EngineErrorCode.M_AS_CalculateMIC, "Cannot load SHA1 algorithm.", ex);
		} finally {
			content.reset();
		}

	}


}
