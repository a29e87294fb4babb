/*
 * Keeps a fixed id, creates its message content from the default allocator on first use, and dumps
 * headers and content to a backup file. save picks a subdirectory named by formatting the current
 * time with the configured pattern, writes each header value as one CRLF-ended line of key, class
 * name and URL-encoded JSON, then a blank line, then the raw content. The content is marked before
 * the dump and reset afterwards, so later handlers can still read it. It returns the written path;
 * headers and the rest come from the abstract parent.
 */
package com.dalrabex.engine.core;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.util.Environment;

import java.io.IOException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DefaultMessageHandlerContext extends AbstractMessageHandlerContext {
    private static final Logger LOG = LoggerFactory.getLogger(DefaultMessageHandlerContext.class);

    private final String id;
    /**
     * Null until content() is first called; it then holds the single content object that every
     * later call returns.
     */
    private MessageContent content;

    public DefaultMessageHandlerContext(String id) {
        this.id = id;
    }

    @Override
    public String id() {
        return this.id;
    }

    @Override
    public MessageContent content() throws EngineError {
        // Lazy creation means every handler in the chain works on the same buffer, and nothing is
        // allocated for messages that never touch their content.
        if (content == null) {
            content = MessageContentAllocator.DEFAULT.allocate();
        }
        return content;
    }

    @Override
    public Path save(String name) throws EngineError {

        // 1. prepare directory
        Path backDir = Environment.ENGINE_CONTEXT_BACKUP_DIRECTORY.resolve(new SimpleDateFormat(
                Environment.ENGINE_CONTEXT_BACKUP_SUBDIR_FORMATTER).format(new Date()));
        // Subdirectories are named by formatting the current time with the configured pattern, so
        // saves made at different times may land in different folders under the backup root.
        if (!Files.exists(backDir)) {
            try {
                Files.createDirectories(backDir);
            } catch (IOException ex) {
                // Directory failures become M_IOError EngineErrors, so callers deal with one
                // exception type.
                throw new EngineError(EngineErrorCode.M_IOError, "Failed to create backup directory. "
                        + backDir.toString(), ex);
            }
        }

        // 2. prepare file.
        Path file = backDir.resolve(id + "." + name);
        // The backup file is named from the context id, a dot and the handler name; for example,
        // id abc and name parser give abc.parser inside the dated folder.
        if (LOG.isDebugEnabled()) {
            LOG.debug("Context: {}, Handler: {}, Backup File: {}.", id, name, file.toString());
        }

        // TRUNCATE_EXISTING drops an older, longer file's bytes past the new end.
        try (FileChannel channel = FileChannel.open(file, StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING)) {
            // 3. write headers
            ByteBuffer SplitBuffer = ByteBuffer.wrap("\r\n".getBytes()).asReadOnlyBuffer();
            // A key can hold several values, and each value gets its own line.
            Map<String, List<Object>> headers = headers().all();
            ObjectMapper mapper = new ObjectMapper();
            for (Map.Entry<String, List<Object>> entry : headers.entrySet()) {
                for (Object o : entry.getValue()) {
                    // For example, key k holding Integer 5 gives the line "k : java.lang.Integer :
                    // 5". URL-encoding the JSON turns spaces, colons and line breaks into escapes,
                    // so a value can't break the line format.
                    String metadata = String.format("%s : %s : %s", entry.getKey(), o.getClass().getCanonicalName(),
                            URLEncoder.encode(mapper.writeValueAsString(o), "UTF-8"));
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Context: {}, Handler: {}, Metadata: {}.", id, name, metadata);
                    }
                    ByteBuffer buf = ByteBuffer.wrap(metadata.getBytes(Charset.forName("UTF-8")));
                    // A freshly wrapped buffer already has position 0; clear also sets the limit
                    // to the capacity, so the whole string is written.
                    buf.clear();
                    channel.write(buf);
                    // Each write moves the shared CRLF buffer's position to its end, so it is
                    // rewound with clear before every reuse.
                    SplitBuffer.clear();
                    channel.write(SplitBuffer);
                }
            }
            // 4. end line.
            SplitBuffer.clear();
            // This extra CRLF ends the header block, or stands alone when there are no headers,
            // and marks where the content begins.
            channel.write(SplitBuffer);

            // 5. write content
            content().mark();
            try {
                content().writeTo(channel);
            } finally {
                content().reset();
            }
        } catch (IOException ex) {
            // Jackson's JsonProcessingException and URLEncoder's UnsupportedEncodingException are
            // both IOExceptions, so they also end up here as M_IOError.
            throw new EngineError(EngineErrorCode.M_IOError,
                    "Failed to write content to " + file.getFileName().toString(), ex);
        }

        return file;
    }

}
