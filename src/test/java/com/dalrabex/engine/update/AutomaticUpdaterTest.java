/*
 * Runs the automatic updater against a local HTTP update center and checks what each run leaves
 * behind: a downloaded patch file, a "newVersionRestartWarning" event and a "patch.information"
 * setting. setUp records the shared configuration's update URI and local folder and points
 * downloads at a temporary folder. tearDown puts both values back, removes the event and the
 * setting, and reloads the engine configuration. Each test serves a patch, a bare version header
 * or nothing, calls execute() once or more, and then inspects the download folder and the two
 * repositories.
 */
package com.dalrabex.engine.update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.configuration.AutomaticUpdaterConfiguration;
import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.EventsRepository;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;
import com.dalrabex.stubs.UpdateCenterStub;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.springframework.beans.factory.annotation.Autowired;

public class AutomaticUpdaterTest extends ClientTestBase {
    /**
     * Written as the served patch file, then compared byte for byte with the file the updater
     * stores.
     */
    private static final byte[] PATCH = "patch 1.0.3".getBytes(StandardCharsets.US_ASCII);

    @Rule public TemporaryFolder tmp = new TemporaryFolder();
    @Autowired private AutomaticUpdaterConfiguration configuration;
    @Autowired private EventsRepository events;
    @Autowired private SettingBeanRepository settings;

    private String uri;
    private String localDir;
    private File patches;
    private File downloads;
    private UpdateCenterStub center;

    /**
     * The configuration bean is shared by the whole run, so its original URI and local folder are
     * kept here for tearDown to restore. The licence granted here is revoked in tearDown.
     */
    @Before
    public void setUp() throws Exception {
        TestSupport.grantLicence();
        uri = configuration.getUri();
        localDir = configuration.getLocalDir();
        patches = tmp.newFolder("center");
        downloads = tmp.newFolder("downloads");
        configuration.setLocalDir(downloads.getPath());
    }

    @After
    public void tearDown() throws Exception {
        // Null when no stub was started, or when a test already stopped the stub and cleared the
        // field itself.
        if (center != null) {
            center.stop();
        }
        configuration.setUri(uri);
        configuration.setLocalDir(localDir);
        if (events.exists("newVersionRestartWarning")) {
            events.delete("newVersionRestartWarning");
        }
        // The setting is marked deleted with a fresh modified time instead of being removed. The
        // reload task then runs so the engine configuration reflects the deletion before the next
        // test.
        SettingBean info = settings.findOne("patch.information");
        if (info != null) {
            info.setDeleted(true);
            info.setModified(System.currentTimeMillis());
            settings.save(info);
            new EngineConfigureReloadTask().execute();
        }
        TestSupport.revokeLicence();
    }

