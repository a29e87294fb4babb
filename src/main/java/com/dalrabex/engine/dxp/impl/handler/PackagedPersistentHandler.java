package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.store.MessageRecordStore;

import java.nio.file.Path;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PackagedPersistentHandler extends AbstractMessageHandler {

	private static final Logger LOG = LoggerFactory.getLogger(PackagedPersistentHandler.class);

    public PackagedPersistentHandler(MessageHandlerContext ctx) {
        super(ctx);
    }

	/**
	 * Saves the context to a file, records the file's path in dxp.backup.file, then stores the
	 * message record.
	 */
	@Override
	protected void _doHandle(MessageHandlerContext ctx) throws EngineError {

		String ctxName = name();

		// E.g. a header value of 2 gives "PackagedPersistentHandler.2", so each retry writes its
		// own file. The record store still gets the plain name.
		if (ctx.headers().contains(EngineConstant.H_Rescheduled)) { //重试消息不覆盖初始消息
			ctxName += "." + ctx.headers().getFirst(EngineConstant.H_Rescheduled);
		}

		Path dumpFile = ctx.save(ctxName);
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "Backup file : [" + dumpFile.toString() + "]");
		}
		ctx.headers().put(DxpConstant.H_BackupFile, dumpFile.toString());
		MessageRecordStore.DEFAULT.store(ctx, name());
    }

    @Override
    public String name() {
        return "PackagedPersistentHandler";
    }
}
