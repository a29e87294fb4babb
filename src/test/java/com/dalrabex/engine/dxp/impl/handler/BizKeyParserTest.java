/*
 * Runs BizKeyParser on a bare DefaultMessageHandlerContext with one Static and one XML key
 * definition, and reads back the keys it puts under dxp.bizKey. An XML key is resolved by XPath
 * against the content, and it is left out when the content is not XML.
 */
package com.dalrabex.engine.dxp.impl.handler;

import static org.junit.Assert.assertEquals;

import com.dalrabex.TestSupport;
import com.dalrabex.engine.core.DefaultMessageHandlerContext;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.dxp.impl.core.BizKey;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;

public class BizKeyParserTest {
    static {
        // The engine folders are set before Environment reads them, whichever test class runs first.
        TestSupport.init();
    }

    /** Runs BizKeyParser on the content with one Static and one XML key; returns "name=value" of dxp.bizKey. */
    private static List<String> parse(String content) throws Exception {
        MessageHandlerContext ctx = new DefaultMessageHandlerContext("bizkey-test");
        byte[] bytes = content.getBytes(StandardCharsets.UTF_8);
        ctx.content().write(bytes, 0, bytes.length);
        ctx.headers().putAll(DxpConstant.H_BizKeyDefinitions, Arrays.asList(
                new BizKey("channel", BizKey.Type.Static, "EDI"),
                new BizKey("orderNo", BizKey.Type.XML, "/Order/No")));
        new BizKeyParser(ctx).doHandle(ctx);
        List<BizKey> keys = ctx.headers().get(DxpConstant.H_BizKey);
        // The type is part of each string, so the checks also show what type every resulting key
        // carries.
        return keys.stream().map(k -> k.getName() + "=" + k.getValue() + ":" + k.getType()).collect(Collectors.toList());
    }

    @Test
    public void staticKeptXmlResolvedByXPath() throws Exception {
        // The XPath /Order/No resolves to "A-17", and the resolved key is reported with type
        // Static, not XML.
        assertEquals(Arrays.asList("channel=EDI:Static", "orderNo=A-17:Static"),
                parse("<Order><No>A-17</No></Order>"));
    }

    @Test
    public void nonXmlContentLeavesXmlKeyOut() throws Exception {
        // Only the Static key remains when the content cannot be parsed as XML.
        assertEquals(Arrays.asList("channel=EDI:Static"), parse("plain text, not xml"));
    }
}
