/*
 * Records message-handling results by logging each one, as URL-encoded JSON, through the logger
 * named by Logging.LoggerStore, and reads them back from ENGINE_RECORD_STORE_FILE under the
 * record-store directory. readRecord expects each line there to be a 25-character prefix followed
 * by the encoded record. It marks a line consumed by writing 'R' at index 1 and skips lines
 * already marked. The single storeFile handle is opened by startup and reopened once the file has
 * been read to its end past ENGINE_RECORD_STORE_SIZE; storeRecord only logs and never touches the
 * handle.
 */
package com.dalrabex.engine.dxp.impl.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.logging.Logging;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.RecordDetail;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Path;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LogBasedStore extends MessageRecordStore {

    private static final Logger LOG = LoggerFactory.getLogger(LogBasedStore.class);
    private static final Logger STORE = LoggerFactory.getLogger(Logging.LoggerStore);
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Read handle on the configured file; null until opened, and again after it is closed at the
     * size limit.
     */
    private RandomAccessFile storeFile;

    /**
     * Opens the configured file in rws mode, creating it when missing, with the pointer at 0, so
     * lines marked earlier are met again and skipped. The FileNotFoundException is not attached to
     * the EngineError, so only the log line here shows the underlying reason.
     */
    protected void scrolling() throws EngineError {
        try {
            Path storeFilePath = Environment.ENGINE_RECORD_STORE_PATH.resolve(Environment.ENGINE_RECORD_STORE_FILE);
            if (LOG.isDebugEnabled()) {
                LOG.debug("Scrolling store file. [{}]", storeFilePath.toString());
            }
            storeFile = new RandomAccessFile(storeFilePath.toFile(), "rws");
            if (LOG.isDebugEnabled()) {
                LOG.debug("Scrolled store file. [{}]", storeFilePath.toString());
            }
        } catch (FileNotFoundException e) {
            LOG.error("Failed to scrolling store file.", e);
            throw new EngineError(EngineErrorCode.M_IOError, "Cannot locate StoreFile");
        }
    }

    @Override
    protected void storeRecord(MessageHandlerContext ctx, String module) {
        if (LOG.isDebugEnabled()) {
            LOG.debug("StoreRecord [START]: {}", ctx.id());
        }
        RecordDetail recordDetail = new RecordDetail();
        try {
            recordDetail.setTimestamp(ctx.timestamp());
            recordDetail.setId(ctx.id());
            recordDetail.setModule(module);
            switch (ctx.direction()) {
                case Inbound:
                    recordDetail.setDirection(1);
                    break;
                case Outbound:
                    recordDetail.setDirection(0);
                    break;
                default:
                    recordDetail.setDirection(-1);
                    break;
            }
            switch (ctx.status()) {
                case Processing:
                    recordDetail.setStatus(0);
                    break;
                case Processed:
                    recordDetail.setStatus(1);
                    break;
                case Rescheduled:
                    recordDetail.setStatus(2);
                    break;
                case Produced:
                    recordDetail.setStatus(3);
                    break;
                case Exception:
                    recordDetail.setStatus(4);
                    break;
                case Fatal:
                    recordDetail.setStatus(5);
                    break;
                default:
                    recordDetail.setStatus(-1);
                    break;
            }

            recordDetail.setOriginalId(ctx.headers().getFirst(DxpConstant.H_OriginalId));
            recordDetail.setCopMsgId(ctx.headers().getFirst(DxpConstant.H_CopMsgId));
            recordDetail.setSender(ctx.headers().getFirst(DxpConstant.H_SenderId));
            List<String> receivers = ctx.headers().get(DxpConstant.H_ReceiverIds);
            try {
                recordDetail.setReceivers(mapper.writeValueAsString(receivers));
            } catch (JsonProcessingException e) {
                throw new EngineError(EngineErrorCode.M_JSON_Stringify, "Receivers", e);
            }
            recordDetail.setMsgtype(ctx.headers().getFirst(DxpConstant.H_MsgType));
            List<BizKey> bizKeys = ctx.headers().get(DxpConstant.H_BizKey);
            try {
                recordDetail.setBizkey(mapper.writeValueAsString(bizKeys));
            } catch (JsonProcessingException e) {
                throw new EngineError(EngineErrorCode.M_JSON_Stringify, "BizKeys", e);
            }
            recordDetail.setFileName(ctx.headers().getFirst(DxpConstant.H_FileName));
            recordDetail.setEncoding(ctx.headers().getFirst(DxpConstant.H_Encoding));
            recordDetail.setFileModifiedTime(ctx.headers().getFirst(DxpConstant.H_FileModifiedTime));
            recordDetail.setFileSize(ctx.headers().getFirst(DxpConstant.H_FileSize));
            // Unlike the other single-valued headers, the backup file takes the header's last
            // value.
            recordDetail.setBackupFile(ctx.headers().getLast(DxpConstant.H_BackupFile));
            recordDetail.setRescheduleContextInitializer(ctx.headers().getFirst(EngineConstant.H_RescheduleContextInitializer));
            EngineError error = ctx.headers().getFirst(EngineConstant.H_Exception);
            recordDetail.setMsg(convertException(error));
            if (LOG.isDebugEnabled()) {
                LOG.debug("StoreRecord [Before persistent]: {}", ctx.id());
            }
            try {
                // URL encoding leaves no spaces, line breaks or non-ASCII characters, so each
                // record stays on one line and readRecord's length arithmetic matches bytes.
                STORE.info(URLEncoder.encode(mapper.writeValueAsString(recordDetail), "UTF-8"));
            } catch (JsonProcessingException e) {
                throw new EngineError(EngineErrorCode.M_JSON_Stringify, "Record", e);
            }
            if (LOG.isDebugEnabled()) {
                LOG.debug("StoreRecord [END]: {}", ctx.id());
            }
        } catch (EngineError ex) {
            LOG.error("[IMPORTANT] Failed to store context[{}]. {}", ctx.id(), ex.code().toString(), ex);
        } catch (Exception ex) {
            LOG.error("[IMPORTANT] Failed to store context[{}].", ctx.id(), ex);
        }
    }

    @Override
    protected Object readRecord() {
        while (true) {
            try {
                if (storeFile == null) {
                    scrolling();
                }
            } catch (EngineError engineError) {
                LOG.error("[{}] Failed to scroll file.", engineError.code().toString(), engineError);
                return null;
            }

            if (storeFile == null) {
                LOG.error("Failed to scroll file[StoreFile is null].");
                return null;
            }

            try {
                // start lets an incomplete last line be rewound and read again.
                long start = storeFile.getFilePointer();
                String line = storeFile.readLine();
                if (line == null) {
                    // A file read to its end past the size limit is closed, and the next call opens
                    // the configured file again: the logger has rolled it, or rolls it before its
                    // next line.
                    if (storeFile.getFilePointer() >= Environment.ENGINE_RECORD_STORE_SIZE) {
                        storeFile.close();
                        storeFile = null;
                    }
                    return null;
                }
                // For "abc" at offset 0, a consumed '\n' moves the pointer to 4, and 4 - 0 differs
                // from the length 3. Without the terminator the pointer stops at 3, equal to the
                // length.
                long position = storeFile.getFilePointer();
                // A last line without its terminator is still being appended by the logger: it is
                // read again, whole, by a later call.
                if (position - start == line.length()) {
                    storeFile.seek(start);
                    return null;
                }
                // readLine consumed the terminator, so position minus the length is start + 1, the
                // byte just after the prefix's first character.
                storeFile.seek(position - line.length());
                storeFile.write('R');
                storeFile.seek(position);
                // line holds the pre-mark content, so an 'R' at index 1 means this line was
                // consumed before.
                if ('R' == line.charAt(1)) {
                    continue;
                }
                // The record starts after the 25-character prefix. Marking happens before parsing,
                // so a line that fails to parse is still marked, and the IOException ends this
                // call with null.
                RecordDetail recordDetail = mapper.readValue(URLDecoder.decode(line.substring(25), "UTF-8"), RecordDetail.class);
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Read 1 record detail, [{}].", line.substring(25));
                }
                return recordDetail;
            } catch (IOException ex) {
                LOG.error("Failed to read content from StoreFile.", ex);
                return null;
            }
        }
    }

    @Override
    protected void startup() throws EngineError {
        LOG.info("Startup LogBasedStore.");
        LOG.info("scrolling LogBasedStore storeFile.");
        LOG.info("Environment.ENGINE_RECORD_STORE_PATH: {}", Environment.ENGINE_RECORD_STORE_PATH);
        LOG.info("Environment.ENGINE_RECORD_STORE_FILE: {}", Environment.ENGINE_RECORD_STORE_FILE);
        // Opening here makes a missing or unopenable store file fail startup with an EngineError
        // instead of only surfacing later in readRecord.
        scrolling();
    }

    /**
     * Indents each stack frame with four non-breaking spaces and separates entries with HTML
     * breaks, for display as HTML.
     */
    private static final String AT = "&nbsp;&nbsp;&nbsp;&nbsp;at ";
    private static final String LineSeparator = "<br/>";

    /**
     * Formats the code, the message and stack traces as HTML with <br/> and &nbsp;. Only the
     * direct cause is included, and null is returned for a null error.
     */
    private String convertException(EngineError error) throws EngineError {
        if (error == null) {
            return null;
        }
        StringBuilder errorSB = new StringBuilder();
        errorSB.append(error.code().toString()).append(LineSeparator);
        errorSB.append(error.toString()).append(LineSeparator);
        StackTraceElement[] traces = error.getStackTrace();
        for (StackTraceElement trace : traces) {
            errorSB.append(AT).append(trace.toString()).append(LineSeparator);
        }
        Throwable cause = error.getCause();
        if (cause != null) {
            errorSB.append("Caused by: ").append(cause).append(LineSeparator);
            StackTraceElement[] causeTraces = cause.getStackTrace();
            for (StackTraceElement trace : causeTraces) {
                errorSB.append(AT).append(trace.toString()).append(LineSeparator);
            }
        }
        return errorSB.toString();
    }
}
