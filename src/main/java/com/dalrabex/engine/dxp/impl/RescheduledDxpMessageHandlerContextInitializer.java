/*
 * Prepares the context for a rescheduled DXP message. It sets the direction from "I" or "O" and
 * installs the same status handling as DxpMessageHandlerContextInitializer: every change is
 * recorded, content is released on terminal statuses, and an exception leads to a reschedule or
 * Fatal. It does not assign an H_CopMsgId and sets no party, reschedule count or reschedule
 * initializer header.
 */
package com.dalrabex.engine.dxp.impl;

import com.dalrabex.engine.core.AbstractMessageHandlerContextInitializer;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageDirection;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.dxp.impl.util.RescheduleHandler;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class RescheduledDxpMessageHandlerContextInitializer
		extends AbstractMessageHandlerContextInitializer {
	private static final Logger LOG = LoggerFactory.getLogger(RescheduledDxpMessageHandlerContextInitializer.class);

	@Override
	protected void initContext(MessageHandlerContext ctx)
			throws EngineError 
	{	
		if (null != getDirection()) 
		{
			switch (getDirection()) 
			{
			case "I":
				ctx.direction(MessageDirection.Inbound);
				break;
			case "O":
				ctx.direction(MessageDirection.Outbound);
				// Outbound retries get no new message id here.
				break;
			default:
				throw new EngineError(
						EngineErrorCode.E_Configuration,
						"initializer.json is not configured properly. Direction is ("
								+ getDirection() + ")");
			}

			// Releases content on Exception, Fatal or Produced. On a further Exception it asks
			// RescheduleHandler again, ending as Rescheduled or Fatal.
			ctx.setMessageStatusHandler((MessageHandlerContext mCtx, MessageStatus status, String module) -> {
				MessageRecordStore.DEFAULT.store(mCtx, module);
				if (MessageLogger.isDebugEnabled())
					MessageLogger.debug(mCtx, "Message status is " + status + ", module: " + module);
				if (status == MessageStatus.Exception|| status == MessageStatus.Fatal || status == MessageStatus.Produced)
				{
					try {
						mCtx.content().release();
					} catch (Exception ex) {
						LOG.error("Failed to release MessageContent.",ex);
					}
				}
				if (status == MessageStatus.Exception) {
					mCtx.headers().clear(EngineConstant.H_Exception);
					if (RescheduleHandler.reschedule(mCtx))
						mCtx.status(MessageStatus.Rescheduled,module);
					else
						mCtx.status(MessageStatus.Fatal, module);

					if (MessageLogger.isDebugEnabled())
						MessageLogger.debug(mCtx, "[After try to reschedule]Message status is " + mCtx.status());
				}
				
			});
			
		} else 
			throw new EngineError(
					EngineErrorCode.E_Configuration,
					"initializer.json is not configured properly. Direction is ("
							+ getDirection() + ")");
	}

}
