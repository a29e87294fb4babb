/*
 * Writes a message's content to a new file in the configured directory, but only when the license
 * enables the file-system protocol. produce() takes the file name from the headers, or builds it
 * from the message type and id, and creates the directory if needed. It adds a numeric suffix so
 * that no existing file is overwritten, and rejects names that resolve outside the directory. It
 * then either copies the bytes or re-encodes text into the configured charset.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageLogger;
import com.dalrabex.engine.core.Producer;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileSystemProducer extends Producer {
	private static final Logger LOG = LoggerFactory.getLogger(FileSystemProducer.class);

	private String directory;
	private String sender;
	/**
	 * When true the producer uses the fixed identifier inbound.producer.default and logs as
	 * default; when false it is identified by sender.
	 */
	private boolean any;

	/**
	 * Output charset name for text content; null or empty means the content is written unchanged.
	 */
	private String encoding;

	public String getDirectory() {
		return directory;
	}

	public void setDirectory(String directory) {
		this.directory = directory;
	}

	public String getSender() {
		return sender;
	}

	public void setSender(String sender) {
		this.sender = sender;
	}

	public boolean isAny() {
		return any;
	}

	public void setAny(final boolean any) {
		this.any = any;
	}

	public String getEncoding() {
		return encoding;
	}

	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}

	@Override
	protected void _start() throws EngineError {
		LOG.info("Start FileSystemProducer, {} {} {}", any ? "default" : "dynamic", sender, directory);
	}

	@Override
	protected boolean _stop() throws EngineError {
		LOG.info("Stop FileSystemProducer, {} {} {}", any ? "default" : "dynamic", sender, directory);
		return true;
	}

	@Override
	public String getIdentifier() {
		if (any) {
			return "inbound.producer.default";
		} else {
			return sender;
		}
	}

	@Override
	public void produce(final MessageHandlerContext ctx) throws EngineError {
		// The license is checked on every call, before any header is read or file touched, so a
		// missing license or a disabled FS option writes nothing.
		final ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE
				.option(ProtocolLicenseOption.class);
		if (protocolLicenseOption == null) {
			throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
		} else {
			if (!protocolLicenseOption.isFsEnabled()) {
				throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol FS] is disabled.");
			}
		}

		final boolean isText = ctx.headers().getFirst(DxpConstant.H_IsText);
		if (MessageLogger.isDebugEnabled())
			MessageLogger.debug(ctx, "isText: [" + isText + "], Output Charset: [" + encoding + "]");

		Path dst = null;
		String fileName = ctx.headers().getFirst(DxpConstant.H_FileName);
		if (MessageLogger.isDebugEnabled())
			MessageLogger.debug(ctx, "fileName: " + fileName);
		// If no FileName is provided, build one from MsgType and message id
		if (fileName == null || fileName.length() == 0) {
			final String msgType = ctx.headers().getFirst(DxpConstant.H_MsgType);
			if (msgType != null) {
				// For example, msgType ORDER and id 42 give ORDER42; with no msgType the id alone
				// is used.
				fileName = msgType + ctx.id();
			} else {
				fileName = ctx.id();
			}
			if (MessageLogger.isDebugEnabled())
				MessageLogger.debug(ctx, "fileName using MsgType: " + fileName);
		}

		// create directory.
		final Path folder = Paths.get(this.directory);
		if (!Files.exists(folder)) {
			try {
				Files.createDirectories(folder);
			} catch (final IOException e) {
				throw new EngineError(EngineErrorCode.M_IOError, "Failed to create folder " + folder.toString() + ".",
						e);
			}
		}
		// Catches a path that already exists as a regular file, which exists() accepts but which
		// cannot hold the output.
		if (!Files.isDirectory(folder))
			throw new EngineError(EngineErrorCode.M_IOError,
					"Failed to create folder " + folder.toString() + ", regular file exists.");

		// create file in this folder
		int seq = 0;
		// Tries name, name.1, name.2 and so on; if ORDER42 and ORDER42.1 exist, dst becomes
		// ORDER42.2.
		while (Files.exists(dst = folder.resolve(fileName + (seq == 0 ? "" : "." + Integer.toString(seq)))))
			seq++;

		final Path base = folder.toAbsolutePath().normalize();
		final Path target = dst.toAbsolutePath().normalize();
		// Both paths are absolute and normalized before the check, so a name like ../out lands in
		// the parent and is rejected, as is a name that resolves to the folder itself.
		if (!target.startsWith(base) || target.equals(base))
			throw new EngineError(EngineErrorCode.M_IOError,
					"File name " + fileName + " resolves outside of folder " + folder.toString() + ".");

		if (MessageLogger.isDebugEnabled())
			MessageLogger.debug(ctx, "File output destination: " + dst.toString());

		// If The file is text file, change the encoding of the content, then save
		// to file
		if (encoding != null && !encoding.isEmpty() && isText) {
			final String textEncoding = ctx.headers().getFirst(DxpConstant.H_Encoding);
			if (MessageLogger.isDebugEnabled())
				MessageLogger.debug(ctx, "Original file encoding: " + textEncoding);
			// The names are compared as case-sensitive strings, so utf-8 against UTF-8 takes the
			// transcoding path.
			if (textEncoding.equals(encoding)) {
				ctx.content().writeTo(dst);
			} else {
				// Transform file encoding
				final Charset from = Charset.forName(textEncoding);
				// Charset.forName throws an unchecked exception for an unknown name, and it is not
				// wrapped in EngineError.
				final Charset to = Charset.forName(encoding);

				// Decodes characters in the source charset and re-encodes them in the target
				// charset, 4096 chars at a time; closing the writer flushes the last chunk.
				try (InputStreamReader isr = new InputStreamReader(ctx.content().getInputStream(), from)) {
					try (OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(dst.toFile()), to)) {
						final char[] cBuf = new char[4096];
						int len;
						while ((len = isr.read(cBuf)) > 0) {
							osw.write(cBuf, 0, len);
						}
					}
				} catch (final IOException e) {
					throw new EngineError(EngineErrorCode.M_IOError, "Failed to output file.", e);
				}
			}
		} else {
			// Non-text content, or text with no output charset, is written byte for byte.
			ctx.content().writeTo(dst);
		}
	}

}
