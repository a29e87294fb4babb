/*
 * Abstract base for outbound producers, held in one static registry keyed by identifier. start
 * registers the instance and then runs the subclass _start; stop unregisters it and then runs
 * _stop. The static produce finds a registered producer and the executor named by its processor,
 * then submits a ProducerTask, so the subclass's own produce runs on that executor and not on the
 * caller's thread.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class Producer implements Adapter {
    private static final Logger LOG = LoggerFactory.getLogger(Producer.class);

    /**
     * Name of the MessageHandlerExecutor that runs this producer's tasks; it must match a
     * processor that EngineService has loaded.
     */
    private String processor;

    public String getProcessor() {
        return processor;
    }

    public void setProcessor(String processor) {
        this.processor = processor;
    }

    /**
     * Shared by every Producer instance; a later start with the same identifier replaces the
     * earlier entry.
     */
    private static final Map<String, Producer> staticProducers = new ConcurrentHashMap<>();

    @Override
    public final void start() throws EngineError {
        String identifier = getIdentifier();
        if (null == identifier) {
            throw new EngineError(EngineErrorCode.E_AdapterStart, "Producer identifier is null.");
        }
        LOG.info("Register Producer [ {} ] to identifier [ {} ]", this.toString(), identifier);
        staticProducers.put(identifier, this);
        _start();
    }

    @Override
    public final boolean stop() throws EngineError {
        // Removes every key whose value equals this instance, not only the current identifier's
        // key.
        staticProducers.forEach((identifier, producer) -> {
            if (Producer.this.equals(producer)) {
                staticProducers.remove(identifier);
            }
        });
        return _stop();
    }

    protected abstract void _start() throws EngineError;

    protected abstract boolean _stop() throws EngineError;

    public abstract String getIdentifier();

    public abstract void produce(MessageHandlerContext ctx) throws EngineError;

    public static boolean hasProducer(String identifier) {
        return staticProducers.containsKey(identifier);
    }

    /**
     * Returns once the task is submitted, so send failures are handled in ProducerTask and never
     * reach this caller.
     */
    public static void produce(String identifier, MessageHandlerContext ctx) throws EngineError {
        if (MessageLogger.isDebugEnabled()) {
            MessageLogger.debug(ctx, "producing message with Producer[" + identifier + "]");
        }
        if (staticProducers.containsKey(identifier)) {
            Producer producer = staticProducers.get(identifier);
            MessageHandlerExecutor executor = EngineService.processor(producer.getProcessor());
            if (null == executor) {
                throw new EngineError(EngineErrorCode.M_ProcessorNotFound, "Processor Name: [" + producer.getProcessor() + "]");
            } else {
                executor.submit(new ProducerTask(identifier, producer, ctx));
            }
        } else {
            throw new EngineError(EngineErrorCode.E_ProducerNotFound, "Cannot find producer [" + identifier + "]");
        }
    }
}
