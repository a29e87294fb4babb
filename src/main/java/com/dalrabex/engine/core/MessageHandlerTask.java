/*
 * Drives one context through its handler chain on a pool thread by calling fireHandle while the
 * status is Processing. A normal finish reports 1 for "process_server" to ServerStatusMaintainer;
 * an EngineError reports -1 and is logged against the context.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

public final class MessageHandlerTask extends EngineTask {

    public MessageHandlerTask(MessageHandlerContext ctx) {
        super(ctx);
    }

    @Override
    protected final void wrappedRun() {
        try {
            // The loop ends only when a handler moves the status away from Processing.
            while (MessageStatus.isProcessing(ctx.status())) {
                ctx.fireHandle();
            }
            ServerStatusMaintainer.updateServerStatus("process_server",1);
        } catch (EngineError error) {
            ServerStatusMaintainer.updateServerStatus("process_server",-1);
            MessageLogger.error(ctx, error);
        } catch (Exception ex) {
            // Any other exception is wrapped as M_UnknownException and logged, with no server
            // status update.
            MessageLogger.error(
                    ctx,
                    new EngineError(EngineErrorCode.M_UnknownException, "Failed to process message.", ex)
                    );
        }
    }

    @Override
    public String toString() {
        return this.getClass().getName();
    }
}
