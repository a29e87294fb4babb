/*
 * Runs one producer's send for a message context on an executor thread and records the outcome on
 * that context. On success it marks the context Produced and adds one to the outbound_protocol
 * server status. On any failure it subtracts one, stores the error under the H_Exception header
 * and marks the context Exception, without rethrowing.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ProducerTask extends EngineTask {
    private static final Logger LOG = LoggerFactory.getLogger(ProducerTask.class);

    private final String identifier;
    private final Producer producer;

    /**
     * The identifier is the registry key the task was looked up by, and it is used only in the log
     * messages.
     */
    public ProducerTask(String identifier, Producer producer, MessageHandlerContext ctx) {
        super(ctx);
        this.identifier = identifier;
        this.producer = producer;
    }

    @Override
    protected final void wrappedRun() {
        try {
            if (MessageLogger.isDebugEnabled()) {
                MessageLogger.debug(ctx, "Producing message to " + identifier);
            }
            producer.produce(ctx);
            // Status is set only after produce returns normally, so a thrown error never leaves
            // the context marked Produced.
            ctx.status(MessageStatus.Produced, "Producer(" + producer.getIdentifier() + ")");
            MessageLogger.info(ctx, "Produced message to " + identifier);
            ServerStatusMaintainer.updateServerStatus("outbound_protocol", 1);
        } catch (EngineError ex) {
            ServerStatusMaintainer.updateServerStatus("outbound_protocol", -1);
            MessageLogger.error(ctx, "Cannot produce message, (" + producer.getIdentifier() + ")", ex);
            ctx.headers().put(EngineConstant.H_Exception, ex);
            ctx.status(MessageStatus.Exception, "Producer(" + producer.getIdentifier() + ")");
        } catch (Exception ex) {
            ServerStatusMaintainer.updateServerStatus("outbound_protocol", -1);
            // Errors other than EngineError are wrapped as M_UnknownException, so the H_Exception
            // header holds an EngineError in both catch branches.
            EngineError error = new EngineError(EngineErrorCode.M_UnknownException, "Failed to produce message.", ex);
            MessageLogger.error(ctx, "Cannot produce message, (" + producer.getIdentifier() + ")", error);
            ctx.headers().put(EngineConstant.H_Exception, error);
            ctx.status(MessageStatus.Exception, "Producer(" + producer.getIdentifier() + ")");
        }
    }

    @Override
    public String toString() {
        return "ProducerTask{" +
                "identifier: " + identifier +
                ", producer: " + producer +
                '}';
    }
}
