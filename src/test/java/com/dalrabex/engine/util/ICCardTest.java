/*
 * Exercises IC-card signing and checking by running DXP handlers directly on hand-built message
 * contexts: Base64Encoder then DxpMsgBuilder outbound, and DxpMsgParser then Base64Decoder
 * inbound. Each test loads a DxpParty with its own card, sign and verify flags as "dxpsystem". The
 * party that was configured before the test is kept and put back afterwards. ICCardHelper is a
 * single instance for the whole run, so the PIN test clears its stored state first, and the other
 * tests validate the PIN directly before building messages.
 */
package com.dalrabex.engine.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.configure.EngineConfigureTestSupport;
import com.dalrabex.engine.core.MessageHandlerContext;
import com.dalrabex.engine.core.service.impl.EventsCenter;
import com.dalrabex.engine.dxp.impl.DxpMessageHandlerContextInitializer;
import com.dalrabex.engine.dxp.impl.adapter.FileSystemConsumer;
import com.dalrabex.engine.dxp.impl.core.CertFile;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.dxp.impl.core.DxpParty;
import com.dalrabex.engine.dxp.impl.handler.Base64Decoder;
import com.dalrabex.engine.dxp.impl.handler.Base64Encoder;
import com.dalrabex.engine.dxp.impl.handler.DxpMsgBuilder;
import com.dalrabex.engine.dxp.impl.handler.DxpMsgParser;
import com.dalrabex.engine.error.EngineError;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.FileSystemResource;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;
import org.w3c.dom.Document;

/**
 * IC card through the stand-in card (stubs/iccard): PIN check, card number and signature on the
 * outbound DxpMsg, verification of the inbound one against the uploaded certificate.
 */
public class ICCardTest extends ClientTestBase {
    /**
     * Accepted by the card in these tests: validation with it succeeds and with another value
     * fails.
     */
    private static final String PIN = "88888888";
    /**
     * Namespace used to find the Signature element in a built message.
     */
    private static final String SIG_NS = "http://www.w3.org/2000/09/xmldsig#";

    @Autowired private TestRestTemplate rest;
    /**
     * The party configured before each test, or null if none was; restored after the test.
     */
    private DxpParty plain;

    @Before
    public void keepPlainParty() {
        plain = EngineConfigure.get("dxpsystem");
    }

    @After
    public void restorePlainParty() throws Exception {
        // With no earlier party, one with all three flags off is loaded, so later tests do not
        // inherit signing or verification.
        EngineConfigureTestSupport.load("dxpsystem", plain != null ? plain : party(false, false, false));
        TestSupport.revokeLicence();
    }

    /**
     * The tests show what each flag governs: sendIcCard adds an IcCard element to outbound
     * messages, signFile adds a Signature, and verifyFile makes the inbound parser check it.
     */
    private static DxpParty party(boolean sendIcCard, boolean signFile, boolean verifyFile) {
        DxpParty party = new DxpParty();
        party.setLocalPartyId("LOCAL01");
        party.setRemotePartyId("DXPREMOTE");
        party.setSendIcCard(sendIcCard);
        party.setSignFile(signFile);
        party.setVerifyFile(verifyFile);
        return party;
    }

    private static MessageHandlerContext context(String direction, byte[] content) throws Exception {
        DxpMessageHandlerContextInitializer initializer = new DxpMessageHandlerContextInitializer();
        initializer.setDirection(direction);
        // The context is built with a direction ("O" or "I") and a reschedule initializer name,
        // and the given bytes become its content for the handlers to read.
        initializer.setRescheduleContextInitializer("rescheduled");
        MessageHandlerContext ctx = initializer.newContext();
        ctx.content().write(content, 0, content.length);
        return ctx;
    }

    /**
     * Drains the content in 4096-byte chunks. The loop stops on any read result of zero or less,
     * not only on -1.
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

    /** Outbound DxpMsg of the payload, built as the outbound chain does. */
    private static String outbound(String payload) throws Exception {
        MessageHandlerContext out = context("O", payload.getBytes(StandardCharsets.UTF_8));
        // Headers the builder uses: file name, a non-text payload, a single receiver and a message
        // type.
        out.headers().put(DxpConstant.H_FileName, "order.xml");
        out.headers().put(DxpConstant.H_IsText, false);
        out.headers().putAll(DxpConstant.H_ReceiverIds, Collections.singletonList("RECV02"));
        out.headers().put(DxpConstant.H_MsgType, "ORDER01");
        // The encoder runs first, so the Data element the builder writes carries the Base64 form
        // of the payload, which the tampering test relies on.
        new Base64Encoder(out).doHandle(out);
        new DxpMsgBuilder(out).doHandle(out);
        return new String(bytes(out), StandardCharsets.UTF_8);
    }

