/*
 * Runs as a scheduled task that checks a remote update center for a newer internal version and,
 * when one exists, downloads the patch and raises an unread restart-warning event. A run does
 * nothing while such an event is still unread, and it republishes the event without any network
 * call when saved patch data already names a version above the current one. Otherwise it asks for
 * the latest version with a GET and, if that is higher, POSTs the client configuration to download
 * a zip whose Version, ProductVersion and PatchMD5 headers are checked. After a successful
 * download it publishes the event and stores the patch data as a setting under the same key that
 * later runs read back.
 */
package com.dalrabex.engine.update;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.configure.EngineConfigure;
import com.dalrabex.engine.core.ScheduledTask;
import com.dalrabex.engine.core.service.impl.EventsCenter;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.configuration.AutomaticUpdaterConfiguration;
import com.dalrabex.interaction.controller.license.LicenseValidator;
import com.dalrabex.interaction.repository.setting.Events;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URI;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

import org.apache.commons.codec.digest.DigestUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.utils.URIBuilder;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

 /**
 * AutomaticUpdater 定时从UpdateCenter获取最新版本信息，如有最新版本则下载补丁，并发布{@link Events Event}.
 *
 */
@Component
public class AutomaticUpdater extends ScheduledTask {
    private static final Logger LOG = LoggerFactory.getLogger(AutomaticUpdater.class);
    /**
     * Held in static fields filled by the Spring setters below, so every method reads whatever
     * bean the container injected; they stay null until injection happens.
     */
    private static AutomaticUpdaterConfiguration configuration;
    private static SettingBeanRepository settingBeanRepository;
    /**
     * Name under which the update event is both looked up and published in EventsCenter, which
     * ties the pending-event check to the events this class creates.
     */
    private static final String newVersionEvent = "newVersionRestartWarning";

    /**
     * Used both as the EngineConfigure lookup key and as the key of the SettingBean saved after a
     * download.
     */
    private static final String patchInformation = "patch.information";

    @Autowired
    public void setConfiguration(AutomaticUpdaterConfiguration configuration) {
        LOG.info("Setting AutomaticUpdaterConfiguration.");
        AutomaticUpdater.configuration = configuration;
    }

    @Autowired
    public void setSettingBeanRepository(SettingBeanRepository settingBeanRepository) {
        LOG.info("Setting SettingBeanRepository.");
        AutomaticUpdater.settingBeanRepository = settingBeanRepository;
    }

