/*
 * Reads an incoming AS3 message stream as one MIME part, copies every header into the context
 * under the H_AS_HEADER prefix, and then loads the part's body into the context content. Each
 * stage maps its failure to an M_AS_MessageFormat error with its own message, and headers already
 * copied stay in the context if the content read fails.
 */
package com.dalrabex.engine.protocol.as3;

import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;

import javax.mail.Header;
import javax.mail.MessagingException;
import javax.mail.internet.MimeBodyPart;

public class AS3MessageParser {

	public void parse(MessageHandlerContext ctx, InputStream fis) throws EngineError {
	    MimeBodyPart part = null;
	    try {
	        part = new MimeBodyPart(fis);
	    } catch (MessagingException ex) {
	        throw new EngineError(EngineErrorCode.M_AS_MessageFormat, "Cannot parse AS3 message.", ex);
	    }
        Enumeration headers;
        try {
            headers = part.getAllHeaders();
        } catch (MessagingException ex) {
            throw new EngineError(EngineErrorCode.M_AS_MessageFormat, "Cannot parse AS3 message headers.", ex);
        }
        while (headers.hasMoreElements()) {
            Header header = (Header)headers.nextElement();
            // Header names keep the sender's spelling, which is why the MDN builder looks for
            // Message-ID in any case.
            ctx.headers().put(DxpConstant.H_AS_HEADER.concat(header.getName()), header.getValue());
        }
		try {
            // getInputStream yields the body with its Content-Transfer-Encoding decoded, so the
            // content holds the decoded payload.
            ctx.content().readFrom(part.getInputStream());
        } catch (IOException | MessagingException ex) {
            throw new EngineError(EngineErrorCode.M_AS_MessageFormat, "Cannot read AS3 message content.", ex);
        }

	}

}
