/*
 * Exercises the settings REST API as admin: create, read, paging by class, delete, JSON export and
 * import, and export to and import from a file. A setting is sent as a SettingBean whose settings
 * field holds URL-encoded JSON. One test runs EngineConfigureReloadTask until the engine shows the
 * saved producer and log level, then until the deleted producer is gone. Afterwards it resets the
 * store log level, which is shared static state.
 */
package com.dalrabex.interaction.controller.setting;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import ch.qos.logback.classic.Level;
import com.dalrabex.ClientTestBase;
import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigureReloadTask;
import com.dalrabex.engine.core.Producer;
import com.dalrabex.engine.logging.Logging;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import org.junit.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.web.client.TestRestTemplate;
import org.springframework.core.io.ByteArrayResource;
import org.springframework.http.HttpMethod;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.util.LinkedMultiValueMap;

public class SettingBeanManagementTest extends ClientTestBase {
    /**
     * Stored as the clazz of the producer setting; the reload is expected to turn that setting
     * into a producer for sender SETTINGTEST.
     */
    private static final String PRODUCER = "com.dalrabex.engine.dxp.impl.adapter.FileSystemProducer";
    private static final String LOGGING = "com.dalrabex.engine.logging.LoggingBean";

    @Autowired private TestRestTemplate rest;

    private TestRestTemplate admin() {
        return rest.withBasicAuth("admin", "admin123");
    }

    /**
     * The settings field holds URL-encoded UTF-8 JSON; for example {"store":"ERROR"} is sent as
     * %7B%22store%22%3A%22ERROR%22%7D.
     */
    private static SettingBean bean(String key, String clazz, String json) throws Exception {
        SettingBean bean = new SettingBean();
        bean.setKey(key);
        bean.setClazz(clazz);
        bean.setSettings(URLEncoder.encode(json, "UTF-8"));
        return bean;
    }

    /** Runs the engine's reload until the condition holds (the coordinator may run it too). */
    private static void reloadUntil(BooleanSupplier condition) throws Exception {
        // Checks the condition before each run and sleeps 100 ms after each one, giving up after
        // about five seconds.
        for (long end = System.currentTimeMillis() + 5000; !condition.getAsBoolean() && System.currentTimeMillis() < end; Thread.sleep(100)) {
            new EngineConfigureReloadTask().execute();
        }
        // Repeats the check so that a timeout fails the test instead of ending the loop silently.
        assertTrue(condition.getAsBoolean());
    }

    private List<String> exportedKeys() {
        return Arrays.stream(admin().getForObject("/rest/setting/export", SettingBean[].class))
                .map(SettingBean::getKey).collect(Collectors.toList());
    }

    @Test
    public void savedSettingsTakeEffectInTheEngineAndDeletedOnesAreDropped() throws Exception {
        // The sender value SETTINGTEST is the name Producer.hasProducer is asked about later; the
        // directory lies under the test root.
        String producer = "{\"processor\":\"message\",\"directory\":\"" + TestSupport.ROOT.resolve("fsp") + "\",\"sender\":\"SETTINGTEST\",\"any\":false}";
        // The POST returns the saved bean, so its key shows the save went through.
        assertEquals("settingtest.producer", admin().postForObject("/rest/setting", bean("settingtest.producer", PRODUCER, producer), SettingBean.class).getKey());
        admin().postForObject("/rest/setting", bean("settingtest.logging", LOGGING, "{\"store\":\"ERROR\"}"), SettingBean.class);
        try {
            assertEquals(PRODUCER, admin().getForObject("/rest/setting/settingtest.producer", SettingBean.class).getClazz());
            // The page comes back as a map whose content list holds the settings of that class;
            // this key is expected first on page 0.
            Map<?, ?> page = admin().getForObject("/rest/setting?clazz=" + LOGGING + "&page=0&size=10", Map.class);
            assertEquals("settingtest.logging", ((Map<?, ?>) ((List<?>) page.get("content")).get(0)).get("key"));

            // Both the producer and the ERROR level for the store logger must appear before the
            // test moves on.
            reloadUntil(() -> Producer.hasProducer("SETTINGTEST") && Logging.LOG_Store.getLevel() == Level.ERROR);

            admin().delete("/rest/setting/settingtest.producer");
            admin().delete("/rest/setting/settingtest.logging");
            assertEquals(HttpStatus.NOT_FOUND, admin().getForEntity("/rest/setting/settingtest.producer", String.class).getStatusCode());
            // Only the producer's removal is waited for; the log level is reset directly in the
            // finally block.
            reloadUntil(() -> !Producer.hasProducer("SETTINGTEST"));
        } finally {
            // Runs even if an assertion fails, so later tests do not see the store logger left at
            // ERROR.
            Logging.LOG_Store.setLevel(Level.WARN);
        }
    }

