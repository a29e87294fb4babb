/*
 * Exercises AMQPProducer and AMQPConsumer against a RabbitMQ broker on localhost:5672 with the
 * client's default connection settings. Each test instance gets its own queue, bound to the direct
 * exchange dxp.test with the queue name as routing key. setUp declares them, and tearDown deletes
 * the queue and closes the connection. Adapters are registered through load with JSON from
 * settings, which leaves the object open so each case can append its own fields. Completion is
 * observed by polling message status, queue depth or files in the inbound folder.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.ORIGINAL;
import static com.dalrabex.TestSupport.poll;
import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.dalrabex.ClientTestBase;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageStatus;
import com.rabbitmq.client.Channel;
import com.rabbitmq.client.Connection;
import com.rabbitmq.client.ConnectionFactory;
import com.rabbitmq.client.GetResponse;

import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.HashSet;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** AMQPProducer and AMQPConsumer against the local RabbitMQ broker (guest on localhost:5672). */
public class AMQPAdapterTest extends ClientTestBase {
    /**
     * System.nanoTime gives each instance a fresh name, so messages from earlier tests or runs
     * never land in this queue.
     */
    private final String queue = "dxp.test." + System.nanoTime();
    private Connection connection;
    private Channel channel;

    @Before
    public void setUp() throws Exception {
        AdapterTestSupport.start();
        connection = new ConnectionFactory().newConnection();
        channel = connection.createChannel();
        channel.exchangeDeclare("dxp.test", "direct");
        channel.queueDeclare(queue, false, false, false, null);
        channel.queueBind(queue, "dxp.test", queue);
    }

    @After
    public void tearDown() throws Exception {
        channel.queueDelete(queue);
        connection.close();
    }

    private String settings(int port) {
        // The JSON has no closing brace. Callers finish it, e.g. settings(5672) + "}", or they
        // first add consumer fields such as maxMessagesPerInterval.
        return "{'processor':'message','host':'localhost','port':" + port + ",'username':'guest','password':'guest',"
                + "'virtualHost':'/','exchange':'dxp.test','queue':'" + queue + "'";
    }

    @Test
    public void producerPublishesAndConsumerTakesAtMostMaxPerRunIntoTheDefaultFolder() throws Exception {
        Path inbound = AdapterTestSupport.inboundFolder();
        load("test.amqp.producer", AMQPProducer.class, settings(5672) + "}");
        MessageHandlerContext a = AdapterTestSupport.send("a.xml");
        MessageHandlerContext b = AdapterTestSupport.send("b.xml");
        // Both contexts must be Produced and both messages must be in the queue before one is
        // inspected.
        poll(() -> a.status() == MessageStatus.Produced && b.status() == MessageStatus.Produced && channel.messageCount(queue) == 2);
        // basicGet without auto-ack borrows one message. basicReject with requeue true puts it
        // back, which is why the queue is polled back up to two.
        GetResponse peek = channel.basicGet(queue, false);
        // The producer sets exactly these three headers, and dxp.file.size equals the byte length
        // of ORIGINAL.
        assertEquals(new HashSet<>(Arrays.asList("dxp.file.name", "dxp.file.size", "dxp.file.modifiedTime")), peek.getProps().getHeaders().keySet());
        assertEquals(ORIGINAL.length, ((Number) peek.getProps().getHeaders().get("dxp.file.size")).intValue());
        channel.basicReject(peek.getEnvelope().getDeliveryTag(), true);
        poll(() -> channel.messageCount(queue) == 2);

        // With maxMessagesPerInterval 1 each execute takes a single message: 2 are queued, 1
        // remains after the first run and 0 after the second.
        load("test.amqp.consumer", AMQPConsumer.class, settings(5672) + ",'contextInitializer':'inbound','maxMessagesPerInterval':1}");
        AMQPConsumer consumer = EngineConfigure.get("test.amqp.consumer");
        consumer.execute();
        assertEquals(1, channel.messageCount(queue));
        consumer.execute();
        consumer.execute(); // empty queue: the run ends quietly
        assertEquals(0, channel.messageCount(queue));
        poll(() -> Files.exists(inbound.resolve("a.xml")) && Files.exists(inbound.resolve("b.xml")));
        assertArrayEquals(ORIGINAL, Files.readAllBytes(inbound.resolve("a.xml")));
    }

    @Test
    public void unreachableBrokerIsLoggedAndTriedAgainOnTheNextRun() throws Exception {
        AtomicInteger attempts = new AtomicInteger();
        // Port 0 gives a free port. The thread accepts and at once closes each connection, so
        // every connect attempt is counted and then fails. Closing the socket at the end of the
        // try makes accept throw, which ends the thread.
        try (ServerSocket broker = new ServerSocket(0)) {
            new Thread(() -> {
                try {
                    while (true) {
                        Socket socket = broker.accept();
                        attempts.incrementAndGet();
                        socket.close();
                    }
                } catch (Exception closed) {
                    // the test is over
                }
            }).start();
            load("test.amqp.down", AMQPConsumer.class, settings(broker.getLocalPort()) + ",'contextInitializer':'inbound','maxMessagesPerInterval':5}");
            AMQPConsumer consumer = EngineConfigure.get("test.amqp.down");
            consumer.execute();
            consumer.execute();
            // Two runs must give two connection attempts, which shows the first failure did not
            // keep the consumer from trying again on the next run.
            poll(() -> attempts.get() == 2);
        }
    }

    @Test
    public void aProducerStoppedAndStartedAgainPublishes() throws Exception {
        load("test.amqp.producer", AMQPProducer.class, settings(5672) + "}");
        AMQPProducer producer = EngineConfigure.get("test.amqp.producer");
        producer.stop();
        producer.start();
        AdapterTestSupport.send("a.xml");
        poll(() -> channel.messageCount(queue) == 1);
    }

    @Test
    public void aProducerWhoseChannelTheBrokerClosedOpensItAgain() throws Exception {
        load("test.amqp.producer", AMQPProducer.class, settings(5672) + "}");
        // With the exchange gone, the broker closes the producer's channel when it publishes; the
        // context still reaches Produced.
        channel.exchangeDelete("dxp.test");
        MessageHandlerContext lost = AdapterTestSupport.send("a.xml"); // the broker closes the channel for it
        poll(() -> lost.status() == MessageStatus.Produced);
        channel.exchangeDeclare("dxp.test", "direct");
        channel.queueBind(queue, "dxp.test", queue);
        // Each poll round sends b.xml until a message reaches the queue. The null comparison only
        // puts the send inside the condition; a returned context leaves the poll going.
        poll(() -> channel.messageCount(queue) > 0 || AdapterTestSupport.send("b.xml") == null); // sends b until one arrives
    }
}