    /**
     * Binding to port 0 lets the system pick an unused port. The socket is closed on return, so
     * the number is free for a stub or server to bind next.
     */
    private static int freePort() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            return socket.getLocalPort();
        }
    }

    /** The stand-in on a free port, serving the given patch from its folder. */
    private void serve(UpdateCenterStub stub, String name) throws Exception {
        // The tests use names such as "1021-1.0.3.zip". For that name they expect internal version
        // 1021 and version 1.0.3 to be recorded and the download to be stored as "1.0.3.zip".
        Files.write(new File(patches, name).toPath(), PATCH);
        // The field is set before start(), so tearDown still stops the stub if a later step fails.
        center = stub;
        center.start();
    }

    private void serve(String name) throws Exception {
        int port = freePort();
        // The URI is set before the stub is built, so the updater created next contacts this port.
        configuration.setUri("http://localhost:" + port + "/update");
        serve(new UpdateCenterStub(port, patches.toPath()), name);
    }

    private void assertNothingChanged() {
        assertEquals(0, downloads.list().length);
        assertNull(events.findOne("newVersionRestartWarning"));
        assertNull(settings.findOne("patch.information"));
    }

    /**
     * Returning normally fails the test. Any EngineError with a different code also fails it,
     * through the assertion.
     */
    private static void assertRefused(AutomaticUpdater updater) {
        try {
            updater.execute();
            fail();
        } catch (EngineError e) {
            assertEquals(EngineErrorCode.M_UpdateCenter_Download, e.code());
        }
    }

    @Test
    public void newerPatchIsDownloadedCheckedAnnouncedAndRecorded() throws Exception {
        // The test expects 1021 to count as newer than the installed version, while the next test
        // expects 1020 not to.
        serve("1021-1.0.3.zip");
        new AutomaticUpdater().execute();

        assertArrayEquals(PATCH, Files.readAllBytes(new File(downloads, "1.0.3.zip").toPath()));
        Events event = events.findOne("newVersionRestartWarning");
        assertFalse(event.isRead());
        assertEquals("E000010", event.getCode());
        assertTrue(event.getMessage().endsWith("1.0.3"));
        SettingBean setting = settings.findOne("patch.information");
        assertEquals(PatchInformation.class.getName(), setting.getClazz());
        // The setting holds URL-encoded JSON, so it is decoded before Jackson maps it back to
        // PatchInformation.
        PatchInformation info = new ObjectMapper().readValue(URLDecoder.decode(setting.getSettings(), "UTF-8"), PatchInformation.class);
        assertEquals(1021L, info.getInternalVersion());
        assertEquals("1.0.3", info.getVersion());
    }

    @Test
    public void unreadEventHoldsTheNextRunAndTheLoadedPatchIsAnnouncedAgainWithoutTheServer() throws Exception {
        serve("1021-1.0.3.zip");
        new AutomaticUpdater().execute();
        center.stop();
        center = null;
        long published = events.findOne("newVersionRestartWarning").getTimestamp();

        new AutomaticUpdater().execute();
        assertEquals(published, events.findOne("newVersionRestartWarning").getTimestamp());

        Events event = events.findOne("newVersionRestartWarning");
        event.setRead(true);
        events.save(event);
        // Loads the "patch.information" written by the first run into EngineConfigure, which the
        // assertion below checks before the third run.
        new EngineConfigureReloadTask().execute();
        assertEquals(1021L, EngineConfigure.<PatchInformation>get("patch.information").getInternalVersion());
        // Lets the clock advance at least one millisecond, so a republished event has a timestamp
        // strictly greater than the first one.
        Thread.sleep(2);
        new AutomaticUpdater().execute();

        event = events.findOne("newVersionRestartWarning");
        assertFalse(event.isRead());
        assertTrue(event.getTimestamp() > published);
        assertTrue(event.getMessage().endsWith("1.0.3"));
    }

    @Test
    public void noNewerVersionDownloadsNothing() throws Exception {
        serve("1020-1.0.2.zip");
        new AutomaticUpdater().execute();
        assertNothingChanged();
    }

    @Test
    public void aNewerVersionWhosePatchIsNotServedChangesNothing() throws Exception {
        int port = freePort();
        configuration.setUri("http://localhost:" + port + "/update");
        HttpServer server = HttpServer.create(new InetSocketAddress(port), 0);
        // Every request is told version 1021 is available. GET answers 200 and other methods 304,
        // in both cases with no body, since -1 means no response body. The updater must finish
        // without error and without changing anything.
        server.createContext("/", e -> {
            e.getResponseHeaders().set("Version", "1021");
            e.sendResponseHeaders("GET".equals(e.getRequestMethod()) ? 200 : 304, -1);
            e.close();
        });
        server.start();
        try {
            new AutomaticUpdater().execute();
        } finally {
            server.stop(0);
        }
        assertNothingChanged();
    }

    @Test
    public void patchWithWrongMd5IsRefused() throws Exception {
        int port = freePort();
        configuration.setUri("http://localhost:" + port + "/update");
        // The override makes the checksum the stub advertises differ from the patch content, so
        // the download must be refused.
        serve(new UpdateCenterStub(port, patches.toPath()) {
            @Override
            protected String md5(byte[] content) {
                return "00000000000000000000000000000000";
            }
        }, "1021-1.0.3.zip");
        assertRefused(new AutomaticUpdater());
        assertNothingChanged();
    }

    @Test
    public void silentAddressChangesNothing() throws Exception {
        // Nothing listens on the freed port, so the connection fails; the updater must raise the
        // download error and leave no trace.
        configuration.setUri("http://localhost:" + freePort() + "/update");
        assertRefused(new AutomaticUpdater());
        assertNothingChanged();
    }
}
