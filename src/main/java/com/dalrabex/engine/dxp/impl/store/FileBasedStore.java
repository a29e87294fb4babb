/*
 * Keeps message-handling records as one URL-encoded JSON line each, appended to numbered files
 * %05d.idx under the record-store directory, and hands them back one at a time to a reader that
 * marks each line consumed in place. storeRecord builds a RecordDetail from the context and its
 * headers and appends it under a lock on writerIdx, moving to a later file once the write pointer
 * reaches ENGINE_RECORD_STORE_SIZE. readRecord walks the same numbered files in order up to the
 * writer's index and returns null whenever nothing unread is available. startup has to open the
 * writer before the reader, because the reader's stopping point is writerIdx.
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
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.RecordDetail;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class FileBasedStore extends MessageRecordStore {

    private static final Logger LOG = LoggerFactory.getLogger(FileBasedStore.class);
    /**
     * Fallback sink: it receives the encoded record only when appending it to the current file
     * fails.
     */
    private static final Logger STORE = LoggerFactory.getLogger("record.store");
    private final ObjectMapper mapper = new ObjectMapper();
    /**
     * Index of the file being written. It starts at -1 so the first scroll opens 00000.idx. The
     * object is also the lock that serializes stores, and readRecord compares readerIdx against it
     * to know whether the writer has moved on.
     */
    private final AtomicInteger writerIdx = new AtomicInteger(-1);
    /**
     * Index of the file being read, also starting at -1; scrollingReader may step it back by one
     * when the next file does not exist yet.
     */
    private final AtomicInteger readerIdx = new AtomicInteger(-1);

    private RandomAccessFile writer;
    private RandomAccessFile reader;

    /**
     * Moves writerIdx forward to the first file that is missing, or that is writable and no larger
     * than ENGINE_RECORD_STORE_SIZE, and opens it for appending. Full, unwritable or unsizable
     * files are passed over for good, since the index only grows. A file whose size exactly equals
     * the limit is still chosen, but storeRecord's pointer check sends the next write straight on
     * to the following index.
     */
    private void scrollingWriter() throws EngineError {
        // Close current writer.
        if (writer != null) {
            try {
                writer.close();
            } catch (IOException e) {
                LOG.error("Failed to close original writer. Try to scroll it anyway. id[{}]", writerIdx.get(), e);
            }
        }

        Path file = null;
        while (true) {
            // Find next writer.
            file = Environment.ENGINE_RECORD_STORE_PATH.resolve(String.format("%05d.idx", writerIdx.incrementAndGet()));
            LOG.info("Checking file[{}] for writing.", file);
            if (Files.exists(file)) {
                LOG.info("1. File[{}] exists.", file);
                if (Files.isWritable(file)) {
                    LOG.info("2. File[{}] is writable.", file);
                    try {
                        if (Files.size(file) > Environment.ENGINE_RECORD_STORE_SIZE) {
                            LOG.info("File[{}] is full, try next one.", file);
                        } else {
                            LOG.info("File[{}] is not full yet, use it.", file);
                            break;
                        }
                    } catch (IOException e) {
                        LOG.error("Failed to get size of File[{}], try next one.", file, e);
                    }
                } else {
                    LOG.info("File[{}] is not writable, try next one.", file);
                }
            } else {
                LOG.info("File[{}] doesn't exist, create new.", file);
                break;
            }
        }

        // Open new writer.
        if (file != null) {
            try {
                // Mode rws creates a missing file and pushes every update, content and metadata,
                // to the device before returning; seeking to the length makes writes append after
                // what the file already holds.
                writer = new RandomAccessFile(file.toFile(), "rws");
                writer.seek(writer.length());
            } catch (IOException e) {
                LOG.error("Failed to open file[{}] for writing.", file, e);
                throw new EngineError(EngineErrorCode.M_IOError, "Failed to open RandomAccessFile[" + file + "].", e);
            }
        } else {
            throw new EngineError(EngineErrorCode.M_IOError,
                    "Failed to scroll writer under directory[" + Environment.ENGINE_RECORD_STORE_PATH + "].");
        }
    }

    /**
     * Advances readerIdx past missing or unreadable files and opens the first readable one; at the
     * writer's file, not created yet, it leaves the reader null. The file is opened read-write
     * because readRecord marks consumed lines in place.
     */
    protected void scrollingReader() throws EngineError {
        // Close current reader.
        if (reader != null) {
            try {
                reader.close();
            } catch (IOException e) {
                LOG.error("Failed to close original reader. Try to scroll it anyway. id[{}]", readerIdx.get(), e);
            }
        }

        Path file = null;
        while (true) {
            // Find next reader.
            file = Environment.ENGINE_RECORD_STORE_PATH.resolve(String.format("%05d.idx", readerIdx.incrementAndGet()));
            LOG.info("Checking file[{}] for reading.", file);
            if (Files.exists(file)) {
                LOG.info("1. File[{}] exists.", file);
                if (Files.isReadable(file)) {
                    LOG.info("2. File[{}] is readable.", file);
                    break;
                } else {
                    LOG.info("File[{}] is not readable, try next one.", file);
                }
            } else if (readerIdx.get() >= writerIdx.get()) {
                // The writer has counted this file but not created it yet: the next read looks
                // for it again.
                readerIdx.decrementAndGet();
                reader = null;
                return;
            } else {
                LOG.info("File[{}] doesn't exist, try next one.", file);
            }
        }

        // Open new reader.
        if (file != null) {
            try {
                // A newly opened reader starts at offset 0, so every line of the file is read
                // again; readRecord skips the ones already marked.
                reader = new RandomAccessFile(file.toFile(), "rws");
            } catch (IOException e) {
                LOG.error("Failed to open file[{}] for writing.", file, e);
                throw new EngineError(EngineErrorCode.M_IOError, "Failed to open RandomAccessFile[" + file + "].", e);
            }
        } else {
            throw new EngineError(EngineErrorCode.M_IOError,
                    "Failed to scroll writer under directory[" + Environment.ENGINE_RECORD_STORE_PATH + "].");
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
            // Direction is stored as 1 inbound, 0 outbound and -1 for anything else; status below
            // becomes 0 to 5 in the order listed, -1 otherwise.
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
                // List-valued headers are kept as JSON text; an absent list serializes as the JSON
                // literal null.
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
            // The backup file takes the last value of its header, while the other single-valued
            // fields take the first.
            recordDetail.setBackupFile(ctx.headers().getLast(DxpConstant.H_BackupFile));
            recordDetail.setRescheduleContextInitializer(ctx.headers().getFirst(EngineConstant.H_RescheduleContextInitializer));
            EngineError error = ctx.headers().getFirst(EngineConstant.H_Exception);
            recordDetail.setMsg(convertException(error));

            if (LOG.isDebugEnabled()) {
                LOG.debug("StoreRecord [Before persistent]: {}", ctx.id());
            }
            // Store.
            String recordStr;
            try {
                // URL encoding turns spaces into + and line breaks, reserved and non-ASCII
                // characters into %XX escapes, so the record becomes one ASCII line with no
                // newline. readRecord relies on this: it treats line length as a byte count.
                recordStr = URLEncoder.encode(mapper.writeValueAsString(recordDetail), "UTF-8");
            } catch (JsonProcessingException e) {
                throw new EngineError(EngineErrorCode.M_JSON_Stringify, "Record", e);
            }

            // Stores run on many threads; one at a time scrolls the writer and writes its line.
            synchronized (writerIdx) {
                try {
                    // The check uses the pointer before the write, so a file can exceed
                    // ENGINE_RECORD_STORE_SIZE by up to one line.
                    if (writer == null || writer.getFilePointer() >= Environment.ENGINE_RECORD_STORE_SIZE) {
                        scrollingWriter();
                    }
                    // One line per record: readRecord skips a 25-character prefix, here the record's
                    // time as [yyyy-MM-dd HH:mm:ss.SSS], and marks the line read at its index 1.
                    writer.writeBytes(String.format("[%tF %<tT.%<tL]", ctx.timestamp()) + recordStr + "\n");
                } catch (IOException e) {
                    // If the file pointer cannot be read or the line cannot be written, the encoded
                    // record goes to the "record.store" logger so it is not lost entirely.
                    STORE.info(recordStr);
                    LOG.error("Failed to storeRecord[{}]", ctx.id(), e);
                }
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
            // && binds tighter than ||, so a null reader always scrolls, while an open one scrolls
            // only when it is past the limit and behind the writer.
            try {
                // A full file is left only once the writer has moved past it; before that the next
                // file may not exist yet.
                if (reader == null || reader.getFilePointer() >= Environment.ENGINE_RECORD_STORE_SIZE
                        && readerIdx.get() < writerIdx.get()) {
                    scrollingReader();
                }
            } catch (IOException e) {
                LOG.error("Failed to get FilePointer of StoreFile.", e);
                return null;
            } catch (EngineError engineError) {
                LOG.error("[{}] Failed to scroll file.", engineError.code().toString(), engineError);
                return null;
            }

            if (reader == null) {
                LOG.error("Failed to scroll file[StoreFile is null].");
                return null;
            }

            try {
                String line = reader.readLine();
                // At the end of the current file the pointer stays put, so the next call resumes
                // here and sees any lines appended meanwhile.
                if (line == null) {
                    return null;
                }
                if (line.startsWith("R")) {
                    continue;
                }
                // readLine also consumed the '\n', so position minus the line length is the line's
                // second byte. A 40-character line starting at 100 leaves the pointer at 141, and
                // 141 - 40 = 101. The 'R' overwrites the first character after '[', and with rws
                // the mark is on disk before the record is returned.
                long position = reader.getFilePointer();
                reader.seek(position - line.length());
                reader.write('R');
                reader.seek(position);
                // line holds the content read before the mark, so an 'R' at index 1 means an
                // earlier read had already consumed this line.
                if ('R' == line.charAt(1)) {
                    continue;
                }
                // The prefix is 1 + 10 + 1 + 8 + 1 + 3 + 1 = 25 characters ('[', date, space,
                // time, '.', millis, ']'). The line is marked before parsing, so a line whose JSON
                // cannot be read still counts as consumed. Jackson's parse error is an IOException
                // and ends the call with null.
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
        LOG.info("scrolling LogBasedStore reader.");
        LOG.info("Environment.ENGINE_RECORD_STORE_PATH: {}", Environment.ENGINE_RECORD_STORE_PATH);
        LOG.info("Environment.ENGINE_RECORD_STORE_FILE: {}", Environment.ENGINE_RECORD_STORE_FILE);
        // Opening the writer first makes writerIdx name a file that exists. scrollingReader then
        // walks up from 00000.idx and stops at the first readable file.
        scrollingWriter();
        scrollingReader();
    }

    /**
     * Four non-breaking spaces indent each stack frame when msg is rendered as HTML, and
     * LineSeparator is an HTML break rather than a newline.
     */
    private static final String AT = "&nbsp;&nbsp;&nbsp;&nbsp;at ";
    private static final String LineSeparator = "<br/>";

    /**
     * Renders the error code, the message and both stack traces as HTML, using <br/> breaks and
     * &nbsp; indentation. Only the direct cause is included; deeper causes are omitted. Returns
     * null when there is no error.
     */
    private String convertException(EngineError error) throws EngineError {
        if (error == null) {
            return null;
        }
        StringBuilder errorSB = new StringBuilder();
        errorSB.append(error.code().toString()).append(LineSeparator);
        // toString gives the error's class name followed by its message.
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
