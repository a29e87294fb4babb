/*
 * Keeps one shared store, built and started when the class loads, that producers write to through
 * store and a single consumer drains through listen. Each write goes to the subclass through
 * storeRecord and then wakes the listener through a static monitor. listen reads with readRecord
 * until nothing is left, then waits on that monitor for up to a second before reading again. The
 * stopped flag and the monitor are both static, so shutdown on any instance ends the listening of
 * every instance.
 */
package com.dalrabex.engine.store;

import com.dalrabex.engine.EngineStarter;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.store.PartitionBasedStore;
import com.dalrabex.engine.error.EngineError;

import java.util.concurrent.atomic.AtomicBoolean;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 存储消息处理记录。
 * 具体实现应该处理以下场景：
 * 1.启动：持久化从内存中恢复存储消息
 * 2.正常存取
 * 3.存取：因为无法处理处理超时会把消息丢入队列后下次应该能继续处理
 * 4.处理：处理器根据时间自动把超时记录删除
 * <p>
 * BUGTIPS：由于实现的不完善，只能同时读取一个实例！！！！
 */
public abstract class MessageRecordStore {

    private static final Logger LOG = LoggerFactory.getLogger(MessageRecordStore.class);

    /**
     * Assigned in the static block before startup runs, so it is non-null even when startup throws
     * EngineError and engine shutdown is requested.
     */
    public static final MessageRecordStore DEFAULT;

    private static final Object locker = new Object();
    private static final AtomicBoolean stopped = new AtomicBoolean(false);

    static {
        LOG.info("Initialize DEFAULT MessageRecordStore{PartitionBasedStore}.");
        DEFAULT = new PartitionBasedStore();
        LOG.info("MessageRecordStore instance{PartitionBasedStore} was created.");
        try {
            DEFAULT.startup();
        } catch (EngineError engineError) {
            LOG.error("Failed to start MessageRecordStore[Basic Service]. Existing...");
            EngineStarter.shutdown();
        }
    }

    /**
     * 存储消息处理记录内容
     *
     * @param ctx {@link MessageHandlerContext}
     * @see MessageHandlerContext
     */
    public void store(MessageHandlerContext ctx, String module) {
        try {
            storeRecord(ctx, module);
        } finally {
            // The notify sits in finally so the listener is woken even when storeRecord throws;
            // notify wakes only one waiting thread, unlike shutdown, which uses notifyAll.
            synchronized (locker) {
                locker.notify();
            }
        }
    }

    /**
     * 读取消息处理记录内容
     *
     * @param handler {@link MessageRecordHandler#process(Object)}
     */
    public void listen(MessageRecordHandler handler) {
        while (true) {
            boolean handlerStopped = false;
            if (stopped.get())
                break;
            try {
                if (LOG.isDebugEnabled())
                    LOG.debug("Reading record from RecordStore.");
                Object obj = null;
                // Drains records until readRecord returns null or the handler returns true to say
                // it is done; stopped is checked for each record, so shutdown takes effect partway
                // through a drain.
                while (!handlerStopped && (obj = readRecord()) != null) {
                    if (stopped.get())
                        break;
                    if (LOG.isDebugEnabled())
                        LOG.debug("Read record from RecordStore, {}", obj);
                    handlerStopped = handler.process(obj);
                }

                // 如果又读到了记录，或有定时循环中会再次读取: the wait is timed, so a notify sent
                // before it began is not lost.
                if (LOG.isDebugEnabled())
                    LOG.debug("Lock, and wait for notify signal.");
                try {
                    synchronized (locker) {
                        locker.wait(1000);
                    }
                } catch (InterruptedException e) {
                    LOG.info("MessageRecordStore is interrupted.");
                    // The continue skips the handlerStopped check below, and the next pass resets
                    // handlerStopped to false, so an interrupt during this wait keeps the loop
                    // running.
                    continue;
                }
            } catch (Exception ex) {
                // Any other failure from reading or handling is logged and the loop goes on, so
                // one failing record does not end listening.
                LOG.error("MessageRecordStore matched exception, please contact your administrator.", ex);
            }
            if (handlerStopped) {
                LOG.info("MessageRecordStore is stopped, existing.");
                break;
            }
        }
    }

    protected abstract void storeRecord(MessageHandlerContext ctx, String module);

    protected abstract Object readRecord();

    protected abstract void startup() throws EngineError;

    public void shutdown() {
        // 处理立即退出
        stopped.set(true);
        synchronized (locker) {
            // notifyAll wakes every listener blocked in the timed wait, so each sees stopped at
            // once rather than after up to a second.
            locker.notifyAll();
        }
    }
}
