package com.dalrabex.engine.dxp.impl.handler;

import com.dalrabex.engine.core.AbstractMessageHandler;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ReceiverChecker extends AbstractMessageHandler {

	private static final Logger LOG = LoggerFactory.getLogger(ReceiverChecker.class);

	public ReceiverChecker(MessageHandlerContext ctx) {
		super(ctx);
	}

	/**
	 * A missing party or local id is thrown as an error. A receiver mismatch is not thrown: the
	 * error goes into Context.Exception and the status is set to Fatal, leaving later handling to
	 * the pipeline.
	 */
	@Override
	protected void _doHandle(MessageHandlerContext ctx) throws EngineError {
		DxpParty party = ctx.headers().getFirst(DxpConstant.H_PartyBean);

		if (party == null) {
			LOG.error("DxpParty is not set, it is null.");
			throw new EngineError(EngineErrorCode.M_MissedContextHeader, "DxpParty is not set, it is null.");
		}
		if (party.getLocalPartyId() == null) {
			LOG.error("DxpParty is not set, it is null.");
			throw new EngineError(EngineErrorCode.E_Configuration, "DxpParty localPartyId is not set, it is null.");
		}

		//接收方与本地节点不一致时，不进行接收
		if (!party.getLocalPartyId().equals(ctx.headers().getFirst(DxpConstant.H_ReceiverIds))) {
			// A missing dxp.receiverIds header also counts as a mismatch, since equals with null
			// is false.
			ctx.headers().put(EngineConstant.H_Exception, new EngineError(EngineErrorCode.M_NotMatchReceiver, "Receiver is [" + ctx.headers().getFirst(DxpConstant.H_ReceiverIds) + "]."));
			ctx.status(MessageStatus.Fatal, name());
		}
	}

	@Override
	public String name() {
		return "ReceiverChecker";
	}
}
