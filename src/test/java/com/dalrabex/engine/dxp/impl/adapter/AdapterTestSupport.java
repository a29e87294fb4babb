/*
 * Starts the engine with its licence and stored settings, and builds outbound message contexts
 * that carry the headers a folder consumer would set around the fixed ORIGINAL payload. The sender
 * and the single receiver are both the local party id, which is read from the party bean already
 * on the new context. send stores such a context and submits it to the outbound initializer's
 * processor. dxpMsg instead runs the three outbound handlers in place and returns the XML they
 * leave as content. inboundFolder registers a fresh temporary folder as the directory of the
 * "test.inbound.default" producer.
 */
package com.dalrabex.engine.dxp.impl.adapter;

import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.configure.EngineConfigureTestSupport;
import com.dalrabex.engine.core.ConfigurationBean;
import com.dalrabex.engine.core.MessageHandler;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContextInitializer;
import com.dalrabex.engine.core.MessageHandlerTask;
import com.dalrabex.engine.core.service.EngineService;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.dxp.impl.handler.Base64Encoder;
import com.dalrabex.engine.dxp.impl.handler.BizKeyParser;
import com.dalrabex.engine.dxp.impl.handler.DxpMsgBuilder;
import com.dalrabex.engine.store.MessageRecordStore;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;

/**
 * What the adapter tests share: the engine with the stored settings and the licence, outbound messages
 * as FileSystemConsumer makes them (addressed to the local party, so they come back in), the default
 * inbound folder.
 */
final class AdapterTestSupport {
    /**
     * The payload that every context built by outbound carries, so dxpMsg always returns the XML
     * wrapped around these bytes.
     */
    static final byte[] ORIGINAL = "<Order><No>A-17</No></Order>".getBytes(StandardCharsets.UTF_8);

    private AdapterTestSupport() {
    }

    static void start() throws Exception {
        TestSupport.startEngine();
        TestSupport.grantLicence();
        // The stored settings are reloaded only while no "dxpsystem" bean is registered, so
        // repeated calls do not reload them every time.
        if (EngineConfigure.get("dxpsystem") == null) {
            new EngineConfigureReloadTask().execute();
        }
    }

    /** Registers a setting given as JSON with single quotes. */
    static void load(String key, Class<? extends ConfigurationBean> clazz, String json) throws Exception {
        // Single quotes become double quotes, so any apostrophe inside a value would be turned
        // into a quote as well.
        EngineConfigureTestSupport.load(key, clazz, json.replace('\'', '"'));
    }

    /** A fresh folder under the test root, made the default inbound producer's folder. */
    static Path inboundFolder() throws Exception {
        Path folder = Files.createTempDirectory(TestSupport.ROOT, "inbound");
        // Backslashes in a Windows path become forward slashes, because "\" inside the JSON string
        // would otherwise start an escape sequence.
        load("test.inbound.default", FileSystemProducer.class, "{'processor':'message','any':true,'directory':'" + folder.toString().replace("\\", "/") + "'}");
        return folder;
    }

    static MessageHandlerContext outbound(String fileName) throws Exception {
        MessageHandlerContext ctx = EngineService.initializer("outbound").newContext();
        // The cast fails if the initializer put no DxpParty under this header.
        String local = ((DxpParty) ctx.headers().getFirst("dxp.party.bean")).getLocalPartyId();
        ctx.content().write(ORIGINAL, 0, ORIGINAL.length);
        ctx.headers().put("dxp.file.name", fileName);
        ctx.headers().put("dxp.file.modifiedTime", 0L);
        ctx.headers().put("dxp.file.size", (long) ORIGINAL.length);
        ctx.headers().put("dxp.file.isText", false);
        ctx.headers().put("dxp.file.encoding", "UTF-8");
        // An empty list of business key definitions, so no keys are defined for this message.
        ctx.headers().putAll("dxp.bizKey.definitions", Collections.emptyList());
        ctx.headers().put("dxp.senderid", local);
        // Sending to the local party itself is what makes the message come back in.
        ctx.headers().putAll("dxp.receiverIds", Collections.singletonList(local));
        ctx.headers().put("dxp.msgType", "ORDER01");
        return ctx;
    }

    /** Hands an outbound message to the outbound chain, as FileSystemConsumer does. */
    static MessageHandlerContext send(String fileName) throws Exception {
        MessageHandlerContextInitializer initializer = EngineService.initializer("outbound");
        MessageHandlerContext ctx = outbound(fileName);
        // The context is stored under "test" before it is submitted, and the same context is
        // returned so the caller can follow it.
        MessageRecordStore.DEFAULT.store(ctx, "test");
        EngineService.processor(initializer.getProcessor()).submit(new MessageHandlerTask(ctx));
        return ctx;
    }

    /** The DxpMsg XML the outbound handlers make of ORIGINAL. */
    static byte[] dxpMsg(String fileName) throws Exception {
        MessageHandlerContext ctx = outbound(fileName);
        // Each handler works on the content the previous one left: keys are parsed first, then the
        // content is Base64-encoded, then it is wrapped in the DxpMsg XML.
        for (MessageHandler handler : new MessageHandler[]{new BizKeyParser(ctx), new Base64Encoder(ctx), new DxpMsgBuilder(ctx)}) {
            handler.doHandle(ctx);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        // Reads until read returns 0 or less, collecting the whole content in chunks of up to 4096
        // bytes.
        for (int len; (len = ctx.content().read(buf, 0, buf.length)) > 0; ) {
            out.write(buf, 0, len);
        }
        return out.toByteArray();
    }
}
