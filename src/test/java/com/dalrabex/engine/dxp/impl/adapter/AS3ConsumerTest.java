/*
 * Tests AS3Consumer by placing AS3 message files in the folders of an embedded Apache FtpServer
 * and running the consumer once per case. The server starts once per class with a plain listener
 * and an SSL listener, both on free ports, and a user as3 whose home holds pickup, temporary and
 * mdn. setUp empties those folders. upload writes a header block, a blank line and a DxpMsg body.
 * After execute, the cases check the pickup folder, the single MDN written back, the inbound
 * folder, and the error code and server status a failed run leaves.
 */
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
import com.dalrabex.engine.util.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.Collections;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.DefaultFtpReply;
import org.apache.ftpserver.ftplet.DefaultFtplet;
import org.apache.ftpserver.ftplet.FtpException;
import org.apache.ftpserver.ftplet.FtpRequest;
import org.apache.ftpserver.ftplet.FtpSession;
import org.apache.ftpserver.ftplet.FtpletResult;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;

/**
 * AS3Consumer against an FTP server on this machine whose user "as3" has pickup, temporary and mdn; its
 * second listener speaks explicit SSL with a certificate the JVM trusts and protects every transfer. The
 * server refuses to delete files named "stuck".
 */
public class AS3ConsumerTest extends ClientTestBase {
    private static Path home;
    private static FtpServer server;
    private static int port, sslPort;
    @Rule public final Timeout timeout = Timeout.seconds(60); // a run that never ends fails its case

