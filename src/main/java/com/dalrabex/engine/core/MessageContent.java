/*
 * Contract for a message body that is filled from streams or channels, written out to files or
 * channels, read and written byte by byte, copied, marked and reset, and released.
 * InMemoryMessageContent implements it over a Netty buffer, where reads and writeTo consume the
 * data and mark and reset restore the positions.
 */
package com.dalrabex.engine.core;

import com.dalrabex.engine.error.EngineError;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.channels.ReadableByteChannel;
import java.nio.channels.WritableByteChannel;
import java.nio.file.Path;

public interface MessageContent {

    MessageContent copy();

    void clear();

    void readFrom(InputStream fis) throws EngineError;

    void readFrom(ReadableByteChannel channel) throws EngineError;

    void writeTo(Path file) throws EngineError;

    void writeTo(WritableByteChannel chl) throws EngineError;

    int read() throws EngineError;

    int read(byte[] b, int off, int len) throws EngineError;

    void write(int b) throws EngineError;

    void write(byte[] b, int off, int len) throws EngineError;

    void mark();

    void reset();

    void release();

    InputStream getInputStream();

    OutputStream getOutputStream();
}
