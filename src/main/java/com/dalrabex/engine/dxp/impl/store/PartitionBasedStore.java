/*
 * Persists message-handling contexts as binary records in a queue of file-backed partitions and
 * reads them back as RecordDetail objects, oldest partition first. storeRecord encodes one record
 * into a direct buffer and writes it into the last partition, adding partition files when the last
 * one cannot take more. readRecord reads from the first partition and truncates and drops
 * partitions that are no longer readable. The reader and writer partition numbers live in a
 * memory-mapped idx.dat, and startup uses them to reopen every partition from reader to writer.
 * startup must run before any store or read, because both index buffers stay null until it maps
 * them.
 */
package com.dalrabex.engine.dxp.impl.store;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.core.EngineConstant;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.store.partition.NotReadyException;
import com.dalrabex.engine.dxp.impl.store.partition.Partition;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.engine.util.Environment;
import com.dalrabex.interaction.repository.dxp.RecordDetail;

import io.netty.util.internal.PlatformDependent;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PartitionBasedStore extends MessageRecordStore {
    private static final Logger LOG   = LoggerFactory.getLogger(PartitionBasedStore.class);
    /**
     * Receives a one-line text summary of each record that storeRecord failed to encode or write
     * to a partition, so the record is not lost without trace.
     */
    private static final Logger STORE = LoggerFactory.getLogger("HelloWorld");

    /*
     * 空分区由本类自动维护空间回收
     */
    private final Deque<Partition> partitions = new ArrayDeque<>();

    /**
     * Each buffer is also the lock for its own path, so one store and one read can encode or
     * decode at the same time, while two stores or two reads take turns.
     */
    private final ByteBuffer readBuffer  = ByteBuffer.allocateDirect(10240);
    private final ByteBuffer writeBuffer = ByteBuffer.allocateDirect(10240);

    private final ObjectMapper mapper = new ObjectMapper();

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * Used by convertException to lay out stack traces as HTML-style lines.
     */
    private static final String AT            = "&nbsp;&nbsp;&nbsp;&nbsp;at ";
    private static final String LineSeparator = "<br/>";

    /**
     * Four-byte views of idx.dat, set by startup: reader at offset 0, writer at offset 4. They are
     * only ever accessed with absolute getInt(0) and putInt(0), so buffer position never matters,
     * and each update goes straight into the mapped file.
     */
    private ByteBuffer writerIndex;
    private ByteBuffer readerIndex;

    /**
     * Headers are serialized to JSON before the lock is taken. A serialization failure only logs
     * the error and returns, so that record never reaches the STORE logger.
     */
    @Override
    protected void storeRecord(MessageHandlerContext ctx, String module) {
        List<String> receivers = ctx.headers().get(DxpConstant.H_ReceiverIds);
        String receiversStr = null;
        try {
            receiversStr = mapper.writeValueAsString(receivers);
        } catch (JsonProcessingException e) {
            LOG.error("[IMPORTANT] Failed to store context[{}]. {}, Receivers.", ctx.id(), EngineErrorCode.M_JSON_Stringify.toString(), e);
            return;
        }

        String bizKeyStr = null;
        List<BizKey> bizKeys = ctx.headers().get(DxpConstant.H_BizKey);
        try {
            bizKeyStr = mapper.writeValueAsString(bizKeys);
        } catch (JsonProcessingException e) {
            LOG.error("[IMPORTANT] Failed to store context[{}]. {}, BizKey.", ctx.id(), EngineErrorCode.M_JSON_Stringify.toString(), e);
            return;
        }

        // The shared 10240-byte direct buffer is reused for every record, so encoding and the
        // partition write must stay inside this lock. A record larger than the buffer makes put
        // throw BufferOverflowException, and like any other failure to store it goes to the
        // STORE logger.
        synchronized (writeBuffer) {
            try {
                // clear rewinds position and limit so the previous record's bytes get overwritten.
                // The later flip then limits the buffer to exactly this record's length.
                writeBuffer.clear();

                // long (8)
                writeBuffer.putLong(ctx.timestamp());

                // int_length+string (4+length)
                writeString(writeBuffer, ctx.id());

                // int_length+string (4+length)
                writeString(writeBuffer, module);

                // byte (1)
                byte direction;
                // Inbound is written as 1, Outbound as 0 and any other value as -1. readRecord
                // passes the raw byte through, so anything reading RecordDetail must use the same
                // mapping.
                switch (ctx.direction()) {
                    case Inbound:
                        direction = 1;
                        break;
                    case Outbound:
                        direction = 0;
                        break;
                    default:
                        direction = -1;
                }
                writeBuffer.put(direction);

                // byte (1)
                byte status;
                // Status codes run 0 to 5 (Processing, Processed, Rescheduled, Produced,
                // Exception, Fatal), with -1 for any other value. As with direction, readRecord
                // returns the raw byte.
                switch (ctx.status()) {
                    case Processing:
                        status = 0;
                        break;
                    case Processed:
                        status = 1;
                        break;
                    case Rescheduled:
                        status = 2;
                        break;
                    case Produced:
                        status = 3;
                        break;
                    case Exception:
                        status = 4;
                        break;
                    case Fatal:
                        status = 5;
                        break;
                    default:
                        status = -1;
                }
                writeBuffer.put(status);

                /*
                 * int (4)[byteLength]
                 * string (byteLength)
                 */
                // OriginalId
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_OriginalId));

                // CopMsgId
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_CopMsgId));

                // Sender
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_SenderId));

                // MsgType
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_MsgType));

                // FileName
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_FileName));

                // Encoding
                writeString(writeBuffer, ctx.headers().getFirst(DxpConstant.H_Encoding));

                // BackupFile
                writeString(writeBuffer, ctx.headers().getLast(DxpConstant.H_BackupFile));

                // RescheduleContextInitializer
                writeString(writeBuffer, ctx.headers().getFirst(EngineConstant.H_RescheduleContextInitializer));

                // Receivers
                writeString(writeBuffer, receiversStr);

                // bizKey
                writeString(writeBuffer, bizKeyStr);

                // long (8)
                writeBuffer.putLong(ctx.headers().getFirst(DxpConstant.H_FileModifiedTime));

                // long (8)
                writeBuffer.putLong(ctx.headers().getFirst(DxpConstant.H_FileSize));

                // msg
                EngineError error = ctx.headers().getFirst(EngineConstant.H_Exception);
                // convertException returns null when no error header is present, and writeString
                // then writes the length as -1.
                writeString(writeBuffer, convertException(error));

                // After flip, remaining() equals the encoded record length, which is what the
                // partition loop below counts down to zero.
                writeBuffer.flip();

                if (LOG.isDebugEnabled())
                    LOG.debug("StoreRecord [Before persistent]: {}", ctx.id());

                // One record may be split across partitions. Whatever the last partition cannot
                // take is written to a freshly extended one. readRecord takes the same lock, so it
                // never meets the deque or a partition halfway through a change.
                synchronized (partitions) {
                    // ensureWritable runs before each chunk, so the last partition is writable, or
                    // has been replaced, before write is called again.
                    while (writeBuffer.remaining() > 0) {
                        ensureWritable();

                        partitions.getLast().write(writeBuffer);
                    }
                }
            } catch (Exception e) {
                // This catch covers encoding overflow, IOException from creating a partition, and
                // partition write failures. The record is not retried; only the summary from
                // toString is kept.
                LOG.error("Failed to store record[{}], using STORE LOGGER.", ctx.id(), e);
                STORE.info(this.toString(ctx, module));
            }

            if (LOG.isDebugEnabled())
                LOG.debug("StoreRecord [END]: {}", ctx.id());
        }
    }

    /**
     * The length prefix counts UTF-8 bytes, not characters: "é" becomes prefix 2 followed by two
     * bytes. null is written as -1 and "" as 0, so readString can tell the two apart.
     */
    private void writeString(ByteBuffer buffer, String str) {
        if (str == null) {
            buffer.putInt(-1);
        } else {
            byte[] bytes = str.getBytes(UTF8);
            buffer.putInt(bytes.length);
            buffer.put(bytes);
        }
    }

    /**
     * Builds a human-readable fallback for the STORE logger. It carries only identifying fields,
     * not the full binary layout, so a record logged here cannot be rebuilt in full.
     */
    private String toString(MessageHandlerContext ctx, String module) {
        StringBuilder sb = new StringBuilder();
        sb.append("ID: {").append(ctx.id()).append("} ");
        sb.append("OriginalId: {").append(ctx.headers().get(DxpConstant.H_OriginalId)).append("} ");
        sb.append("CopMsgId: {").append(ctx.headers().get(DxpConstant.H_CopMsgId)).append("} ");
        sb.append("Direction: {").append(ctx.direction()).append("} ");
        sb.append("Status: {").append(ctx.status()).append("} ");
        sb.append("Module: {").append(module).append("} ");
        sb.append("Timestamp: {").append(ctx.timestamp()).append("} ");
        sb.append("FileName: {").append(ctx.headers().get(DxpConstant.H_FileName)).append("} ");
        sb.append("FileSize: {").append(ctx.headers().get(DxpConstant.H_FileSize)).append("} ");
        return sb.toString();
    }

    /**
     * Recurses after each extend to check the new tail. Creating a partition first updates
     * writerIndex, because extend names the file from that value.
     */
    private void ensureWritable() throws IOException {
        // Partitions is Empty
        if (partitions.size() == 0) {
            LOG.info("Partitions is empty. Going to extend.");
            // The reader has consumed and dropped every partition, so the new one takes the index
            // the reader waits on; idx.dat then still spans it after a restart.
            writerIndex.putInt(0, readerIndex.getInt(0));

            extend();

            LOG.info("Going to recheck after extend.");
            ensureWritable();
        } else {
            if (partitions.getLast().writable())
                return;

            // Last partition is not writable.
            LOG.info("Last partition is not writable. Going to extend.");
            // The writer index goes up by one for each partition added behind a full tail, so
            // partition file numbers are consecutive.
            writerIndex.putInt(0, writerIndex.getInt(0) + 1);

            extend();

            LOG.info("Going to recheck after extend.");
            ensureWritable();
        }
    }

    private void extend() throws IOException {
        // Files are grouped 100 per directory. Index 5 maps to 000000/005.idx and index 1234 to
        // 000012/1234.idx, because %03d only sets a minimum width. startup rebuilds paths with the
        // same formats, so the two must stay identical.
        Path subDir = Environment.ENGINE_RECORD_STORE_PATH.resolve(String.format("%06d", writerIndex.getInt(0)/100));

        if (Files.exists(subDir)) {
            if (!Files.isDirectory(subDir))
                throw new IOException("Path[" + subDir + "] is not directory.");
        } else {
            Files.createDirectories(subDir);
        }
        // Only after the directory is confirmed is the partition opened and appended to the tail,
        // where it becomes the write target.
        if (Files.exists(subDir)) {
            if (Files.isDirectory(subDir)) {
                Partition partition = new Partition(
                        subDir.resolve(String.format("%03d.idx", writerIndex.getInt(0))),
                        Environment.ENGINE_RECORD_STORE_SIZE
                );

                partitions.addLast(partition);
            } else {
                throw new IOException("Path[" + subDir + "] is not directory.");
            }
        } else {
            throw new IOException("Path[" + subDir + "] doesn't exist.");
        }
    }

    /**
     * Returns null both when nothing is ready to read and on any other failure. The readBuffer
     * lock is taken before the partitions lock, the same order storeRecord uses with writeBuffer,
     * so a reader and a writer never wait on each other in a cycle.
     */
    @Override
    protected Object readRecord() {
        try {
            RecordDetail recordDetail = new RecordDetail();

            synchronized (readBuffer) {
                readBuffer.clear();

                synchronized (partitions) {
                    // When read on the head returns false, ensureReadable runs again and may drop
                    // the head. The loop ends when a read succeeds or when ensureReadable throws
                    // NotReadyException once no partition is left.
                    do {
                        ensureReadable();
                    } while (!partitions.getFirst().read(readBuffer));
                }
                // Fields are decoded in the exact order storeRecord wrote them, so any layout
                // change has to be made in both methods together.
                readBuffer.flip();

                /*
                 * long (8)[timestamp]
                 * int (4)[byteLength]+string (byteLength)[id]
                 * int (4)[byteLength]+string (byteLength)[module]
                 * byte (1)[direction]
                 * byte (1)[status]
                 * int (4)[byteLength]+string (byteLength)[originalId]
                 * int (4)[byteLength]+string (byteLength)[copMsgId]
                 * int (4)[byteLength]+string (byteLength)[sender]
                 * int (4)[byteLength]+string (byteLength)[msgtype]
                 * int (4)[byteLength]+string (byteLength)[fileName]
                 * int (4)[byteLength]+string (byteLength)[encoding]
                 * int (4)[byteLength]+string (byteLength)[backupFile]
                 * int (4)[byteLength]+string (byteLength)[rescheduleContextInitializer]
                 * int (4)[byteLength]+string (byteLength)[Receivers]
                 * int (4)[byteLength]+string (byteLength)[BizKey]
                 * long (8)[fileModifiedTime]
                 * long (8)[fileSize]
                 * int (4)[byteLength]+string (byteLength)[msg]
                 */
                recordDetail.setTimestamp(readBuffer.getLong());
                recordDetail.setId(readString(readBuffer));
                recordDetail.setModule(readString(readBuffer));
                recordDetail.setDirection(readBuffer.get());
                recordDetail.setStatus(readBuffer.get());
                recordDetail.setOriginalId(readString(readBuffer));
                recordDetail.setCopMsgId(readString(readBuffer));
                recordDetail.setSender(readString(readBuffer));
                recordDetail.setMsgtype(readString(readBuffer));
                recordDetail.setFileName(readString(readBuffer));
                recordDetail.setEncoding(readString(readBuffer));
                recordDetail.setBackupFile(readString(readBuffer));
                recordDetail.setRescheduleContextInitializer(readString(readBuffer));
                recordDetail.setReceivers(readString(readBuffer));
                recordDetail.setBizkey(readString(readBuffer));
                recordDetail.setFileModifiedTime(readBuffer.getLong());
                recordDetail.setFileSize(readBuffer.getLong());
                recordDetail.setMsg(readString(readBuffer));
            }

            return recordDetail;
        } catch (NotReadyException ex) {
            if (LOG.isDebugEnabled())
                LOG.debug("NotReady.");
        } catch (Exception ex) {
            LOG.error("Failed to read record.", ex);
        }
        return null;
    }

    /**
     * Mirrors writeString: any negative prefix gives null, 0 gives "", and a positive prefix reads
     * that many bytes as UTF-8.
     */
    private String readString(ByteBuffer buf) {
        int strLen = buf.getInt();

        if (strLen < 0) {
            return null;
        } else if (strLen == 0) {
            return "";
        } else {
            byte[] bytes = new byte[strLen];
            buf.get(bytes);

            return new String(bytes, UTF8);
        }
    }

    /**
     * A head partition that is not readable is removed, released and truncated, and readerIndex is
     * raised by one so it keeps naming the new head. If the deque empties, the NotReadyException
     * is caught in readRecord, and the next store restarts the writer at the reader's number.
     */
    private void ensureReadable() {
        // Partitions is not Empty
        while (partitions.size() > 0) {
            if (partitions.getFirst().readable()) {
                if (LOG.isDebugEnabled())
                    LOG.debug("Partition is readable, ");
                return;
            }

            // 回收分区
            partitions.removeFirst().release().truncate();

            readerIndex.putInt(0, readerIndex.getInt(0) + 1);
        }

        throw new NotReadyException();
    }

    @Override
    protected void startup() throws EngineError {
        // idx.dat holds exactly two ints: the reader index followed by the writer index.
        Path indexFile = Environment.ENGINE_RECORD_STORE_PATH.resolve("idx.dat");

        // 存在idx.dat文件
        if (Files.exists(indexFile)) {
            try (FileChannel channel = FileChannel.open(indexFile, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                long fileSize = Files.size(indexFile);
                // Any size other than 8 is treated as corruption and stops startup, rather than
                // mapping a partial index.
                if (fileSize != 8) {
                    throw new IOException("Corrupted idx.dat, file size: (" + fileSize + "), expected size: (8)");
                }
                // The mappings stay valid after the try-with-resources closes the channel, since a
                // mapped buffer does not depend on its channel staying open.
                readerIndex = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 4L);
                writerIndex = channel.map(FileChannel.MapMode.READ_WRITE, 4L, 4L);
            } catch (IOException e) {
                LOG.error("Failed to map PartitionBasedStore index file(map existed idx.dat).", e);
                throw new EngineError(EngineErrorCode.E_ServerStart, "Failed to map PartitionBasedStore index file(map existed idx.dat)", e);
            }
        } else {
            // 首次创建idx.dat文件
            try (FileChannel channel = FileChannel.open(indexFile, StandardOpenOption.CREATE_NEW, StandardOpenOption.READ, StandardOpenOption.WRITE)) {
                readerIndex = channel.map(FileChannel.MapMode.READ_WRITE, 0L, 4L);
                writerIndex = channel.map(FileChannel.MapMode.READ_WRITE, 4L, 4L);
                // A new store starts with reader and writer both at partition 0.
                readerIndex.putInt(0, 0);
                writerIndex.putInt(0, 0);
            } catch (IOException e) {
                LOG.error("Failed to map PartitionBasedStore index file(create new idx.dat).", e);
                throw new EngineError(EngineErrorCode.E_ServerStart, "Failed to map PartitionBasedStore index file(create new idx.dat)", e);
            }
        }

        int _readerIndex = readerIndex.getInt(0);
        int _writerIndex = writerIndex.getInt(0);
        LOG.info("Startup PartitionBasedStore, readerIndex({}), writerIndex({})", _readerIndex, _writerIndex);

        // Reopens every partition from reader to writer, inclusive, in order, so the deque head is
        // the oldest unread partition. For example, reader 3 and writer 5 reopen 003.idx, 004.idx
        // and 005.idx.
        for (; _readerIndex <= _writerIndex; ++_readerIndex) {
            Path subDir = Environment.ENGINE_RECORD_STORE_PATH.resolve(String.format("%06d", _readerIndex / 100));

            if (!Files.exists(subDir)) {
                try {
                    Files.createDirectories(subDir);
                } catch (IOException e) {
                    LOG.error("Failed to map PartitionBasedStore, failed to create subDir[{}]", subDir, e);
                    throw new EngineError(EngineErrorCode.E_ServerStart, "Failed to map PartitionBasedStore partition[" + subDir + "].", e);
                }
            }

            Path mappedFile = subDir.resolve(String.format("%03d.idx", _readerIndex));
            if (!Files.exists(mappedFile)) {
                // Only the writer's own file may be missing. Every partition before it must exist,
                // or startup fails instead of silently skipping records.
                if (_readerIndex < _writerIndex) {
                    LOG.error("Failed to map PartitionBasedStore partition[{}], file not found.", mappedFile);
                    throw new EngineError(EngineErrorCode.E_ServerStart, "Failed to map PartitionBasedStore partition[" + mappedFile + "], file not found.");
                }
            }

            Partition partition = null;
            try {
                // 不存在文件也没关系，因为这个时候_readerIndex=_writerIndex
                partition = new Partition(mappedFile, Environment.ENGINE_RECORD_STORE_SIZE);
            } catch (IOException e) {
                LOG.error("Failed to map PartitionBasedStore partition[{}], IOException.", mappedFile, e);
                throw new EngineError(EngineErrorCode.E_ServerStart, "Failed to map PartitionBasedStore partition[" + mappedFile + "], IOException.", e);
            }

            partitions.addLast(partition);
        }
    }

    @Override
    public void shutdown() {
        // Releases both index mappings and every partition. The store cannot be used for storing
        // or reading afterwards.
        PlatformDependent.freeDirectBuffer(readerIndex);
        PlatformDependent.freeDirectBuffer(writerIndex);
        partitions.forEach(partition -> partition.release());
        super.shutdown();
    }

    /**
     * Produces the error code, then the error text, then one "at" line per stack frame, each
     * followed by "<br/>". Only the direct cause is added after "Caused by:"; deeper causes are
     * left out.
     */
    private String convertException(EngineError error) {
        if (error == null)
            return null;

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
