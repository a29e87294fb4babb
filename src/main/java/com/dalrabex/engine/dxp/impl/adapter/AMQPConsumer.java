/*
 * Pulls messages from an AMQP queue on a schedule and hands each one to the engine's message
 * processor. Each run of execute checks the license, resolves the context initializer and
 * processor, and skips the run if the processor is overloaded. It then opens the factory,
 * connection and channel if they are not set, and fetches up to maxMessagesPerInterval messages
 * one at a time. For each message it builds a context, stores a record, submits a task and then
 * acknowledges the message. A shutdown listener on the channel clears the shared connection and
 * channel so a later run reconnects.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;
import com.rabbitmq.client.ShutdownListener;
import com.rabbitmq.client.ShutdownSignalException;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerExecutor;
import com.dalrabex.engine.core.MessageHandlerTask;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.engine.store.MessageRecordStore;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.ProtocolLicenseOption;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AMQPConsumer extends ScheduledTask {
    private static final Logger LOG = LoggerFactory.getLogger(AMQPConsumer.class);

    /**
     * Built once, on the first run that gets this far, from the connection fields; setter calls
     * made after that do not affect an existing factory, because it is only created while null.
     */
    private ConnectionFactory factory;
    /**
     * Connection and channel are opened lazily by execute and kept across runs; only the channel's
     * shutdown listener sets them back to null.
     */
    private Connection connection;
    private Channel channel;
    private String contextInitializer;
    private String queue;
    private String host;
    private int port;
    private String username;
    private String password;
    private String virtualHost;
    private String exchange;
    /**
     * Upper bound on messages pulled in one run; zero or a negative value makes the fetch loop do
     * nothing.
     */
    private int maxMessagesPerInterval;

    public String getContextInitializer() {
        return contextInitializer;
    }

    public void setContextInitializer(String contextInitializer) {
        this.contextInitializer = contextInitializer;
    }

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

    public int getMaxMessagesPerInterval() {
        return maxMessagesPerInterval;
    }

    public void setMaxMessagesPerInterval(int maxMessagesPerInterval) {
        this.maxMessagesPerInterval = maxMessagesPerInterval;
    }

    @Override
    public void execute() throws EngineError {
        // The license is checked on every run before any broker work; a missing license or a
        // disabled AMQP option throws instead of quietly skipping the run.
        ProtocolLicenseOption protocolLicenseOption = LicenseValidator.INSTANCE.option(ProtocolLicenseOption.class);
        if (protocolLicenseOption == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
        }
        if (!protocolLicenseOption.isRmEnabled()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Protocol AMQP] is disabled.");
        }
        // The initializer is looked up by bean id on every run; when it or its processor cannot be
        // found, the run is logged and skipped without throwing.
        MessageHandlerContextInitializer initializer = EngineService.initializer(getContextInitializer());
        if(initializer == null){
            LOG.error("Cannot find message handler context initializer, beanID:["+getContextInitializer()+"]");
            return;
        }

        MessageHandlerExecutor messageProcessor =null;
        try {
            messageProcessor  =EngineService.processor(initializer.getProcessor());
        } catch (EngineError error) {
            LOG.error(error.code().toString(),error);
            return;
        }

        // An overloaded processor skips the whole run before any connection is opened; the same
        // check is repeated before each fetch in the loop below.
        if (messageProcessor.isOverload()) {
            return;
        }

        if(LOG.isDebugEnabled()){
            LOG.debug("Consuming message from Queue [{}], maxMessagesPerInterval: [{}]", this.toString(), maxMessagesPerInterval);
        }

        if (factory == null) {
            factory = new ConnectionFactory();
            factory.setUsername(username);
            factory.setPassword(password);
            factory.setHost(host);
            factory.setPort(port);
            factory.setVirtualHost(virtualHost);
        }
        // Only a null connection leads to a new one here, so reconnecting depends on the shutdown
        // listener below resetting the field to null.
        if(connection==null){
            try {
                connection = factory.newConnection();
            } catch (Exception e) {
                LOG.error("[{}]Failed to create AMQP Connection.", this.toString(), e);
                return;
            }
        }
        if(channel==null){
            try {
                channel = connection.createChannel();
                // Registered once per channel; it runs when the channel shuts down and is what
                // lets the next execute call rebuild the connection and channel.
                channel.addShutdownListener(new ShutdownListener() {
                    @Override
                    public void shutdownCompleted(ShutdownSignalException cause) {
                        if (cause==null) {
                            return;
                        }
                        if (LOG.isDebugEnabled()){
                            LOG.debug("[{}] Channel is down. isInitiatedByApplication: [{}]", this.toString(), cause.isInitiatedByApplication());
                        }
                        // A shutdown started by the application, such as an explicit close, leaves
                        // the fields as they are.
                        if (!(cause.isInitiatedByApplication())) {
                            LOG.error("[{}] Channel is NOT shutdown by application.", this.toString(), cause);
                            // Drop connection and channel so the next run reconnects
                            try {
                                connection.close();
                            } catch (Exception ex) {
                                LOG.error("[{}] Failed to close AMQP Connection.", this.toString(), ex);
                            } finally {
                                connection = null;
                                channel    = null;
                            }
                        }
                    }
                });
            } catch (Exception ex) {
                LOG.error("[{}] Failed to create AMQP Channel.", this.toString(), ex);
                return;
            }
        }

        if(channel != null){
            // For example, with maxMessagesPerInterval 10 and 3 messages waiting, three messages
            // are processed and the fourth basicGet returns null, which ends the run.
            for (int i = 0; i < maxMessagesPerInterval; i++) {
                if(messageProcessor.isOverload()) {
                    break;
                }
                GetResponse response = null;
                try {
                    // Auto-ack is off, so the broker keeps the message until the basicAck below; a
                    // null response ends the whole run early, even if fewer than
                    // maxMessagesPerInterval messages were read.
                    response = channel.basicGet(queue, false);
                    if (response == null) {
                        if(LOG.isDebugEnabled()){
                            LOG.debug("Queue [" + queue + "] is empty. Response is null.");
                        }
                        return;
                    }
                    MessageHandlerContext ctx = initializer.newContext();
                    byte[] buf = response.getBody();
                    // The file size header is the body length in bytes, and the modified time is
                    // the moment of receipt; for example, a 1024-byte body gives H_FileSize 1024.
                    ctx.headers().put(DxpConstant.H_FileSize, new Long(buf.length));
                    ctx.headers().put(DxpConstant.H_FileModifiedTime, System.currentTimeMillis());
                    ctx.content().write(buf, 0, buf.length);

                    // The record is stored before the task is submitted, and it is tagged with
                    // this consumer's toString as its source.
                    MessageRecordStore.DEFAULT.store(ctx, "AMQPConsumer(" + this.toString() + ")");
                    messageProcessor.submit(new MessageHandlerTask(ctx));
                    // The ack comes only after the record is stored and the task is submitted, so a
                    // failure before it leaves the message on the broker (unacked until the channel
                    // closes). An ack failure throws, and the submitted message stays unacked on
                    // the channel.
                    try {
                        channel.basicAck(response.getEnvelope().getDeliveryTag(), false);
                    }catch (IOException e) {
                        throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to ack message.", e);
                    }
                } catch (IOException e) {
                    // An IOException from the fetch or the steps after it ends the run with an
                    // EngineError; messages already acknowledged earlier in this run stay
                    // acknowledged.
                    throw new EngineError(EngineErrorCode.M_AMQPAccessError, "Failed to consume message.", e);
                }

                if(LOG.isDebugEnabled()){
                    LOG.debug("Received one message from remote server.");
                }
            }
        }
    }

    public String toString() {
        return new StringBuilder(getClass().getName()).append("{ amqp://").append(username == null ? "" : (username + "@")).append(this.host).append(":").append(this.port).append(virtualHost == null ? "/" : virtualHost).append("/").append(this.queue).append(" }").toString();
    }

}
