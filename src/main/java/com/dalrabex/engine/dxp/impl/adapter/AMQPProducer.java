/*
 * Publishes a message context's content and three file headers to an AMQP exchange. _start builds
 * the connection factory and opens a connection and a channel, and produce calls it again whenever
 * the channel is null. produce checks the license, copies the headers, reads the whole content
 * into memory and publishes it with the queue name as routing key. A shutdown listener on the
 * channel clears the shared connection and channel after a shutdown the application did not start,
 * and _stop closes both.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.rabbitmq.client.AMQP;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.dalrabex.engine.core.MessageContent;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.Producer;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMQPProducer extends Producer {
    private static final Logger LOG = LoggerFactory.getLogger(AMQPProducer.class);

    /**
     * Factory, connection and channel are shared by _start, _stop, produce and the channel's
     * shutdown listener.
     */
    private ConnectionFactory factory;
    private Connection connection;
    private Channel channel;
    private String queue;
    private String host;
    private int port;
    private String username;
    private String password;
    private String virtualHost;
    private String exchange;

    public String getQueue() {
        return queue;
    }

    public void setQueue(String queue) {
        this.queue = queue;
    }

    public String getHost() {
        return host;
    }

    public void setHost(String host) {
        this.host = host;
    }

    public int getPort() {
        return port;
    }

    public void setPort(int port) {
        this.port = port;
    }

    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public String getVirtualHost() {
        return virtualHost;
    }

    public void setVirtualHost(String virtualHost) {
        this.virtualHost = virtualHost;
    }

    public String getExchange() {
        return exchange;
    }

    public void setExchange(String exchange) {
        this.exchange = exchange;
    }

    /**
     * This repeats on every start. The factory, connection and channel are reused when they are
     * still set and open. Unlike the consumer, a failure here throws instead of only logging.
     */
    @Override
    protected void _start() throws EngineError{
        if (factory == null) {
            factory = new ConnectionFactory();
            factory.setUsername(username);
            factory.setPassword(password);
            factory.setHost(host);
            factory.setPort(port);
            factory.setVirtualHost(virtualHost);
        }

        // A connection that is set but no longer open is replaced as well, so a restart after
        // _stop reconnects.
        if (connection == null || !connection.isOpen()) {
            try {
                connection = factory.newConnection();
            } catch (Exception e) {
                LOG.error("[{}]Failed to create AMQP Connection.", this.toString(), e);
                throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to create AMQP Connection ["
                        + this.toString() + "]", e);
            }
        }

        // The channel is reopened under the same rule, on the connection checked just above.
        if (channel == null || !channel.isOpen()) {
            try {
                channel = connection.createChannel();
                // After an unexpected shutdown the listener sets channel to null, and the next
                // produce opens them again through _start.
                channel.addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        if (cause == null) {
                            return;
                        }
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("[{}] Channel is down. isInitiatedByApplication: [{}]", this.toString(),
                                    cause.isInitiatedByApplication());
                        }
                        // Only a shutdown the application did not start closes the connection and
                        // clears both fields; a close from _stop leaves them set.
                        if (!(cause.isInitiatedByApplication())) {
                            LOG.error("[{}] Channel is NOT shutdown by application.", this.toString(), cause);
                            // Drop connection and channel after an unexpected shutdown
                            try {
                                connection.close();
                            } catch (Exception ex) {
                                LOG.error("[{}] Failed to close AMQP Connection.", this.toString(), ex);
                            } finally {
                                connection = null;
                                channel = null;
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                throw new EngineError(EngineErrorCode.M_AMQPAccessError,
                        "Failed to create AMQP Channel.[{" + this.toString() + "}] ", ex);
            }
        }
    }

    @Override
    protected boolean _stop() throws EngineError{
        // After an unexpected shutdown the listener has dropped channel and connection already.
        try {
            // _stop does not null the fields; the isOpen checks in _start then open fresh ones on
            // the next start.
            if (channel != null) {
                channel.close();
            }
        } catch (Exception e) {
            throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to close AMQP Channel.", e);
        } finally {
            // The connection close runs in finally, so it is attempted even when closing the
            // channel fails; if both fail, the connection error thrown here replaces the channel
            // error.
            try {
                if (connection != null) {
                    connection.close();
                }
            } catch (IOException e) {
                throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to close AMQP Connection.", e);
            }
        }

        return true;
    }


    @Override
    public String getIdentifier() {
        // Returns the same identifier as AS2Producer.
        return "outbound.protocol";
    }

    @Override
    public void produce(MessageHandlerContext ctx) throws EngineError {
        ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE.option(ProtocolLicenseOption.class);
        if (protocolLicenseOption == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
        }
        if (!protocolLicenseOption.isRmEnabled()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol AMQP] is disabled.");
        }

        // Only these three headers are copied into the AMQP message headers; every other header in
        // ctx is dropped.
        Map<String, Object> props = new HashMap<>();
        props.put(DxpConstant.H_FileSize, ctx.headers().getFirst(DxpConstant.H_FileSize));
        props.put(DxpConstant.H_FileModifiedTime, ctx.headers().getFirst(DxpConstant.H_FileModifiedTime));
        props.put(DxpConstant.H_FileName, ctx.headers().getFirst(DxpConstant.H_FileName));

        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        MessageContent content = ctx.content();
        byte[] buf = new byte[4096];
        int len;
        // The content is buffered in 4096-byte chunks until read returns zero or less; for
        // example, a 10000-byte body takes reads of 4096, 4096 and 1808 bytes.
        while ((len = content.read(buf, 0, buf.length)) > 0) {
            byteArrayOutputStream.write(buf, 0, len);
        }

        // A channel that was never opened or was cleared by the shutdown listener is opened here;
        // _start throws if the connection or channel cannot be created.
        if (channel == null) {
            _start();
        }
        try {
            // The exchange field names the target exchange, and the queue field is passed as the
            // routing key.
            channel.basicPublish(exchange, queue, new AMQP.BasicProperties().builder().headers(props).build(), byteArrayOutputStream.toByteArray());
        } catch (IOException e) {
            throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to publish message." + "[" + this.toString() + "]", e);
        }
    }


    @Override
    public String toString() {
        return new StringBuilder("amqp://").append(username == null ? "" : (username + "@"))
                .append(host).append(":").append(port).append(virtualHost == null ? "/" : virtualHost)
                .append("/").append(queue)
                .toString();
    }
}
