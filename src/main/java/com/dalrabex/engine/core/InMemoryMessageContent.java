/*
 * Holds a message body in one Netty ByteBuf, whose reader and writer indices act as the cursors
 * for every method. readFrom and write append at the writer index, while read and writeTo consume
 * from the reader index. A second writeTo therefore writes nothing unless mark and reset wrap the
 * first. The output stream is made once and reused; each input stream is new but shares the
 * buffer's reader index. release drops one reference, and only while the count is above zero.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufAllocator;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

/**
 * Class MessageContent Implementation
 *
 */
class InMemoryMessageContent implements MessageContent {
    /**
     * Comes from Netty's default allocator or, in copy(), from an existing buffer; release() frees
     * it.
     */
    private final ByteBuf byteBuf;
    /**
     * Created by the first getOutputStream call, then reused.
     */
    private OutputStream mos;

    protected InMemoryMessageContent() {
        byteBuf = ByteBufAllocator.DEFAULT.buffer();
    }

    protected InMemoryMessageContent(ByteBuf byteBuf) {
        this.byteBuf = byteBuf;
    }

    @Override
    public MessageContent copy() {
        // ByteBuf.copy duplicates only the readable bytes into a new buffer, so later writes to
        // either content don't reach the other.
        return new InMemoryMessageContent(byteBuf.copy());
    }

    @Override
    public void clear() {
        // Clear sets both indices to zero without wiping the bytes, so the content reads as empty.
        byteBuf.clear();
    }

    @Override
    public void readFrom(ReadableByteChannel channel) throws EngineError {
        try {
            ByteBuffer buf = ByteBuffer.allocate(4096);
            // The loop ends when a read returns 0 or -1, so a non-blocking channel with no data
            // ready also stops it. Each chunk of up to 4096 bytes is flipped and appended.
            while (channel.read((ByteBuffer) buf.clear()) > 0) {
                buf.flip();
                byteBuf.writeBytes(buf);
            }
        } catch (IOException ex) {
            throw new EngineError(EngineErrorCode.M_IOError, "Failed to load content from " + channel, ex);
        }
    }

    @Override
    public void readFrom(InputStream fis) throws EngineError {
        byte[] buf = new byte[4096];
        int len;
        try {
            // Reads until end of stream and appends only the len bytes actually filled in each
            // pass.
            while ((len = fis.read(buf)) > 0) {
                byteBuf.writeBytes(buf, 0, len);
            }
        } catch (IOException ex) {
            throw new EngineError(EngineErrorCode.M_IOError, "Failed read from inputstream(" + fis.toString() + ").", ex);
        }
    }

    @Override
    public void writeTo(Path file) throws EngineError {
        // TRUNCATE_EXISTING keeps bytes from an older, longer file from staying past the new end.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (byteBuf.isReadable()) {
                buf.clear();
                // readBytes(ByteBuffer) needs as many readable bytes as the buffer has room for,
                // so the last chunk's limit is cut; for example, 5000 readable bytes go out as
                // 4096 and then 904.
                if (byteBuf.readableBytes() < buf.remaining()) {
                    buf.limit(byteBuf.readableBytes());
                }
                byteBuf.readBytes(buf);
                buf.flip();
                channel.write(buf);
            }
        } catch (IOException ex) {
            throw new EngineError(EngineErrorCode.M_IOError,
                    "Failed to write content to " + file.getFileName().toString(), ex);
        }
    }

    @Override
    public void writeTo(WritableByteChannel chl) throws EngineError {
        try {
            ByteBuffer buf = ByteBuffer.allocate(4096);
            while (byteBuf.isReadable()) {
                buf.clear();
                // Same last-chunk limit as in the file version.
                if (byteBuf.readableBytes() < buf.remaining()) {
                    buf.limit(byteBuf.readableBytes());
                }
                byteBuf.readBytes(buf);
                buf.flip();
                chl.write(buf);
            }
        } catch (IOException ex) {
            throw new EngineError(EngineErrorCode.M_IOError, "Failed to dump content to channel.", ex);
        }
    }

    @Override
    public int read() throws EngineError {
        // Gives the byte as a signed value from -128 to 127; reading an empty buffer throws
        // Netty's IndexOutOfBoundsException.
        return byteBuf.readByte();
    }

    @Override
    public int read(byte[] b, int off, int len) throws EngineError {
        // len is cut to what is readable, and the return is how far the reader index moved. For
        // example, with 10 readable and len 16, 10 bytes are read and 10 is returned; an empty
        // buffer returns 0.
        int readable = byteBuf.readableBytes();
        if (len > readable) {
            len = readable;
        }
        byteBuf.readBytes(b, off, len);
        return (readable - byteBuf.readableBytes());
    }

    @Override
    public void write(int b) throws EngineError {
        byteBuf.writeByte(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws EngineError {
        byteBuf.writeBytes(b, off, len);
    }

    @Override
    public void mark() {
        // Marks both indices, so reset undoes reads and writes made since.
        byteBuf.markReaderIndex();
        byteBuf.markWriterIndex();
    }

    @Override
    public void reset() {
        byteBuf.resetReaderIndex();
        byteBuf.resetWriterIndex();
    }

    @Override
    public InputStream getInputStream() {
        // Each call gives a new stream over the content as it is now; it shares the buffer's
        // reader index with the read methods.
        return new ByteBufInputStream(byteBuf);
    }

    @Override
    public OutputStream getOutputStream() {
        if (mos == null) {
            mos = new ByteBufOutputStream(byteBuf);
        }
        return mos;
    }

    @Override
    public void release() {
        // A refCnt of zero means the buffer is already freed, so a repeated release is skipped.
        if (byteBuf.refCnt() > 0) {
            byteBuf.release();
        }
    }
}
