/*
 * Tests AttachedDocumentRunTask as EngineConfigureHelper loads it from a URL-encoded JSON setting,
 * scanning a folder of AttachedDocument XML files into a destination folder. With TaskNote 0 or
 * empty, the output "<xml name>.pdf" is the PDF from BinaryData, or from the file named by
 * FileName inside the scan folder. A 2048-byte, space-padded XML trailer follows it, with the
 * MessageType but no BinaryData. With TaskNote 1 the XML is moved, with BinaryData filled from the
 * named PDF when it was empty. Each test needs the plugin licence option enabled, which setUp
 * registers and tearDown removes.
 */
package com.dalrabex.engine.dxp.impl.plugins.attachment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.dalrabex.TestSupport;
import com.dalrabex.engine.configure.EngineConfigureHelper;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.interaction.controller.license.PluginsLicenseOption;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.File;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class AttachedDocumentRunTaskTest {

    /**
     * Only a PDF header and some text, enough to compare the bytes that are copied.
     */
    private static final byte[] PDF = "%PDF-1.4 attachment".getBytes(StandardCharsets.US_ASCII);
    private static final String PDF64 = Base64.getEncoder().encodeToString(PDF);

    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    private File scan;
    private File dest;
    /**
     * One option per test instance, so the disabled-option test can switch it off before running.
     */
    private PluginsLicenseOption option = new PluginsLicenseOption();

    @Before
    public void setUp() throws Exception {
        option.setAttachmentEnabled(true);
        // The task reads this option from the test's licence options.
        TestSupport.options().put(PluginsLicenseOption.class, option);
        scan = tmp.newFolder("scan");
        dest = tmp.newFolder("dest");
    }

    @After
    public void tearDown() throws Exception {
        TestSupport.options().remove(PluginsLicenseOption.class);
    }

    /** The task as EngineConfigure builds it from a stored setting (URL-encoded JSON). */
    private AttachedDocumentRunTask task(String scanFolder, String destinationFolder, String msgType) throws Exception {
        Map<String, String> json = new HashMap<>();
        json.put("scanFolder", scanFolder);
        json.put("destinationFolder", destinationFolder);
        json.put("msgType", msgType);
        SettingBean setting = new SettingBean();
        setting.setKey("attachment.task");
        setting.setClazz(AttachedDocumentRunTask.class.getName());
        setting.setSettings(URLEncoder.encode(new ObjectMapper().writeValueAsString(json), "UTF-8"));
        // Loaded the same way a stored setting is, so JSON field names and URL encoding are
        // exercised too.
        return (AttachedDocumentRunTask) EngineConfigureHelper.loadBean(setting);
    }

    private void run() throws Exception {
        // "MT01" is the msgType the trailer must show as its MessageType.
        task(scan.getPath(), dest.getPath(), "MT01").execute();
    }

    private File xml(String name, String taskNote, String binaryData, String fileName) throws Exception {
        File f = new File(scan, name);
        // The TaskNote element is passed whole, so a test can give an empty "<TaskNote/>" as well
        // as a value.
        Files.write(f.toPath(), ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><AttachedDocument>" + taskNote
                + "<BinaryData>" + binaryData + "</BinaryData><FileName>" + fileName + "</FileName>"
                + "<DeclName>申报人</DeclName></AttachedDocument>").getBytes(StandardCharsets.UTF_8));
        return f;
    }

    private File pdf(File folder, String name) throws Exception {
        return Files.write(new File(folder, name).toPath(), PDF).toFile();
    }

    /** Checks dest/a.xml.pdf = PDF + 2048-byte space-padded trailer, and returns the trailer text. */
    private String trailerOf(String name) throws Exception {
        byte[] out = Files.readAllBytes(new File(dest, name).toPath());
        // The output is exactly the PDF followed by 2048 trailer bytes, so the PDF part is
        // compared by prefix.
        assertEquals(PDF.length + 2048, out.length);
        assertArrayEquals(PDF, Arrays.copyOf(out, PDF.length));
        // The last byte is a space, which shows the trailer is padded up to its fixed size.
        assertEquals(' ', out[out.length - 1]);
        // The trailer's bytes are decoded as UTF-8 and trimmed of their padding before the checks.
        String trailer = new String(out, PDF.length, 2048, StandardCharsets.UTF_8).trim();
        assertTrue(trailer.contains("<MessageType>MT01</MessageType>"));
        assertTrue(trailer.contains("<DeclName>申报人</DeclName>"));
        assertFalse(trailer.contains("BinaryData"));
        return trailer;
    }

    @Test
    public void taskNote0DecodesBinaryDataAndAppendsXmlTrailer() throws Exception {
        File a = xml("a.xml", "<TaskNote>0</TaskNote>", PDF64, "a.pdf");
        run();
        // After a successful run the source XML is gone from the scan folder.
        assertFalse(a.exists());
        assertTrue(trailerOf("a.xml.pdf").contains("<TaskNote>0</TaskNote>"));
    }

    @Test
    public void taskNote0ReadsPdfNamedByFileNameOnlyInsideScanFolder() throws Exception {
        File a = xml("a.xml", "<TaskNote>0</TaskNote>", "", "a.pdf");
        File aPdf = pdf(scan, "a.pdf");
        // "../x.pdf" names a file outside the scan folder, so b.xml is skipped: both files stay
        // and no output is written for it.
        File b = xml("b.xml", "<TaskNote>0</TaskNote>", "", "../x.pdf");
        File outside = pdf(tmp.getRoot(), "x.pdf");
        run();
        assertFalse(a.exists());
        assertFalse(aPdf.exists());
        trailerOf("a.xml.pdf");
        assertTrue(b.exists());
        assertTrue(outside.exists());
        assertFalse(new File(dest, "b.xml.pdf").exists());
    }

    @Test
    public void emptyTaskNoteCountsAs0() throws Exception {
        // An empty TaskNote element gives the same output as 0, and the trailer shows it as
        // "<TaskNote>0</TaskNote>".
        xml("a.xml", "<TaskNote/>", PDF64, "a.pdf");
        run();
        assertTrue(trailerOf("a.xml.pdf").contains("<TaskNote>0</TaskNote>"));
    }

    @Test
    public void taskNote1EmbedsPdfOrMovesXmlAsItIs() throws Exception {
        File a = xml("a.xml", "<TaskNote>1</TaskNote>", "", "a.pdf");
        File aPdf = pdf(scan, "a.pdf");
        File b = xml("b.xml", "<TaskNote>1</TaskNote>", PDF64, "b.pdf");
        byte[] bContent = Files.readAllBytes(b.toPath());
        run();
        assertFalse(a.exists());
        assertFalse(aPdf.exists());
        AttachedDocumentParser parser = new AttachedDocumentParser();
        parser.load(new File(dest, "a.xml"));
        // a.xml had no BinaryData, so the moved copy holds the Base64 of a.pdf, and a.pdf is
        // consumed.
        assertEquals(PDF64, parser.get().getBinaryData());
        assertEquals("a.pdf", parser.get().getFileName());
        assertFalse(b.exists());
        // b.xml already had BinaryData and arrives in dest byte for byte unchanged.
        assertArrayEquals(bContent, Files.readAllBytes(new File(dest, "b.xml").toPath()));
    }

    @Test
    public void failedMoveIntoDestinationKeepsSources() throws Exception {
        File a = xml("a.xml", "<TaskNote>0</TaskNote>", "", "a.pdf");
        File b = xml("b.xml", "<TaskNote>1</TaskNote>", "", "b.pdf");
        File aPdf = pdf(scan, "a.pdf");
        File bPdf = pdf(scan, "b.pdf");
        // The destination is a regular file, so nothing can be moved into it and all four source
        // files stay.
        task(scan.getPath(), pdf(tmp.getRoot(), "plain").getPath(), "MT01").execute();
        assertTrue(a.exists() && aPdf.exists() && b.exists() && bPdf.exists());
    }

    @Test
    public void missingSettingsOrFoldersMoveNothing() throws Exception {
        File a = xml("a.xml", "<TaskNote>0</TaskNote>", PDF64, "a.pdf");
        String missing = new File(tmp.getRoot(), "missing").getPath();
        // A null scan folder, destination or message type, or a folder that does not exist, each
        // leaves a.xml in place and dest empty.
        task(null, dest.getPath(), "MT01").execute();
        task(scan.getPath(), null, "MT01").execute();
        task(scan.getPath(), dest.getPath(), null).execute();
        task(missing, dest.getPath(), "MT01").execute();
        task(scan.getPath(), missing, "MT01").execute();
        assertTrue(a.exists());
        assertEquals(0, dest.list().length);
    }

    /**
     * With the attachment option disabled, execute throws an EngineError.
     */
    @Test(expected = EngineError.class)
    public void disabledAttachmentOptionIsRefused() throws Exception {
        option.setAttachmentEnabled(false);
        xml("a.xml", "<TaskNote>0</TaskNote>", PDF64, "a.pdf");
        run();
    }
}
