/*
 * Replaces a message's content with its Base64-decoded bytes. It copies the content, clears the
 * live content, and streams the copy through a Base64 decoder into the live content in 4096-byte
 * chunks.
 */
package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.MessageContent;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Base64;

public class Base64Decoder extends AbstractMessageHandler {
    public Base64Decoder(MessageHandlerContext ctx) {
        super(ctx);
    }

    @Override
    protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
        final MessageContent content = ctx.content().copy();
        // The copy is taken before clear(), and every read comes from that copy, not from the
        // content being emptied. The decoding stream throws IOException on input that is not valid
        // Base64, which is logged and rethrown as M_IOError.
        final InputStream input = Base64.getDecoder().wrap(content.getInputStream());
        ctx.content().clear();
        final OutputStream output = ctx.content().getOutputStream();
        final byte[] buf = new byte[4096];
        try {
            int len;
            while ((len = input.read(buf)) > 0)
                output.write(buf, 0, len);
        } catch (final IOException ex) {
            EngineError error = new EngineError(EngineErrorCode.M_IOError, "Failed to do Base64 encoding.", ex);
            MessageLogger.error(ctx, error);
            throw error;
        } finally {
            // This runs whether decoding succeeds or fails: the copy is cleared and released, and
            // the output is closed. A failure to close is thrown without being logged.
            content.clear();
            content.release();
            try {
                output.close();
            } catch (final IOException ex) {
                throw new EngineError(EngineErrorCode.M_IOError, "Failed to close MessageContent outputStream.", ex);
            }
        }
    }

    @Override
    public final String name() {
        return "Base64Decoder";
    }
}
