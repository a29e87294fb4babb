/*
 * Sends messages with AS2Producer to a local As2Partner HTTP server and checks both delivered
 * content and failure records. The partner starts once per class on a free port and saves into a
 * folder under TestSupport.ROOT. Each case reloads the producer under key test.as2 with the path
 * it targets. Success shows as Produced status plus the base64 of ORIGINAL in the stored file.
 * Failure shows as a RecordDetail with status 4 whose message starts with the expected code.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.ORIGINAL;
import static com.dalrabex.TestSupport.poll;
import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.load;
import static org.junit.Assert.assertTrue;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageStatus;
import com.dalrabex.interaction.repository.dxp.RecordDetail;
import com.dalrabex.interaction.repository.dxp.RecordDetailRepository;
import com.sun.net.httpserver.Filter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Base64;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.util.StreamUtils;

import standin.as2.As2Partner;

/**
 * AS2Producer as outbound.protocol against the partner stand-in: /as2 stores the message, /broken
 * cannot store it, /altered receives a body changed in transit, and any other path answers 404.
 */
public class AS2ProducerTest extends ClientTestBase {
    private static Path received;
    private static HttpServer partner;

    @Autowired private RecordDetailRepository details;

    @BeforeClass
    public static void startPartner() throws Exception {
        received = Files.createTempDirectory(TestSupport.ROOT, "partner");
        partner = As2Partner.start(0, received);
        // This handler is given a folder that does not exist, so it cannot store what it receives.
        partner.createContext("/broken", new As2Partner(received.resolve("missing")));
        partner.createContext("/altered", new As2Partner(received)).getFilters().add(new Filter() {
            @Override
            public void doFilter(HttpExchange exchange, Chain chain) throws IOException {
                byte[] body = StreamUtils.copyToByteArray(exchange.getRequestBody());
                // Replacing the first byte with a space alters the body after the sender computed
                // its MIC, so the partner's MIC no longer matches.
                body[0] = ' ';
                // Passing null for the output stream keeps the exchange's own response stream.
                exchange.setStreams(new ByteArrayInputStream(body), null);
                chain.doFilter(exchange);
            }

            @Override
            public String description() {
                return "changes the body in transit";
            }
        });
    }

    @AfterClass
    public static void stopPartner() {
        partner.stop(0);
    }

    @Before
    public void setUp() throws Exception {
        AdapterTestSupport.start();
    }

    private MessageHandlerContext sendTo(String path, String fileName) throws Exception {
        // Reloading per send points the same key at a different path on one partner port.
        load("test.as2", AS2Producer.class, "{'processor':'message','exchange':'http://localhost:" + partner.getAddress().getPort() + path + "'}");
        return AdapterTestSupport.send(fileName);
    }

    @Test
    public void partnerStoresTheMessageAndItsMdnIsAccepted() throws Exception {
        MessageHandlerContext ctx = sendTo("/as2", "order.xml");
        poll(() -> ctx.status() == MessageStatus.Produced);
        String stored = new String(Files.readAllBytes(received.resolve("order.xml")), StandardCharsets.UTF_8);
        assertTrue(stored.contains(Base64.getEncoder().encodeToString(ORIGINAL)));
    }

    private void endsInException(String path, String code, String text) throws Exception {
        MessageHandlerContext ctx = sendTo(path, "failed.xml");
        poll(() -> {
            // findById gives every detail row of the message. The poll ends once one row has
            // status 4, a message starting with e.g. "CODE: [M000013]" and the expected text, such
            // as 404.
            for (RecordDetail detail : details.findById(ctx.id())) {
                if (detail.getStatus() == 4 && detail.getMsg().startsWith("CODE: [" + code + "]") && detail.getMsg().contains(text)) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void errorDispositionEndsInException() throws Exception {
        endsInException("/broken", "M000024", "could not be stored");
    }

    @Test
    public void non200AnswerEndsInException() throws Exception {
        // No context is registered for /nowhere, so the server answers 404.
        endsInException("/nowhere", "M000013", "404");
    }

    @Test
    public void differingMicEndsInException() throws Exception {
        endsInException("/altered", "M000019", "MIC is not matched");
    }
}