    private static String inbound(String xml) throws Exception {
        MessageHandlerContext in = context("I", xml.getBytes(StandardCharsets.UTF_8));
        // Reverses the outbound order: the parser runs first and, with verifyFile set, rejects a
        // message that fails verification; the decoder then restores the payload.
        new DxpMsgParser(in).doHandle(in);
        new Base64Decoder(in).doHandle(in);
        return new String(bytes(in), StandardCharsets.UTF_8);
    }

    @Test
    public void consumerWaitsForThePinAndOnlyTheRightPinValidates() throws Exception {
        for (String name : new String[]{"storedCardNo", "storedPassword"}) { // the helper is shared by the whole run
            // Clears the stored card number and PIN, so the consumer sees an unvalidated card no
            // matter what earlier tests did.
            Field field = ICCardHelper.class.getDeclaredField(name);
            field.setAccessible(true);
            field.set(ICCardHelper.instance(), null);
        }
        TestSupport.grantLicence();
        // Only signing is on, yet the consumer must refuse to run with M000011 while the PIN is
        // unvalidated, and record the same code under the "ICCardPasswordValidation" event.
        EngineConfigureTestSupport.load("dxpsystem", party(false, true, false));
        try {
            new FileSystemConsumer().execute();
            fail("consumer ran before the PIN was validated");
        } catch (EngineError ex) {
            assertEquals("M000011", ex.code().getCode());
        }
        assertEquals("M000011", EventsCenter.get("ICCardPasswordValidation").getCode());

        TestRestTemplate admin = rest.withBasicAuth("admin", "admin123");
        // A wrong PIN may give any status except OK, and must leave the helper unvalidated.
        assertNotEquals(HttpStatus.OK, validate(admin, "12345678"));
        assertFalse(ICCardHelper.instance().isValidated());
        assertEquals(HttpStatus.OK, validate(admin, PIN));
        assertTrue(ICCardHelper.instance().isValidated());
    }

    /** The PIN goes in the form body, not in the URL. */
    private static HttpStatus validate(TestRestTemplate admin, String pin) {
        // A multi-value map makes the template send a form-encoded body.
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("password", pin);
        return admin.postForEntity("/rest/dxp/security/password/validate", form, String.class).getStatusCode();
    }

    @Test
    public void outboundMessageCarriesCardNumberAndSignature() throws Exception {
        ICCardHelper.instance().validate(PIN);
        EngineConfigureTestSupport.load("dxpsystem", party(true, true, false));
        Document doc = parse(outbound("<Order/>"));

        X509Certificate card;
        try (FileInputStream in = new FileInputStream("stubs/iccard/card.pem")) {
            card = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        // The IcCard text must equal the card certificate's serial number in lowercase hexadecimal
        // without leading zeros, as BigInteger.toString(16) gives it.
        assertEquals(card.getSerialNumber().toString(16),
                doc.getElementsByTagNameNS("http://www.chinaport.gov.cn/dxp", "IcCard").item(0).getTextContent());
        // The Signature must be a direct child of the root element.
        assertEquals(doc.getDocumentElement(), doc.getElementsByTagNameNS(SIG_NS, "Signature").item(0).getParentNode());
    }

    @Test
    public void uploadedCertificateVerifiesSignedInboundAndRefusesAChangedOne() throws Exception {
        byte[] pem = Files.readAllBytes(Paths.get("stubs/iccard/card.pem"));
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        form.add("certificateFile", new FileSystemResource("stubs/iccard/card.pem"));
        // The certificate goes up as a multipart file. After the reload, the stored CertFile
        // content must be the Base64 of the whole PEM file.
        ResponseEntity<String> uploaded = rest.withBasicAuth("admin", "admin123")
                .postForEntity("/rest/dxp/security/cert/upload", form, String.class);
        assertEquals(HttpStatus.OK, uploaded.getStatusCode());
        new EngineConfigureReloadTask().execute();
        assertEquals(Base64.getEncoder().encodeToString(pem), EngineConfigure.<CertFile>get("dxp.cert.file").getContent());

        ICCardHelper.instance().validate(PIN);
        EngineConfigureTestSupport.load("dxpsystem", party(false, true, true));
        String xml = outbound("<Order>A-17</Order>");
        // With signing and verification both on, the round trip must give back the payload
        // unchanged.
        assertEquals("<Order>A-17</Order>", inbound(xml));

        String data = parse(xml).getElementsByTagNameNS("http://www.chinaport.gov.cn/dxp", "Data").item(0).getTextContent();
        // Swaps the Base64 data for that of a different payload and keeps the signature, so
        // verification must fail with M000022. replace() changes every occurrence of the old data
        // string.
        String changed = xml.replace(data, Base64.getEncoder().encodeToString("<Order>B-99</Order>".getBytes(StandardCharsets.UTF_8)));
        try {
            inbound(changed);
            fail("a changed message passed verification");
        } catch (EngineError ex) {
            assertEquals("M000022", ex.code().getCode());
        }
    }

    private static Document parse(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        // Without namespace awareness, the getElementsByTagNameNS lookups in these tests would
        // find no elements.
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
