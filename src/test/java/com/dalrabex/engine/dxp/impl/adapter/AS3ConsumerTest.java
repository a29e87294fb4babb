package com.dalrabex.engine.dxp.impl.adapter;

import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.ORIGINAL;
import static com.dalrabex.TestSupport.poll;
import static com.dalrabex.engine.dxp.impl.adapter.AdapterTestSupport.load;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.service.impl.ServerStatusMaintainer;
import com.dalrabex.engine.error.EngineError;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** AS3Consumer against an FTP server on this machine whose user "as3" has pickup, temporary and mdn. */
public class AS3ConsumerTest extends ClientTestBase {
    private static Path home;
    private static FtpServer server;
    private static int port;

    @BeforeClass
    public static void startFtpServer() throws Exception {
        home = Files.createTempDirectory(TestSupport.ROOT, "ftp");
        for (String folder : new String[]{"pickup", "temporary", "mdn"}) {
            Files.createDirectories(home.resolve(folder));
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        listener.setPort(0);
        factory.addListener("default", listener.createListener());
        BaseUser user = new BaseUser();
        user.setName("as3");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
    }

    @AfterClass
    public static void stopFtpServer() {
        server.stop();
    }

    @Before
    public void setUp() throws Exception {
        AdapterTestSupport.start();
    }

    private AS3Consumer consumer(String password) throws Exception {
        load("test.as3", AS3Consumer.class, "{'processor':'scheduler','contextInitializer':'inbound','host':'localhost','port':" + port
                + ",'protocol':0,'username':'as3','password':'" + password + "','pickup':'/pickup','temporary':'/temporary','mdn':'/mdn','maxMessagesPerInterval':5}");
        return EngineConfigure.get("test.as3");
    }

    @Test
    public void messageIsPickedUpAnsweredWithAnMdnAndWrittenToTheDefaultFolder() throws Exception {
        Path inbound = AdapterTestSupport.inboundFolder();
        byte[] body = AdapterTestSupport.dxpMsg("as3.xml");
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        message.write("Message-ID: <as3-1@partner>\r\nAS3-From: PARTNER\r\nContent-Type: application/xml\r\n\r\n".getBytes(StandardCharsets.US_ASCII));
        message.write(body);
        Files.write(home.resolve("pickup/m1.msg"), message.toByteArray());

        consumer("secret").execute();

        assertEquals(0, home.resolve("pickup").toFile().list().length);
        assertEquals(0, home.resolve("temporary").toFile().list().length);
        File[] mdns = home.resolve("mdn").toFile().listFiles();
        assertEquals(1, mdns.length);
        String mdn = new String(Files.readAllBytes(mdns[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(mdn, mdn.contains("Original-Message-ID: <as3-1@partner>"));
        assertTrue(mdn, mdn.contains("Received-Content-MIC: "
                + Base64.getEncoder().encodeToString(MessageDigest.getInstance("SHA-1").digest(body)) + ", sha1"));
        poll(() -> Files.exists(inbound.resolve("as3.xml")));
        assertArrayEquals(ORIGINAL, Files.readAllBytes(inbound.resolve("as3.xml")));
    }

    @Test
    public void wrongPasswordFailsTheRunAndMarksInboundRed() throws Exception {
        try {
            consumer("wrong").execute();
            fail();
        } catch (EngineError expected) {
            assertEquals("M000020", expected.code().getCode());
        }
        assertEquals(-1, ServerStatusMaintainer.status("inbound_protocol").getStatus());
    }
}
