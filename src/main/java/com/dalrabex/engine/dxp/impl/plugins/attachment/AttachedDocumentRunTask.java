/*
 * Turns attachment XML files found in a scan folder into outgoing files in a destination folder,
 * as a scheduled task. Each run checks the plugin license, then the three configured properties,
 * then parses every .xml file with AttachedDocumentParser and branches on its TaskNote. For "0"
 * the PDF, decoded from the XML's Base64 binary data or read from a PDF file beside it, is written
 * with the formatted XML appended as a 2048-byte trailer. For "1" the XML is passed on, with a PDF
 * file beside it Base64-encoded into it when the XML carries no binary data. Built output is
 * written under a .tmp folder inside the scan folder, renamed into the destination, and only then
 * are the inputs deleted; a failure on one file is logged and the loop moves on.
 */
package com.dalrabex.engine.dxp.impl.plugins.attachment;

import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.controller.license.PluginsLicenseOption;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Base64;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All three properties must be non-empty and both folders must exist before any file is touched; a
 * missing setting ends the run at debug level, a missing folder at error level, and the next
 * scheduled run tries again.
 */
public class AttachedDocumentRunTask extends ScheduledTask {

    /**
     * Folder read for input XML; it also resolves the PDF files named inside the XML and holds the
     * .tmp working folder.
     */
    private String scanFolder;
    private String destinationFolder;
    /**
     * Message type stamped onto every parsed document, overriding what the XML carried.
     */
    private String msgType;

    /**
     * Compared against the lower-cased file name, so "A.XML" and "a.xml" both match.
     */
    private final static String XML_EXTENSION = ".xml" ;

    public String getScanFolder() {
        return scanFolder;
    }

    public void setScanFolder(String scanFolder) {
        this.scanFolder = scanFolder;
    }

    public String getDestinationFolder() {
        return destinationFolder;
    }

    public void setDestinationFolder(String destinationFolder) {
        this.destinationFolder = destinationFolder;
    }

    public String getMsgType() {
        return msgType;
    }

    public void setMsgType(String msgType) {
        this.msgType = msgType;
    }

    /**
     * The logger is keyed to AttachedDocument, so this task's output appears under that class's
     * logger name rather than its own.
     */
    private static final Logger log = LoggerFactory.getLogger(AttachedDocument.class);

