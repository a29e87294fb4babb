/*
 * Decodes a byte stream into a MessageHandlerContext in place. Header lines of the form name :
 * class : URL-encoded JSON come first, each ending in CR LF, and an empty line switches to copying
 * every remaining byte into the context content. The state, the partial line and the CR flag live
 * in fields, so put can be called with successive buffers that split a line or the body anywhere.
 */
package com.dalrabex.engine.dxp.impl.util;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.List;

public class MessageHandlerContextReader {    
	/** Carriage return. */
    private static final char cr = '\r';
    /** Linefeed. */
    private static final char lf = '\n';
	
	/** 当前读的状态 */
    private enum State {
    	/** Reading headers. */
        READ_HEADER,
        /** Reading variable bytes. */
        READ_BODY,
    }
    private State currentState = State.READ_HEADER;
    /** 读Header行的Buffer */
    private StringBuffer stringBuffer = new StringBuffer();
    /** 读取目标Context */
	private MessageHandlerContext ctx;
	/** 是否读到了\r */
	private boolean matchedCR;
    /** json反序列化  */
	private final ObjectMapper mapper;
	/** Header value types the engine writes; a header line naming any other class is refused. */
	private static final List<String> HEADER_TYPES = Arrays.asList(String.class.getName(), Long.class.getName(),
			Boolean.class.getName(), BizKey.class.getName(), DxpParty.class.getName());
    
    
    /** 读到的结果 */
    public MessageHandlerContext getContext() {
        return ctx;
    }
    
    public MessageHandlerContextReader(MessageHandlerContext ctx) {
    	this.ctx = ctx;
    	this.matchedCR = false;
    	this.mapper = new ObjectMapper();
    }
    
	public void put(ByteBuffer _buffer)
			throws EngineError {
		
		// Loops until the buffer is drained: when putHeader returns on the blank line with bytes
		// left, those bytes go to putBody in the same call.
		while(_buffer.remaining() > 0) {
			
			switch (currentState) {
			case READ_HEADER:
				currentState = putHeader(_buffer);
				break;
			case READ_BODY:
				currentState = putBody(_buffer);
				break;
			default:
				throw new EngineError(EngineErrorCode.M_IOError, "");
			}
		}
	}

	private State putHeader(ByteBuffer _buffer) throws EngineError {

		while (_buffer.remaining() > 0) {
			// Each byte becomes one char, so only single-byte characters pass through unchanged;
			// other text in a value has to arrive URL-encoded.
			char value = (char) _buffer.get();
			if (value == cr) {
				matchedCR = true;
			}
			/* Second \r\n in a row means that headers have finished. */
			else if (value == lf) {
				if (!matchedCR) {
					throw new EngineError(EngineErrorCode.M_IOError, "Matched LF without CR.");
				}
				// An empty line buffer at LF means two CR LF pairs in a row, or a leading one, so
				// the headers end here.
				if (stringBuffer.length() == 0) {
					return State.READ_BODY;
				}
				
				String header = stringBuffer.toString();
				// Example: "Retry : java.lang.Long : 3" gives name Retry, class java.lang.Long and
				// JSON 3; a line with more or fewer " : " separators is refused.
				String[] headerElements = header.split(" : ");
				if(headerElements.length != 3) {
					throw new EngineError(EngineErrorCode.M_IOError, "Header format is wrong. [" + header + "]");
				}
				if (!HEADER_TYPES.contains(headerElements[1])) {
					throw new EngineError(EngineErrorCode.M_IOError, "Header type is not allowed. [" + header + "]");
				}
				try {
					Class<?> clazz = Thread.currentThread().getContextClassLoader().loadClass(headerElements[1]);
					// The value is URL-decoded as UTF-8 and then read by Jackson as the named
					// class; any failure becomes an M_IOError carrying the raw line.
					ctx.headers().put(headerElements[0], mapper.readValue(URLDecoder.decode(headerElements[2], "UTF-8"), clazz));
				}catch(Exception ex) {
					throw new EngineError(EngineErrorCode.M_IOError, "Header object parse exception. [" + header + "]", ex);
				}
				stringBuffer.setLength(0);
				matchedCR = false;
			} else {
				stringBuffer.append(value);
				matchedCR = false;
			}
			}
		return State.READ_HEADER;
	}
    
    private State putBody(ByteBuffer _buffer) throws EngineError {
    	
    	byte [] bBuf = new byte[4096];
    	int len =0;
    	while((len = _buffer.remaining()) > 0) {
    		len = Math.min(len, bBuf.length);
    		_buffer.get(bBuf, 0, len);
    		if (len > 0) {
    			ctx.content().write(bBuf, 0, len);
        	}
    	}
    	return State.READ_BODY;
    }
}
