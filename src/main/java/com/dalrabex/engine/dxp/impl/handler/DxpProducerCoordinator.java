package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.MessageDirection;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.Producer;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

public class DxpProducerCoordinator extends AbstractMessageHandler {

	public DxpProducerCoordinator(MessageHandlerContext ctx) {
		super(ctx);
	}

	/**
	 * Routes inbound messages by sender id, falling back to "inbound.producer.default" when no
	 * producer is registered for that id. Outbound messages always go to "outbound.protocol". Any
	 * other direction is a configuration error.
	 */
	@Override
	protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
		if (MessageLogger.isDebugEnabled()) {
			MessageLogger.debug(ctx, "direction: " + ctx.direction().toString());
			MessageLogger.debug(ctx, "sender: " + ctx.headers().getFirst(DxpConstant.H_SenderId));
		}
		
		if (ctx.direction() == MessageDirection.Inbound) {
			// DxpMsgParser sets this header from the SenderId element.
			String sender = ctx.headers().getFirst(DxpConstant.H_SenderId);
			if (!Producer.hasProducer(sender)) { //当向没有注册的生产点投递消息时
				MessageLogger.warn(ctx, "Cannot detect production point for Inbound message, sender is " + sender);
				sender = "inbound.producer.default";
			}
			Producer.produce(sender, ctx);
		} else if (ctx.direction() == MessageDirection.Outbound) {
			Producer.produce("outbound.protocol", ctx);
		} else {
			throw new EngineError(EngineErrorCode.E_Configuration, "Please check initializer.json, Direction is not set properly.");
		}
	}

	@Override
	public String name() {
		return "DxpProducerCoordinator";
	}
}