    @BeforeClass
    public static void startFtpServer() throws Exception {
        home = Files.createTempDirectory(TestSupport.ROOT, "ftp");
        for (String folder : new String[]{"pickup", "temporary", "mdn"}) {
            Files.createDirectories(home.resolve(folder));
        }
        FtpServerFactory factory = new FtpServerFactory();
        ListenerFactory listener = new ListenerFactory();
        // Port 0 asks for a free port; the real ports are read back after the server starts.
        listener.setPort(0);
        // The default listener is created before the SSL settings are added, so it stays plain
        // even though the same factory is reused.
        factory.addListener("default", listener.createListener());
        Path store = home.resolve("ftps.p12");
        // keytool from the running JVM makes a self-signed RSA key for localhost. waitFor blocks
        // until the store file exists, before the SSL factory reads it.
        new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "keytool").toString(), "-genkeypair", "-keyalg", "RSA",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost", "-storepass", "secret", "-keystore", store.toString()).start().waitFor();
        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(store.toFile());
        ssl.setKeystorePassword("secret");
        ssl.setKeystoreType("PKCS12");
        listener.setSslConfiguration(ssl.createSslConfiguration());
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setImplicitSsl(true);
        listener.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        factory.addListener("ssl", listener.createListener());
        // The same store becomes the JVM trust store, so the consumer accepts the self-signed
        // certificate. stopFtpServer clears both properties.
        System.setProperty("javax.net.ssl.trustStore", store.toString());
        System.setProperty("javax.net.ssl.trustStorePassword", "secret");
        // DELE of any name containing "stuck" gets a 450 reply, and SKIP stops the delete, so the
        // file stays. Other deletes go on as usual.
        factory.getFtplets().put("stuck", new DefaultFtplet() {
            @Override
            public FtpletResult onDeleteStart(FtpSession session, FtpRequest request) throws FtpException {
                if (!request.getArgument().contains("stuck")) {
                    return FtpletResult.DEFAULT;
                }
                session.write(new DefaultFtpReply(450, "File busy."));
                return FtpletResult.SKIP;
            }
        });
        BaseUser user = new BaseUser();
        user.setName("as3");
        user.setPassword("secret");
        user.setHomeDirectory(home.toString());
        // Write permission lets the consumer store the MDN and remove the files it took.
        user.setAuthorities(Collections.singletonList(new WritePermission()));
        factory.setUserManager(new PropertiesUserManagerFactory().createUserManager());
        factory.getUserManager().save(user);
        server = factory.createServer();
        server.start();
        port = factory.getListener("default").getPort();
        sslPort = factory.getListener("ssl").getPort();
    }

    @AfterClass
    public static void stopFtpServer() {
        server.stop();
        System.clearProperty("javax.net.ssl.trustStore");
        System.clearProperty("javax.net.ssl.trustStorePassword");
    }

    @Before
    public void setUp() throws Exception {
        AdapterTestSupport.start();
        for (String folder : new String[]{"pickup", "temporary", "mdn"}) {
            for (File file : home.resolve(folder).toFile().listFiles()) {
                Files.delete(file.toPath());
            }
        }
    }

    private AS3Consumer consumer(String password) throws Exception {
        return consumer(password, port, 0);
    }

    private AS3Consumer consumer(String password, int port, int protocol) throws Exception {
        // The SSL case passes protocol 1 with sslPort, and the others pass 0 with the plain port.
        // A limit of 5 is more than any case uploads, so a single run can take every pickup file.
        load("test.as3", AS3Consumer.class, "{'processor':'scheduler','contextInitializer':'inbound','host':'localhost','port':" + port
                + ",'protocol':" + protocol + ",'username':'as3','password':'" + password + "','pickup':'/pickup','temporary':'/temporary','mdn':'/mdn','maxMessagesPerInterval':5}");
        return EngineConfigure.get("test.as3");
    }

    /** Writes an AS3 message with these header lines around the DxpMsg of that file name. */
    private static void upload(String path, String headers, String fileName) throws Exception {
        ByteArrayOutputStream message = new ByteArrayOutputStream();
        // Header lines end in CRLF, and an empty CRLF line separates them from the body, as a MIME
        // message expects.
        message.write((headers + "\r\nContent-Type: application/xml\r\n\r\n").getBytes(StandardCharsets.US_ASCII));
        message.write(AdapterTestSupport.dxpMsg(fileName));
        Files.write(home.resolve(path), message.toByteArray());
    }

    private static String mdn() throws Exception {
        File[] mdns = home.resolve("mdn").toFile().listFiles();
        // Exactly one MDN must exist; in the malformed case this also shows the bad message got
        // none.
        assertEquals(1, mdns.length);
        return new String(Files.readAllBytes(mdns[0].toPath()), StandardCharsets.US_ASCII);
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

        // Neither the taken file nor any temporary copy may remain after a successful run.
        assertEquals(0, home.resolve("pickup").toFile().list().length);
        assertEquals(0, home.resolve("temporary").toFile().list().length);
        File[] mdns = home.resolve("mdn").toFile().listFiles();
        assertEquals(1, mdns.length);
        String mdn = new String(Files.readAllBytes(mdns[0].toPath()), StandardCharsets.US_ASCII);
        assertTrue(mdn, mdn.contains("Original-Message-ID: <as3-1@partner>"));
        // The MIC is the SHA-1 of the body bytes alone, without the headers, in base64 followed by
        // ", sha1".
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
        // A rejected login also sets the inbound_protocol status row to -1.
        assertEquals(-1, ServerStatusMaintainer.status("inbound_protocol").getStatus());
    }

    @Test
    public void theMdnAnswersAMessageIdSpelledInAnotherCase() throws Exception {
        upload("pickup/m2.msg", "MESSAGE-ID: <as3-2@partner>", "m2.xml");
        consumer("secret").execute();
        // The MDN repeats the header name as spelled, so MESSAGE-ID comes back as
        // Original-MESSAGE-ID.
        assertTrue(mdn(), mdn().contains("Original-MESSAGE-ID: <as3-2@partner>"));
    }

    @Test
    public void aMalformedMessageLeavesTheNextOneToBeTaken() throws Exception {
        Path inbound = AdapterTestSupport.inboundFolder();
        // The unknown transfer encoding makes a.msg unreadable, yet b.msg in the same run must
        // still be answered and delivered.
        upload("pickup/a.msg", "Message-ID: <as3-3@partner>\r\nContent-Transfer-Encoding: x-unknown", "a.xml");
        upload("pickup/b.msg", "Message-ID: <as3-4@partner>", "b.xml");
        consumer("secret").execute();
        assertTrue(mdn(), mdn().contains("<as3-4@partner>"));
        poll(() -> Files.exists(inbound.resolve("b.xml")));
    }

    @Test
    public void aLeftoverTheServerWillNotDeleteEndsTheRun() throws Exception {
        // The leftover in temporary carries the engine name and contains "stuck", so the server
        // refuses to delete it. The run then ends before it takes pickup/stuck.msg, which stays.
        upload("temporary/" + Environment.ENGINE_NAME + "-stuck.msg", "Message-ID: <as3-5@partner>", "stuck.xml");
        upload("pickup/stuck.msg", "Message-ID: <as3-6@partner>", "stuck.xml");
        consumer("secret").execute();
        assertTrue(Files.exists(home.resolve("pickup/stuck.msg")));
    }

    @Test
    public void explicitSslTakesAMessageFromAServerThatProtectsTransfers() throws Exception {
        Path inbound = AdapterTestSupport.inboundFolder();
        upload("pickup/s.msg", "Message-ID: <as3-7@partner>", "s.xml");
        // Same flow over explicit SSL, where every data transfer is encrypted.
        consumer("secret", sslPort, 1).execute();
        assertTrue(mdn(), mdn().contains("<as3-7@partner>"));
        poll(() -> Files.exists(inbound.resolve("s.xml")));
    }
}