    /**
     * Compares canonical paths, so "..", redundant separators and symbolic links are resolved
     * before the check. Path.startsWith matches whole name elements: with scanFolder "/data/in",
     * "/data/in/a.pdf" passes, while "/data/in/../x.pdf" (canonical "/data/x.pdf") and
     * "/data/inbox/a.pdf" fail. The scan folder itself is refused, and any IOException from
     * canonicalisation counts as outside.
     */
    private boolean isInsideScanFolder(File f) {
        try {
            Path base = new File(scanFolder).getCanonicalFile().toPath();
            Path target = f.getCanonicalFile().toPath();
            return target.startsWith(base) && !target.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void execute() throws EngineError {
        // The license is checked on every run before the configuration, so a missing or disabled
        // attachment option raises EngineError even when no folder is set.
        PluginsLicenseOption pluginsLicenseOption = LicenseValidator.INSTANCE.option(PluginsLicenseOption.class);
        if (pluginsLicenseOption == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License is null.");
        }
        if (!pluginsLicenseOption.isAttachmentEnabled()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Option[Plugin Attachment] is disabled.");
        }

        if (scanFolder == null || scanFolder.length() == 0) {
            log.debug("ScanFolder is not set yet.");
            return;
        }

        if (destinationFolder == null || destinationFolder.length() == 0) {
            log.debug("DestinationFolder is not set yet.");
            return;
        }

        if (msgType == null || msgType.length() == 0) {
            log.debug("MsgType is not set yet.");
            return;
        }

        // Only existence is tested here; a scan folder that is a plain file is caught by listFiles
        // below.
        if (!Files.exists(Paths.get(scanFolder))) {
            log.error("ScanFolder doesn't exist!!! [" + scanFolder + "]");
            return;
        }
        if (!Files.exists(Paths.get(destinationFolder))) {
            log.error("DestinationFolder doesn't exist!!! [" + destinationFolder + "]");
            return;
        }

        File file = new File(scanFolder);
        // listFiles returns null when the path is not a readable directory, for example a plain
        // file; like a missing folder, that is logged and the run ends.
        File[] tempList = file.listFiles();
        if (tempList == null) {
            log.error("ScanFolder is not a readable directory!!! [" + scanFolder + "]");
            return;
        }

        // The .tmp working folder also appears in this listing but is skipped because its name has
        // no .xml ending.
        for (File current : tempList) {
            if (current.getName().toLowerCase().endsWith(XML_EXTENSION)) {
                String fileName = current.getName();
                log.debug("当前目录文件： " + current.getAbsolutePath() );

                AttachedDocumentParser parser = new AttachedDocumentParser();
                // Re-checking existence skips a file removed between the directory listing and its
                // turn in the loop.
                File xmlDoc = new File(current.getAbsolutePath());
                if (xmlDoc.exists()) {
                    try {
                        parser.load(xmlDoc);
                        AttachedDocument ad = parser.get();
                        // Set before formatXML receives the document, so the configured type is
                        // what the "0" branch writes into the trailer.
                        ad.setMessageType(msgType);
                        log.debug("======================================================================");
                        log.debug("TaskNote: " + ad.getTaskNote());
                        String binaryData = ad.getBinaryData();
                        // Only the first 1000 characters are logged, because the Base64 payload
                        // can be as large as the whole PDF.
                        log.debug("Binary Data(1000 Characters): " + (binaryData.length() > 1000 ? binaryData.substring(0,1000) : binaryData));
                        log.debug("getMessageType: " + ad.getMessageType() );
                        log.debug("getMasterCustomsCode: " + ad.getMasterCustomsCode());
                        log.debug("getPreEntryId: " + ad.getPreEntryId());
                        log.debug("getEntryId: " + ad.getEntryId());
                        log.debug("getFileName: " + ad.getFileName());
                        log.debug("getFormatType: " + ad.getFormatType());
                        log.debug("getTradeCode: " + ad.getTradeCode());
                        log.debug("getGroupId: " + ad.getGroupId());
                        log.debug("getTradeFileName: " + ad.getTradeFileName());
                        log.debug("getDeclType: " + ad.getDeclType());
                        log.debug("getDeclTime: " + ad.getDeclTime());
                        log.debug("getDeclCode: " + ad.getDeclCode());
                        log.debug("getDeclName: " + ad.getDeclName());
                        log.debug("getFileType: " + ad.getFileType());
                        log.debug("getFileSource: " + ad.getFileSource());
                        log.debug("getOpNote: " + ad.getOpNote());
                        log.debug("======================================================================");

                        // An empty TaskNote is treated as "0". Any value other than "0" or "1"
                        // falls through both branches, so that XML stays in the scan folder and is
                        // parsed again on every run.
                        if (ad.getTaskNote().isEmpty()) {
                            log.info("TaskNote is Empty, using 0 as default.");
                            ad.setTaskNote("0");
                        }

                        if (ad.getTaskNote().equals("0")) {
                            log.debug("TaksNote: 0 处理流程");

                            byte[] originalPDF = null;
                            int length = 0;
                            // The PDF comes from one of two sources: embedded Base64 text in the
                            // XML, or a file in the scan folder named by the XML's FileName.
                            // length only feeds the log line below.
                            if (ad.getBinaryData().length() != 0) {
                                log.debug("BinaryData不为空，base64字符串解码");
                                InputStream isPDF = null;
                                ByteArrayOutputStream osPDF = null;
                                try {
                                    // Base64 text is ASCII, so the platform default charset of
                                    // getBytes does not change the bytes.
                                    isPDF = new ByteArrayInputStream(ad.getBinaryData().getBytes());
                                    osPDF = new ByteArrayOutputStream();
                                    // Decodes through the basic Base64 decoder. Its wrapped stream
                                    // reads until end of input and raises IOException on
                                    // characters outside the alphabet, line breaks included. That
                                    // error is logged here, and originalPDF stays null.
                                    try (InputStream inputStream = Base64.getDecoder().wrap(isPDF)) {
                                        byte[] buf = new byte[1024];
                                        int len;
                                        while ((len = inputStream.read(buf)) > 0) {
                                            osPDF.write(buf, 0, len);
                                        }
                                    }
                                    originalPDF = osPDF.toByteArray();
                                    length += originalPDF.length ;
                                } catch (Exception ex) {
                                    log.error(ex.getMessage(), ex);
                                } finally {
                                    if (isPDF != null) {
                                        isPDF.close();
                                    }
                                    if (osPDF != null) {
                                        osPDF.close();
                                    }
                                }
                            } else {
                                log.debug("BinaryData为空，读取PDF文件");
                                // The file name comes from the XML content, so it is joined to the
                                // scan folder and then checked with isInsideScanFolder. A name
                                // that climbs out through ".." or a link is logged as not
                                // existing.
                                String pdfSource = scanFolder + File.separator + ad.getFileName() ;
                                log.debug("PDF附件全路径：" + pdfSource);
                                File filePDFSource = new File(pdfSource);
                                if(isInsideScanFolder(filePDFSource) && filePDFSource.exists()){
                                    log.debug("PDF文件[" + pdfSource + "]存在，读取PDF文件为二进制数组");
                                    InputStream is = null;
                                    ByteArrayOutputStream baos = null;
                                    try {
                                        is = new FileInputStream(filePDFSource);
                                        baos = new ByteArrayOutputStream();
                                        byte[] b = new byte[1024];
                                        int n;
                                        while ((n = is.read(b)) != -1) {
                                            baos.write(b, 0, n);
                                        }
                                        originalPDF = baos.toByteArray();
                                        length += originalPDF.length ;
                                    } catch (Exception ex) {
                                        log.error(ex.getMessage(), ex);
                                    } finally {
                                        if (is != null) {
                                            is.close();
                                        }
                                    }
                                } else {
                                    log.error("PDF文件 " + pdfSource + " 不存在");
                                }
                            }

                            log.debug("PDF文件长度: " + length);

                            // The XML is appended after the PDF as a fixed 2048-byte block padded with spaces
                            byte[] xmlBinary = AttachedDocumentBulder.formatXML(ad);
                            // The trailer is always exactly 2048 bytes so a reader can take it
                            // from the end of the file; an XML of 2048 bytes or more does not
                            // fit, so no output is built and the source XML stays in place.
                            byte[] xmlDist = new byte[2048];
                            byte space = 0x20;
                            Arrays.fill(xmlDist, space);
                            int xmlLength = xmlBinary.length ;
                            log.debug("XML文件长度: " + xmlLength );
                            // Strict less-than: an XML of exactly 2048 bytes is refused rather
                            // than filling the block with no trailing space.
                            if(xmlLength < 2048) {
                                // Example: a 900-byte XML fills bytes 0 to 899 of the block, and
                                // bytes 900 to 2047 stay spaces. With a 10,000-byte PDF the output
                                // file is 12,048 bytes long.
                                System.arraycopy(xmlBinary, 0, xmlDist, 0, xmlBinary.length);
                            } else {
                                // Thrown out of the branch to the per-file catch at the bottom of
                                // the loop. The XML is logged as failed and stays in place.
                                throw new IOException("XML does not fit the 2048-byte trailer: " + xmlLength);
                            }

                            String tmpFolder = scanFolder + File.separator + ".tmp" ;
                            File tmp = new File(tmpFolder);
                            if (!tmp.exists()) {
                                // The mkdir result is not checked; the readable and writable test
                                // below decides whether anything is written, and when it fails the
                                // XML is left for the next run.
                                tmp.mkdir();
                            }
                            if (tmp.canRead() && tmp.canWrite()) {
                                File tmpNewFile = null;
                                FileOutputStream fos = null;
                                try {
                                    // The temporary and destination names append ".pdf" to the
                                    // full XML name, so "a.xml" becomes "a.xml.pdf".
                                    String tmpNewFileName = tmpFolder + File.separator + fileName +".pdf";
                                    log.debug("创建临时文件：" + tmpNewFileName);
                                    tmpNewFile = new File(tmpNewFileName);
                                    fos = new FileOutputStream(tmpNewFile);
                                    fos.write(originalPDF);
                                    fos.write(xmlDist);
                                    fos.flush();
                                    // The stream is closed before the rename, because an open
                                    // handle can block renaming on some platforms. The finally
                                    // block closes it again, which FileOutputStream allows.
                                    fos.close();

                                    String destNewFileName = destinationFolder + File.separator + fileName + ".pdf";
                                    log.debug("目标文件：" + destNewFileName);
                                    File destNewFile = new File(destNewFileName);

                                    // File.renameTo is platform dependent and may fail when the
                                    // target exists, so an earlier output of the same name is
                                    // removed first. Reprocessing the same XML name therefore
                                    // replaces the previous output.
                                    if (destNewFile.exists()) {
                                        destNewFile.delete();
                                    }

                                    // renameTo may also fail when .tmp and the destination are on
                                    // different file systems. The IOException then skips the
                                    // deletes below, so the input XML and PDF stay.
                                    if (tmpNewFile.renameTo(destNewFile)){
                                        log.debug("文件已移动至待发送路径, done");
                                    } else {
                                        throw new IOException("文件移动失败: " + destNewFileName);
                                    }

                                    // The source XML is deleted only after the rename succeeded; a
                                    // failed move throws above and leaves the input for the next
                                    // run.
                                    if(xmlDoc.exists()){
                                        xmlDoc.delete();
                                    }

                                    // The scan-folder PDF is deleted only when it was the input,
                                    // that is, when the XML carried no binary data. The same
                                    // containment check as the read guards the delete.
                                    if(ad.getBinaryData().length() == 0 ){
                                        String pdfSource = scanFolder + File.separator + ad.getFileName() ;
                                        File filePDFSource = new File(pdfSource);
                                        if(isInsideScanFolder(filePDFSource) && filePDFSource.exists()){
                                            filePDFSource.delete();
                                        }

                                    }

                                } catch (Exception ex) {
                                    log.error(ex.getMessage(), ex);
                                } finally {
                                    if ( fos != null) {
                                        fos.close();
                                    }
                                }
                            }
                        } else if(ad.getTaskNote().equals("1")){
                            log.debug("TaksNote: 1 处理流程");

                            String tmpFolder = scanFolder + File.separator + ".tmp" ;
                            File tmp = new File(tmpFolder);
                            if (!tmp.exists()) {
                                tmp.mkdir();
                            }
                            // The readable and writable test gates both sub-branches, even though
                            // only the PDF path writes into .tmp.
                            if (tmp.canRead() && tmp.canWrite()) {
                                if (ad.getBinaryData().length() != 0) {
                                    File destFile = new File(destinationFolder + File.separator + xmlDoc.getName());
                                    // With binary data already present, the XML is moved unchanged
                                    // under its own name. A failed move is only logged at debug
                                    // level and the file stays for the next run.
                                    if(xmlDoc.renameTo(destFile)) {
                                        log.debug(xmlDoc.getAbsoluteFile() +" 文件移动成功");
                                    } else {
                                        log.debug(xmlDoc.getAbsoluteFile() + " 文件移动失败");
                                    }
                                } else {
                                    log.debug("BinaryData为空，读取PDF文件");
                                    String pdfSource = scanFolder + File.separator + ad.getFileName() ;
                                    log.debug("PDF附件全路径：" + pdfSource) ;
                                    File filePDFSource = new File(pdfSource);
                                    // Same containment rule as the "0" branch: the PDF named in
                                    // the XML must resolve inside the scan folder.
                                    if(isInsideScanFolder(filePDFSource) && filePDFSource.exists()){
                                        log.debug("PDF文件[" + pdfSource + "]存在，读取PDF文件");
                                        InputStream is = null;
                                        ByteArrayOutputStream baos = new ByteArrayOutputStream();
                                        FileOutputStream fos = null;
                                        try {
                                            is = new FileInputStream(filePDFSource);
                                            // The encoder stream is closed by try-with-resources
                                            // before baos is read, because closing writes the
                                            // final partial group and its "=" padding. Example: 10
                                            // PDF bytes give three full 4-character groups plus
                                            // one closing group "xx==", 16 characters in all, with
                                            // no line breaks from the basic encoder.
                                            try (OutputStream output = Base64.getEncoder().wrap(baos) ){
                                                byte[] buf = new byte[1024];
                                                int len;
                                                while ((len = is.read(buf)) > 0) {
                                                    output.write(buf, 0, len);
                                                }
                                            }
                                            String pdfBase64 = baos.toString();
                                            log.debug("PDF Base64 (1000Maximum): " + (pdfBase64.length() > 1000 ? pdfBase64.substring(0,1000) : pdfBase64));
                                            // addBinaryData receives the source XML file and the
                                            // encoded PDF, and its returned bytes become the whole
                                            // new XML.
                                            byte[] result = AttachedDocumentBulder.addBinaryData(xmlDoc, pdfBase64);
                                            // Unlike the "0" branch, the output keeps the source
                                            // XML's name with no suffix, so it is written to
                                            // .tmp/<name> and then moved to the destination under
                                            // the same name.
                                            String tmpNewFileName = tmpFolder + File.separator + fileName ;
                                            log.debug("创建临时文件：" + tmpNewFileName);
                                            File tmpNewFile = new File(tmpNewFileName);
                                            fos = new FileOutputStream(tmpNewFile);
                                            fos.write(result);
                                            fos.flush();
                                            fos.close();

                                            String destNewFileName =  destinationFolder + File.separator + fileName ;
                                            log.debug("目标文件：" + destNewFileName) ;
                                            File destNewFile = new File(destNewFileName);

                                            if (destNewFile.exists()) {
                                                destNewFile.delete();
                                            }

                                            if (tmpNewFile.renameTo(destNewFile)){
                                                log.debug("文件已移动至待发送路径, done");
                                            } else {
                                                throw new IOException("文件移动失败: " + destNewFileName);
                                            }

                                            // Both inputs are removed only after the rename
                                            // succeeded; any exception above leaves them in the
                                            // scan folder.
                                            if(xmlDoc.exists()){
                                                xmlDoc.delete();
                                            }

                                            if(filePDFSource.exists()){
                                                filePDFSource.delete();
                                            }

                                        } catch (Exception ex) {
                                            log.error(ex.getMessage(), ex);
                                        } finally {
                                            // These closes run on success and failure alike. An
                                            // IOException from them escapes to the per-file catch
                                            // at the bottom of the loop.
                                            if (is != null) {
                                                is.close();
                                            }
                                            if (baos != null) {
                                                baos.close();
                                            }
                                            if (fos != null) {
                                                fos.close();
                                            }
                                        }
                                    } else {
                                        log.error("PDF" + pdfSource + "不存在");
                                    }
                                }
                            }
                        }
                    } catch (Exception ex) {
                        // Catches anything from parsing, the trailer size check or stream closing
                        // for this one file, logs it, and lets the loop continue with the next
                        // XML.
                        log.error(ex.getMessage(), ex);
                    }
                }
            }
        }

    }

    @Override
    public String toString() {
        // msgType is not included in this text, only the two folders.
        return new StringBuilder(getClass().getName()).
                append("{ scanFolder: ").append(scanFolder).append(", destinationFolder: ").append(destinationFolder).
                append("}").toString();
    }
}
