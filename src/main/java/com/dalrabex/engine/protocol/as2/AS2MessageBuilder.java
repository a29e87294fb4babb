/*
 * Prepares an HttpPost for an AS2 message, with AS2 and MIME headers taken from the party bean,
 * the context id and the file name, and the context content as a streamed octet-stream body.
 * Before the body is attached, it digests the content with SHA-1 and stores the result under the
 * calculated-MIC key, where AS2MDNParser later compares it with the partner's receipt.
 */
package com.dalrabex.engine.protocol.as2;

import com.dalrabex.engine.core.MessageContent;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Base64;

import javax.mail.internet.MimeUtility;

import org.apache.http.NameValuePair;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.InputStreamEntity;
import org.apache.http.message.BasicNameValuePair;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS2MessageBuilder {
    private static final Logger LOG = LoggerFactory.getLogger(AS2MessageBuilder.class);
    public HttpPost build(HttpPost post, MessageHandlerContext ctx) throws EngineError {
        // The context must hold a DxpParty under H_PartyBean, because it supplies both AS2-From
        // and AS2-To.
        final DxpParty dxpParty = ctx.headers().getFirst(DxpConstant.H_PartyBean);
        post.setHeader("From", "as2client@partner.example");
        post.setHeader("Disposition-Notification-To", "as2client@partner.example");
        post.setHeader("AS2-From", dxpParty.getLocalPartyId());
        post.setHeader("AS2-To", dxpParty.getRemotePartyId());
        post.setHeader("MIME-Version", "1.0");
        post.setHeader("AS2-Version", "1.2");
        post.setHeader("Content-Transfer-Encoding", "binary");
        post.setHeader("EDIINT-Features", "CEM, multiple-attachments, AS2-Reliability");
        // This renders as attachment; filename=..., with the name MIME-encoded so a non-ASCII name
        // becomes an encoded word while an ASCII name passes unchanged.
        post.setHeader("Content-Disposition",  ContentType.create("attachment").withParameters(new NameValuePair[]{new BasicNameValuePair("filename", encode(ctx.headers().getFirst(DxpConstant.H_FileName)))}).toString());
        // AS2MDNParser requires this same id back in Original-Message-ID.
        post.setHeader("Message-ID", ctx.id());
        // The MIC is computed before the entity takes the content stream, because computing it
        // reads through the content.
        ctx.headers().put(DxpConstant.H_AS_MDN_HEADER_Calculated_Content_MIC, caluMIC(ctx.content()));
        // No length is given, so the entity's length stays unknown to HttpClient.
        InputStreamEntity entity = new InputStreamEntity(ctx.content().getInputStream(),
                                                         ContentType.APPLICATION_OCTET_STREAM.withParameters(new NameValuePair[]{new BasicNameValuePair("name", encode(ctx.headers().getFirst(DxpConstant.H_FileName)))}));
        post.setEntity(entity);
        return post;
    }

    private String encode(String word) throws EngineError {
        try {
            return MimeUtility.encodeWord(word);
        } catch (UnsupportedEncodingException e) {
            LOG.error("Failed to encode word({})", word, e);
            throw new EngineError(EngineErrorCode.M_AS_MessageFormat, "Failed to Mime encode word.", e);
        }
    }
    private String caluMIC(MessageContent content) throws EngineError {
        // The mark is paired with a reset in finally, which runs on every exit, including a failed
        // algorithm lookup.
        content.mark();
        try {
            MessageDigest md =  MessageDigest.getInstance("sha1");
            byte[] buf = new byte[0x1000];
            int len;
            while ((len = content.read(buf, 0, buf.length)) > 0) {
                md.update(buf, 0, len);
            }
            // A SHA-1 digest is 20 bytes, which Base64 turns into 28 characters ending in one '='.
            // Appending ", sha1" gives the form that AS2MDNParser compares.
            return new String(Base64.getEncoder().encode(md.digest())).concat(", sha1");
        } catch (NoSuchAlgorithmException ex) {
            throw new EngineError(EngineErrorCode.M_AS_CalculateMIC, "Cannot load SHA1 algorithm.", ex);
        } finally {
            content.reset();
        }

    }
}
