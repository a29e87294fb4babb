/*
 * Builds an outbound DxpMsg with BizKeyParser, Base64Encoder and DxpMsgBuilder, then feeds that
 * XML to DxpMsgParser and Base64Decoder on an inbound context. It checks that the bytes, file
 * name, sender, receiver, type, message id and business keys all come back. Contexts come from a
 * DxpMessageHandlerContextInitializer, and the party bean must be registered before the outbound
 * context is made. The second test saves an untouched rescheduled context.
 */
package com.dalrabex.engine.dxp.impl.handler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigureTestSupport;
import com.dalrabex.engine.core.MessageHandler;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.DxpMessageHandlerContextInitializer;
import com.dalrabex.engine.dxp.impl.RescheduledDxpMessageHandlerContextInitializer;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

/**
 * Outbound chain (BizKeyParser, Base64Encoder, DxpMsgBuilder) then inbound chain (DxpMsgParser,
 * Base64Decoder) on the resulting XML.
 */
public class DxpRoundTripTest {
    static {
        // The engine folders are set before Environment reads them, whichever test class runs first.
        TestSupport.init();
    }

    /**
     * "O" or "I" sets the direction; the reschedule initializer name is set too, before newContext
     * is called.
     */
    private static MessageHandlerContext newContext(String direction) throws Exception {
        DxpMessageHandlerContextInitializer initializer = new DxpMessageHandlerContextInitializer();
        initializer.setDirection(direction);
        initializer.setRescheduleContextInitializer("rescheduled");
        return initializer.newContext();
    }

    /**
     * Handlers run in the given order on the same context, each on the content the previous one
     * left.
     */
    private static void run(MessageHandlerContext ctx, MessageHandler... handlers) throws Exception {
        for (MessageHandler handler : handlers) {
            handler.doHandle(ctx);
        }
    }

    /**
     * Reads the context's content until read returns 0 or less.
     */
    private static byte[] bytes(MessageHandlerContext ctx) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int len;
        while ((len = ctx.content().read(buf, 0, buf.length)) > 0) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }

    @Test
    public void outboundXmlParsesBackToTheOriginal() throws Exception {
        DxpParty party = new DxpParty();
        party.setLocalPartyId("LOCAL01");
        party.setRemotePartyId("DXPREMOTE");
        // Registers the party under DxpConstant.B_DxpParty before any context is made.
        EngineConfigureTestSupport.load(DxpConstant.B_DxpParty, party);

        // Chinese and accented letters check that multi-byte UTF-8 survives the Base64 round trip
        // byte for byte.
        byte[] original = "<Order><No>A-17</No><Note>货物 ünïcode</Note></Order>".getBytes(StandardCharsets.UTF_8);

        // Headers as FileSystemConsumer sets them on the context the initializer made.
        MessageHandlerContext out = newContext("O");
        out.content().write(original, 0, original.length);
        out.headers().put(DxpConstant.H_FileName, "order.xml");
        out.headers().put(DxpConstant.H_FileModifiedTime, 0L);
        out.headers().put(DxpConstant.H_FileSize, (long) original.length);
        out.headers().put(DxpConstant.H_IsText, true);
        out.headers().put(DxpConstant.H_Encoding, "UTF-8");
        out.headers().putAll(DxpConstant.H_BizKeyDefinitions, Arrays.asList(
                new BizKey("channel", BizKey.Type.Static, "EDI"),
                new BizKey("orderNo", BizKey.Type.XML, "/Order/No")));
        out.headers().put(DxpConstant.H_SenderId, party.getLocalPartyId());
        // The receiver differs from the sender, so the inbound side can be checked for each
        // separately.
        out.headers().putAll(DxpConstant.H_ReceiverIds, Collections.singletonList("RECV02"));
        out.headers().put(DxpConstant.H_MsgType, "ORDER01");
        run(out, new BizKeyParser(out), new Base64Encoder(out), new DxpMsgBuilder(out));
        byte[] xml = bytes(out);
        assertTrue(new String(xml, StandardCharsets.UTF_8).contains("dxp:DxpMsg"));

        MessageHandlerContext in = newContext("I");
        in.content().write(xml, 0, xml.length);
        run(in, new DxpMsgParser(in), new Base64Decoder(in));

        assertArrayEquals(original, bytes(in));
        assertEquals("order.xml", in.headers().getFirst(DxpConstant.H_FileName));
        assertEquals("LOCAL01", in.headers().getFirst(DxpConstant.H_SenderId));
        assertEquals("RECV02", in.headers().getFirst(DxpConstant.H_ReceiverIds));
        assertEquals("ORDER01", in.headers().getFirst(DxpConstant.H_MsgType));
        // The message id set on the outbound side is carried in the XML and read back unchanged.
        assertEquals((String) out.headers().getFirst(DxpConstant.H_CopMsgId), (String) in.headers().getFirst(DxpConstant.H_CopMsgId));
        List<BizKey> keys = in.headers().get(DxpConstant.H_BizKey);
        // Both keys come back in the order they were defined, the XML one resolved to "A-17".
        assertEquals(Arrays.asList("channel=EDI", "orderNo=A-17"),
                keys.stream().map(k -> k.getName() + "=" + k.getValue()).collect(Collectors.toList()));
    }

    @Test
    public void aContextWhoseContentWasNeverUsedIsSaved() throws Exception {
        RescheduledDxpMessageHandlerContextInitializer initializer = new RescheduledDxpMessageHandlerContextInitializer();
        initializer.setDirection("I");
        // The rescheduled inbound context is saved without its content ever being written, and the
        // saved file holds only a CRLF.
        assertArrayEquals("\r\n".getBytes(), Files.readAllBytes(initializer.newContext().save("PackagedPersistentHandler")));
    }
}