    @Test
    public void aPersistentSettingCannotBeDeletedAndAMissingKeyIsNotFound() {
        // exchange is used instead of delete() because delete() does not return the status;
        // dxpsystem is expected to refuse deletion with 403.
        assertEquals(HttpStatus.FORBIDDEN, admin().exchange("/rest/setting/dxpsystem", HttpMethod.DELETE, null, String.class).getStatusCode());
        // The refused delete must leave the setting readable.
        assertEquals(HttpStatus.OK, admin().getForEntity("/rest/setting/dxpsystem", String.class).getStatusCode());
        assertTrue(admin().getForObject("/rest/setting/setting.license.bean", SettingBean.class).isPersistent());
        assertEquals(HttpStatus.NOT_FOUND, admin().getForEntity("/rest/setting/settingtest.nosuch", String.class).getStatusCode());
    }

    @Test
    public void exportAndImportAsJson() throws Exception {
        // The import takes a plain JSON list of settings.
        admin().postForEntity("/rest/setting/import", Arrays.asList(bean("settingtest.imported", LOGGING, "{}")), Void.class);
        List<String> keys = exportedKeys();
        assertTrue(keys.contains("settingtest.imported"));
        // The export holds existing settings as well as the one just imported.
        assertTrue(keys.contains("setting.license.bean"));
        admin().delete("/rest/setting/settingtest.imported");
    }

    @Test
    public void exportToAFileAndImportAnUploadedFileReplacingNonPersistentSettings() throws Exception {
        ResponseEntity<byte[]> exported = admin().getForEntity("/rest/setting/export/file", byte[].class);
        // The file name is taken from a header of the form attachment;filename=<name>.
        String name = exported.getHeaders().getFirst("Content-Disposition").replace("attachment;filename=", "");
        Path written = TestSupport.ROOT.resolve("exporting").resolve(name);
        // The download must match, byte for byte, the copy the server wrote under the exporting
        // folder.
        assertArrayEquals(Files.readAllBytes(written), exported.getBody());

        // Saved after the export, so it is absent from the uploaded list; the import is then
        // expected to remove it.
        admin().postForObject("/rest/setting", bean("settingtest.replaced", LOGGING, "{}"), SettingBean.class);
        List<SettingBean> upload = new ArrayList<>(Arrays.asList(new ObjectMapper().readValue(exported.getBody(), SettingBean[].class)));
        upload.add(bean("settingtest.uploaded", LOGGING, "{}"));
        LinkedMultiValueMap<String, Object> form = new LinkedMultiValueMap<>();
        // A ByteArrayResource has no filename by default, and without one the multipart part is
        // not sent as a file upload.
        form.add("settingsFile", new ByteArrayResource(new ObjectMapper().writeValueAsBytes(upload)) {
            @Override
            public String getFilename() {
                return "settings.json";
            }
        });
        // Jackson reads the JSON number 200 as an Integer, so it equals the boxed expected value.
        assertEquals(200, admin().postForObject("/rest/setting/import/file", form, Map.class).get("status"));

        List<String> keys = exportedKeys();
        assertTrue(keys.contains("settingtest.uploaded"));
        assertFalse(keys.contains("settingtest.replaced"));
        // dxpsystem must still be present after the import has replaced the other settings.
        assertTrue(keys.contains("dxpsystem"));
        admin().delete("/rest/setting/settingtest.uploaded");
    }
}
