/*
 * Sends a message context to an AS2 partner as an HTTP POST and parses the reply as an MDN.
 * setExchange fixes the target URI, _start creates the HTTP client and _stop closes it. produce
 * checks the AS license option, lets the message builder fill the POST from the context, sends it,
 * and passes the response to the MDN parser. Network failures are logged against the message and
 * rethrown as an EngineError.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.Producer;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.protocol.as2.AS2MDNParser;
import com.dalrabex.engine.protocol.as2.AS2MessageBuilder;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AS2Producer extends Producer{

	private static final Logger LOG = LoggerFactory.getLogger(AS2Producer.class);

	/**
	 * Target of every POST; it stays null until setExchange succeeds.
	 */
	private URI uri;
	private CloseableHttpClient httpClient;
	private final AS2MessageBuilder messageBuilder = new AS2MessageBuilder();
	private final AS2MDNParser mdnParser = new AS2MDNParser();

	/**
	 * A parse failure is rethrown as an EngineError without the URISyntaxException attached as its
	 * cause.
	 */
	public void setExchange(String exchange) throws EngineError {
		try {
			uri = new URI(exchange);
		}catch (URISyntaxException ex) {
			throw new EngineError(EngineErrorCode.M_AS_ExchangeURI, "Failed to parse exchange uri.");
		}
	}

	public void _start() throws EngineError{
		// Each start builds a new client with default settings; _stop closes it.
		httpClient = HttpClientBuilder.create().build();
	}

	public boolean _stop() throws EngineError{
		try {
			httpClient.close();
		} catch (IOException e) {
			throw new EngineError(EngineErrorCode.M_AS_HttpClient, "Failed to close httpclient", e);
		}
		return true;
	}

	@Override
	public String getIdentifier() {
		return "outbound.protocol";
	}

	@Override
	public void produce(MessageHandlerContext ctx) throws EngineError {
		ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE.option(ProtocolLicenseOption.class);
		if (protocolLicenseOption == null) {
			throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
		}
		if (!protocolLicenseOption.isAsEnabled()) {
			throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol AS] is disabled.");
		}

		try {
			final HttpPost httpPost = new HttpPost(uri);
			// The builder fills the POST from ctx, and try-with-resources closes the response once
			// the MDN has been parsed.
			try (CloseableHttpResponse httpResponse = httpClient.execute(messageBuilder.build(httpPost, ctx))) {
				if (MessageLogger.isDebugEnabled()) {
					MessageLogger.debug(ctx, "Engine Configure Center Response StatusLine: " + httpResponse.getStatusLine().toString());
				}
				mdnParser.parse(ctx, httpResponse);
			}finally {
				// releaseConnection runs even when building, sending or parsing fails.
				httpPost.releaseConnection();
			}
		} catch (IOException ex) {
			final EngineError error = new EngineError(EngineErrorCode.M_AS_NetworkConnection, "Failed to send message", ex);
			MessageLogger.error(ctx, "Failed to send message.", error);
			throw error;
		}
	}
}
