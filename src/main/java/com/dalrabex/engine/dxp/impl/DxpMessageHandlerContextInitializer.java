/*
 * Prepares a fresh message context for the DXP flow. initContext sets the direction from the
 * configured "I" or "O" and gives outbound messages an H_CopMsgId header. It installs a status
 * handler that records every status change and turns an exception into a reschedule or a fatal
 * end. It also seeds the headers that RescheduleHandler reads: the party bean, a zero reschedule
 * count and the reschedule initializer.
 */
package com.dalrabex.engine.dxp.impl;

import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.AbstractMessageHandlerContextInitializer;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageDirection;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.dxp.impl.util.RescheduleHandler;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.atomic.AtomicLong;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DxpMessageHandlerContextInitializer
		extends AbstractMessageHandlerContextInitializer {
	private static final Logger LOG = LoggerFactory.getLogger(DxpMessageHandlerContextInitializer.class);
	/**
	 * Shared by all instances and never reset; it supplies the trailing sequence in outbound ids.
	 */
	private static final AtomicLong id = new AtomicLong(0);

	@Override
	protected void initContext(MessageHandlerContext ctx)
			throws EngineError 
	{	
		DxpParty dxpParty = EngineConfigure
				.get(DxpConstant.B_DxpParty);

		if (null != getDirection()) 
		{
			switch (getDirection()) 
			{
			case "I":
				ctx.direction(MessageDirection.Inbound);
				break;
			case "O":
				ctx.direction(MessageDirection.Outbound);
				// The id is the local party id, then a yyyyMMddHHmmss timestamp, then the counter
				// padded to at least four digits. For example, counter 7 gives a suffix of 0007,
				// and past 9999 the suffix grows to five digits.
				ctx.headers().put(
					DxpConstant.H_CopMsgId,
						String.format(
							"%s%s%04d",
								dxpParty.getLocalPartyId(),
								new SimpleDateFormat("yyyyMMddHHmmss")
									.format(new Date()),
									id.incrementAndGet()
						)
					);
				break;
			// Any other direction, like a null one below, is a configuration error.
			default:
				throw new EngineError(
						EngineErrorCode.E_Configuration,
						"initializer.json is not configured properly. Direction is ("
								+ getDirection() + ")");
			}
			

			ctx.setMessageStatusHandler((MessageHandlerContext mCtx, MessageStatus status, String module) -> {
				// Each status change is written to the message record store before any other
				// handling.
				MessageRecordStore.DEFAULT.store(mCtx, module);
				if (MessageLogger.isDebugEnabled())
					MessageLogger.debug(mCtx, "Message status is " + status + ", module: " + module);
				// These statuses end the current attempt, so the message content is released; a
				// release failure is logged and handling continues.
				if (status == MessageStatus.Exception|| status == MessageStatus.Fatal || status == MessageStatus.Produced)
				{
					try {
						mCtx.content().release();
					} catch (Exception ex) {
						LOG.error("Failed to release MessageContent.",ex);
					}
				}
				if (status == MessageStatus.Exception) {
					// The exception header is cleared before the decision. The message becomes
					// Rescheduled when RescheduleHandler accepts it, otherwise Fatal.
					mCtx
						.headers()
							.clear(EngineConstant.H_Exception);
					if (RescheduleHandler.reschedule(mCtx))
						mCtx.status(
							MessageStatus.Rescheduled,
							module
						);
					else
						mCtx.status(
							MessageStatus.Fatal, 
							module
						);

					if (MessageLogger.isDebugEnabled())
						MessageLogger.debug(mCtx, "[After try to reschedule]Message status is " + mCtx.status());
				}
				
			});
			
			
			
			ctx
				.headers()
					.put(
						DxpConstant.H_PartyBean, 
						dxpParty
					);
			// Reschedule count starts at 0 for a new message; RescheduleHandler reads it and
			// compares it with the party's retry setting.
			ctx
				.headers()
					.put(
						EngineConstant.H_Rescheduled, 
						0l
				);

			ctx.headers().put(EngineConstant.H_RescheduleContextInitializer, this.getRescheduleContextInitializer());

		} else {
			throw new EngineError(
					EngineErrorCode.E_Configuration,
					"initializer.json is not configured properly. Direction is ("
							+ getDirection() + ")");
		}

	}

}