    @Override
    public void execute() throws EngineError {
        if(LOG.isDebugEnabled())
            LOG.debug("AutomaticUpdater is running...");

        final Events updateEvent = EventsCenter.get(newVersionEvent);
        // 如果没有读取有更新的事件，跳过。
        if (updateEvent != null && !updateEvent.isRead()) {
            LOG.warn("There are padding update events. ignore checking version of product.");
            return;
        }
        // 已保存的补丁版本高于当前版本时，直接发布更新事件，不再检查远程版本
        final PatchInformation info = EngineConfigure.get(patchInformation);
        // Example: a saved internal version of 12 with a current version of 10 republishes the
        // event carrying the saved display version and returns; a saved version equal to or below
        // the current one falls through to the remote check.
        if (info != null && info.getInternalVersion() > LicenseValidator.currentVersion) {
            LOG.info("There are newer version[{}], current version is [{}]", info.getInternalVersion(), LicenseValidator.currentVersion);
            Events events = new Events();
            events.setName(newVersionEvent);
            events.setCode(EngineErrorCode.E_NewVersionRestart.getCode());
            // The message carries the human-readable version, while every comparison uses the
            // numeric internal one.
            events.setMessage(EngineErrorCode.E_NewVersionRestart.getMessage() + " " + info.getVersion());
            events.setRead(false);
            events.setTimestamp(System.currentTimeMillis());
            EventsCenter.publish(events);
            return;
        }

        // The client is closed when this block ends, after both the version request and any
        // download have used it.
        try (CloseableHttpClient httpClient = HttpClients.custom().build()) {
            long version = getLatestVersion(httpClient);
            if(LOG.isDebugEnabled())
                LOG.debug("latest version is {}.", version);

            LicenseValidator validator = LicenseValidator.INSTANCE;
            // Only a strictly higher remote version starts a download; an equal or lower one ends
            // the run with nothing published or saved.
            if (version > validator.currentVersion) {
                LOG.info("There are newer version[{}], current version is [{}]", version, validator.currentVersion);
                String sversion = downloadPatch(httpClient, version);
                // 下载未得到补丁（304或其他响应码），不发布事件也不保存
                if (sversion == null)
                    return;
                LOG.info("Downloaded patch, please update. version({})", sversion);

                // 发布更新事件
                Events events = new Events();
                events.setName(newVersionEvent);
                events.setCode(EngineErrorCode.E_NewVersionRestart.getCode());
                events.setMessage(EngineErrorCode.E_NewVersionRestart.getMessage() + " " + sversion);
                events.setRead(false);
                events.setTimestamp(System.currentTimeMillis());
                if(LOG.isDebugEnabled())
                    LOG.debug("Publishing new event({})", events);
                EventsCenter.publish(events);

                // 保存patch information
                final ObjectMapper objectMapper = new ObjectMapper();
                final PatchInformation patchInfo = new PatchInformation();
                patchInfo.setInternalVersion(version);
                patchInfo.setVersion(sversion);

                final SettingBean settingBean = new SettingBean();
                settingBean.setClazz(PatchInformation.class.getCanonicalName());
                settingBean.setDeleted(false);
                settingBean.setKey(patchInformation);
                settingBean.setModified(System.currentTimeMillis());
                // The JSON is URL-encoded as UTF-8 before storage, so whatever reads this setting
                // must decode it before parsing it back into PatchInformation.
                settingBean.setSettings(URLEncoder.encode(objectMapper.writeValueAsString(patchInfo), "UTF-8"));

                if(LOG.isDebugEnabled())
                    LOG.debug("Saving PatchInformation({})", settingBean);
                settingBeanRepository.save(settingBean);
            }
        } catch (IOException e) {
            LOG.error("Failed to connect to remote server.", e);
        }
    }

