/*
 * Replaces a message's content with its Base64 encoding. It copies the content, clears the live
 * content, and streams the copy in 4096-byte chunks through a Base64-wrapping output stream into
 * the live content.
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

public class Base64Encoder extends AbstractMessageHandler {
    public Base64Encoder(MessageHandlerContext ctx) {
        super(ctx);
    }

    @Override
    protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
        final MessageContent content = ctx.content().copy();
        final InputStream input = content.getInputStream();
        ctx.content().clear();
        // The encoder wraps the output side, so the bytes read from the copy are the raw bytes and
        // the bytes stored are the Base64 text.
        final OutputStream output = Base64.getEncoder().wrap(ctx.content().getOutputStream());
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
            content.clear();
            content.release();
            // Closing the wrapper writes the last partial group with its padding. For example, 5
            // input bytes give 4 characters during the loop and 4 more, ending in =, on close.
            try {
                output.close();
            } catch (final IOException ex) {
                throw new EngineError(EngineErrorCode.M_IOError, "Failed to close Base64 wrapped outputStream.", ex);
            }
        }
    }

    @Override
    public String name() {
        return "Base64Encoder";
    }
}
