/*
 * Validates the HTTP reply to an outbound AS2 message and copies its contents into the context
 * headers. Response headers and the fields of each disposition-notification part are stored under
 * their DxpConstant keys. The echoed message id, the disposition and the MIC are then checked in
 * that order, and each failure raises an EngineError. The calculated MIC is read from the same
 * context, where AS2MessageBuilder.build puts it, so build must run on this context first.
 */
package com.dalrabex.engine.protocol.as2;

import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.IOException;

import javax.mail.MessagingException;
import javax.mail.internet.InternetHeaders;
import javax.mail.internet.MimeBodyPart;
import javax.mail.internet.MimeMultipart;

import org.apache.http.Header;
import org.apache.http.client.methods.CloseableHttpResponse;

public class AS2MDNParser {


	public void parse(MessageHandlerContext ctx, CloseableHttpResponse response) throws EngineError {
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "HttpResponse: " + response.getStatusLine().toString());
		}
		// Only exactly 200 passes, so other 2xx codes such as 202 are rejected as well.
		if (response.getStatusLine().getStatusCode() != 200) {
			throw new EngineError(EngineErrorCode.M_AS_ResponseCode, response.getStatusLine().toString());
		}
		for (Header header : response.getAllHeaders()) {
			ctx.headers().put(DxpConstant.H_AS_HEADER.concat(header.getName()), header.getValue());
			if (MessageLogger.isDebugEnabled()) {
				MessageLogger.debug(ctx, "Header: " + header.getName() + " --> " + header.getValue());
			}
		}
		try {
			// The body must begin with its own header block carrying the multipart Content-Type
			// and boundary, and the part's data source is then split into the report parts.
			MimeBodyPart part = new MimeBodyPart(response.getEntity().getContent());
			MimeMultipart reportParts = new MimeMultipart(part.getDataHandler().getDataSource());
			ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Preamble, reportParts.getPreamble());
			for (int j = 0, count = reportParts.getCount(); j < count; j++) {
				MimeBodyPart reportPart = (MimeBodyPart)reportParts.getBodyPart(j);
				if (reportPart.isMimeType("message/disposition-notification")) {
					// getHeader with ", " joins repeated fields into one value and returns null
					// for an absent one.
					InternetHeaders disposition = new InternetHeaders(reportPart.getInputStream());
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Reporting_UA, disposition.getHeader("Reporting-UA", ", "));
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Original_Recipient,disposition.getHeader("Original-Recipient", ", "));
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Final_Recipient,disposition.getHeader("Final-Recipient", ", "));
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Disposition,disposition.getHeader("Disposition", ", "));
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Original_Message_Id,disposition.getHeader("Original-Message-ID", ", "));
					ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Received_Content_MIC,disposition.getHeader("Received-Content-MIC", ", "));
				}
			}
			// Calling equals on ctx.id() means an absent Original-Message-ID that reads back as
			// null fails as a mismatch.
			if (!ctx.id().equals(ctx.headers().getFirst(DxpConstant.H_AS_MDN_HEADER_Original_Message_Id))) {
				throw new EngineError(EngineErrorCode.M_AS_MDN_Error, "Message ID NOT-MATCH.");
			}
			String disposition = ctx.headers().getFirst(DxpConstant.H_AS_MDN_HEADER_Disposition);
			// This is a substring test: "processed/error: unexpected-processing-error" fails,
			// while "processed" or no Disposition at all goes on to the MIC check, and the stored
			// preamble becomes the error text.
			if (disposition != null && disposition.contains("error")) {
				throw new EngineError(EngineErrorCode.M_AS_MDN_Error, ctx.headers().getFirst(DxpConstant.H_AS_MDN_HEADER_Preamble));
			}
			String receivedMIC = ctx.headers().getFirst(DxpConstant.H_AS_MDN_HEADER_Received_Content_MIC);
			String calculatedMIC = ctx.headers().getFirst(DxpConstant.H_AS_MDN_HEADER_Calculated_Content_MIC);
			if (receivedMIC == null) {
				throw new EngineError(EngineErrorCode.M_AS_NotMatchMIC, "No MIC in MDN Response");
			}
			if (calculatedMIC == null) {
				throw new EngineError(EngineErrorCode.M_AS_NotMatchMIC, "No MIC in Context, non-reachable");
			}
			// The match is an exact string comparison, so the ", sha1" suffix and its spacing must
			// agree as well as the Base64 digest.
			if (!receivedMIC.equals(calculatedMIC)) {
				throw new EngineError(EngineErrorCode.M_AS_NotMatchMIC, String.format("MIC is not matched, received: %s, calculated: %s", receivedMIC, calculatedMIC));
			}
		} catch (IOException | MessagingException ex) {
			throw new EngineError(EngineErrorCode.M_AS_MDN_Parsing, "Failed to parse", ex);
		}
	}

}