    /**
     * POSTs the client configuration with the host identifier and current version as query
     * parameters and, on status 200, writes the body to a zip named after the ProductVersion
     * header once the headers pass their checks. Returns that ProductVersion value, or null for
     * 304 and any other status, which execute treats as nothing to install. Header and transfer
     * failures surface as EngineError through the IOException catch at the end.
     */
    private String downloadPatch(CloseableHttpClient httpClient, long latestVersion) throws EngineError {
        LOG.info("Downloading new version patch.");

        final ObjectMapper mapper = new ObjectMapper();
        String jsonStringify;
        try {
            if(LOG.isDebugEnabled())
                LOG.debug("Build configuration as RequestBody.");
            // The whole injected configuration object becomes the JSON request body.
            jsonStringify = mapper.writeValueAsString(configuration);
        } catch (JsonProcessingException e) {
            LOG.error("Cannot Stringify ClientInformation.", e);
            throw new EngineError(EngineErrorCode.M_UpdateCenter_ClientInformation_Stringify, "ClientInformation", e);
        }

        final HttpPost downloadPath = new HttpPost();
        try {
            if(LOG.isDebugEnabled())
                LOG.debug("Building uri for download.");
            URIBuilder uriBuilder = new URIBuilder(new URI(configuration.getUri()));
            // addParameter appends to any query already present in the configured URI instead of
            // replacing it.
            downloadPath.setURI(uriBuilder
                    .addParameter("identifier", LicenseValidator.INSTANCE.getHostname())
                    .addParameter("version", Long.toString(LicenseValidator.currentVersion))
                    .build());
        } catch (Exception e) {
            LOG.error("Failed to Parse URI.", e);
            throw new EngineError(EngineErrorCode.M_UpdateCenter_URI, configuration.getUri(), e);
        }

        // ContentType.APPLICATION_JSON also sets the Content-Type header of the POST.
        HttpEntity postBodyEntity = new StringEntity(jsonStringify, ContentType.APPLICATION_JSON);
        downloadPath.setEntity(postBodyEntity);
        String version = null;
        String expectedMd5 = null;

        try (CloseableHttpResponse httpResponse = httpClient.execute(downloadPath);)
        {
            if(LOG.isDebugEnabled())
                LOG.debug("Download patch response({})", httpResponse.getStatusLine());
            // Only a 200 response carries a patch; each missing or mismatched header below throws
            // IOException, which the outer catch wraps into an EngineError.
            if (httpResponse.getStatusLine().getStatusCode() == 200) {
                Header versionHeader = httpResponse.getFirstHeader("Version");
                String sversion = versionHeader == null ? null : versionHeader.getValue();
                if(LOG.isDebugEnabled())
                    LOG.debug("Version in download response: {}", sversion);
                if (sversion == null) {
                    LOG.error("Version is NOT FOUND in response header.");
                    throw new IOException("Version is NOT FOUND in response header.");
                }
                long lversion = Long.parseLong(sversion);
                // The download must be for the same internal version the earlier GET reported;
                // example: the GET said 12 but the POST answers 13, so the run fails rather than
                // saving a patch under the wrong version.
                if (latestVersion != lversion) {
                    LOG.error("Product internal version doesn't match({} vs {}).", latestVersion, lversion);
                    throw new IOException("Product internal version is CHANGED in response header.");
                }
                Header productVersionHeader = httpResponse.getFirstHeader("ProductVersion");
                version = productVersionHeader == null ? null : productVersionHeader.getValue();
                if(LOG.isDebugEnabled())
                    LOG.debug("ProductVersion in download response: {}", version);
                if (version == null) {
                    LOG.error("ClientVersion is NOT FOUND in response header.");
                    throw new IOException("ClientVersion is NOT FOUND in response header.");
                }
                Header md5Header = httpResponse.getFirstHeader("PatchMD5");
                expectedMd5 = md5Header == null ? null : md5Header.getValue();
                if(LOG.isDebugEnabled())
                    LOG.debug("PatchMD5 in download response: {}", expectedMd5);
                if (expectedMd5 == null) {
                    LOG.error("ClientPatchMD5 is NOT FOUND in response header.");
                    throw new IOException("ClientPatchMD5 is NOT FOUND in response header.");
                }

                // The response stream stays open until both the copy and the MD5 check below have
                // finished.
                try (InputStream content = httpResponse.getEntity().getContent();)
                {
                    // local dir
                    final Path localDir = Paths.get(configuration.getLocalDir());
                    if(LOG.isDebugEnabled())
                        LOG.debug("LocalDir for patch downloading: {}", localDir);
                    // Creates the folder and any missing parents; the check below then rejects a
                    // path that exists but is a plain file or is not writable.
                    if(!Files.exists(localDir))
                        Files.createDirectories(localDir);

                    if (!Files.isDirectory(localDir)
                            || !Files.isWritable(localDir)) {
                        LOG.error("Patch download directory does NOT exist. [{}].", configuration.getLocalDir());
                        throw new EngineError(EngineErrorCode.M_UpdateCenter_Download, "Patch download directory["+configuration.getLocalDir()+"] does NOT exist.");
                    }
                    // The file name comes from the ProductVersion header; example: localDir /p
                    // with ProductVersion ../x resolves to /p/../x.zip, which normalizes to
                    // /x.zip, lies outside /p and is rejected by the check below.
                    final Path patchFile = localDir.resolve(version + ".zip");
                    // 补丁文件必须位于下载目录内
                    if (!patchFile.normalize().startsWith(localDir.normalize()))
                        throw new IOException("Invalid ProductVersion in response header.");
                    if(LOG.isDebugEnabled())
                        LOG.debug("Patch downloading: {}", patchFile);
                    // An existing file is never overwritten, so a leftover patch of the same
                    // version makes every later download fail until it is removed.
                    if (Files.exists(patchFile))
                        throw new IOException("PatchFile exist already. Please clear it first OR contact your administrator. ["+ patchFile+"]");
                    try (FileOutputStream fos = new FileOutputStream(patchFile.toFile());)
                    {
                        int len = 0;
                        byte[] buf = new byte[4096];
                        // read returns -1 at end of stream; the loop stops on any value not above
                        // zero and copies chunks of up to 4096 bytes until then.
                        while ((len = content.read(buf)) > 0)
                        {
                            if(LOG.isDebugEnabled())
                                LOG.debug("Downloaded: {}", len);
                            fos.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        // 传输中断时删除不完整的补丁文件，以免以后的下载因文件已存在而失败
                        Files.deleteIfExists(patchFile);
                        throw e;
                    }

                    // md5
                    try (FileInputStream fis = new FileInputStream(patchFile.toFile());)
                    {
                        // The digest is taken from the file on disk, so it covers exactly the
                        // bytes saved; md5Hex yields lowercase hex and equals is case-sensitive,
                        // so the header must carry the lowercase form to match.
                        String computedMD5 = DigestUtils.md5Hex(fis);
                        if(LOG.isDebugEnabled())
                            LOG.debug("Computed MD5 of({}): {}", patchFile, computedMD5);
                        if (!computedMD5.equals(expectedMd5)) {
                            LOG.error("Downloaded patch file [{}] is not correct. Expected MD5: [{}], Computed MD5: [{}]", patchFile.toString(), expectedMd5, computedMD5);
                            // Closing first releases the file handle so the delete also works
                            // where open files cannot be removed; the later close by
                            // try-with-resources then has no further effect.
                            fis.close();
                            Files.delete(patchFile);
                            throw new EngineError(EngineErrorCode.M_UpdateCenter_Download, "MD5 doesn't match.");
                        }
                    }
                }
            } else if (httpResponse.getStatusLine().getStatusCode() == 304) {
                LOG.info("No Newer Version.");
            } else {
                LOG.error("Unknown HTTP response code({})", httpResponse.getStatusLine());
            }
        } catch (IOException e) {
            LOG.error("Failed to execute POST.", e);
            throw new EngineError(EngineErrorCode.M_UpdateCenter_Download, "Failed to download Patch from UpdateCenter.", e);
        }
        return version;
    }

    /**
     * Asks the update center for the latest internal version with a GET carrying only the host
     * identifier. A missing Version header raises a NullPointerException and a non-numeric one a
     * NumberFormatException; the broad catch wraps both into an EngineError, so execute never gets
     * a default version.
     */
    private long getLatestVersion(CloseableHttpClient httpClient) throws EngineError {
        if(LOG.isDebugEnabled())
            LOG.debug("Getting latest version now.");
        HttpGet getVersion = new HttpGet();
        try {
            URIBuilder uriBuilder = new URIBuilder(new URI(configuration.getUri()));
            getVersion.setURI(uriBuilder
                    .addParameter("identifier", LicenseValidator.INSTANCE.getHostname())
                    .build());
        } catch (Exception e) {
            LOG.error("Failed to Parse URI.", e);
            throw new EngineError(EngineErrorCode.M_UpdateCenter_URI, configuration.getUri(), e);
        }

        try (CloseableHttpResponse httpResponse = httpClient.execute(getVersion);) {
            if(LOG.isDebugEnabled())
                LOG.debug("Http Response Code: {}", httpResponse.getStatusLine());
            // The status code is only logged; a Version header on any response, even an error
            // response, is taken as the latest version.
            String version = httpResponse.getFirstHeader("Version").getValue();
            if(LOG.isDebugEnabled())
                LOG.debug("Get Version: {} vs current:{} ", version, LicenseValidator.currentVersion);
            return Long.parseLong(version);
        } catch (Exception e) {
            LOG.error("Failed to execute GET Version.", e);
            throw new EngineError(EngineErrorCode.M_UpdateCenter_Download, "Failed to get latest client version from UpdateCenter.", e);
        }
    }
}
