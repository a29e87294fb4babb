/*
 * REST endpoints under /rest/setting read, save, soft-delete, export and import SettingBean
 * records through SettingBeanRepository, each requiring ROLE_SETTING. A delete only marks a bean
 * deleted and stamps modified, persistent beans refuse deletion, and get treats deleted beans as
 * absent. The file export and import both first write a JSON file with a timestamped name into a
 * configured directory. The file import then replaces all non-persistent settings with the file's
 * content. Exceptions from any handler here are logged to the auditing logger and mapped to 404,
 * 403 or 500 by the three handlers at the end.
 */
package com.dalrabex.interaction.controller.setting;

import com.fasterxml.jackson.databind.JavaType;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.logging.Logging;
import com.dalrabex.interaction.configuration.DirectoryConfiguration;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;
import com.dalrabex.interaction.repository.setting.SettingBeanSearch;
import com.dalrabex.interaction.repository.setting.SettingBeanSpecifications;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityNotFoundException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.io.FileSystemResource;
import org.springframework.data.domain.Page;
import org.springframework.data.domain.PageRequest;
import org.springframework.data.domain.Sort;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class SettingBeanManagement
{
    /**
     * Uses the logger named by Logging.LoggerAuditing instead of this class, so every entry here
     * goes to that audit log.
     */
    private static final Logger LOG = LoggerFactory.getLogger(Logging.LoggerAuditing);

    @Autowired
    private SettingBeanRepository settingBeanRepository;
    @Autowired
    private DirectoryConfiguration directoryConfiguration;

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting", method = RequestMethod.POST)
    public
    @ResponseBody
    SettingBean save(HttpServletRequest request, @RequestBody SettingBean settingBean)
            throws Exception
    {
        // Records session id, remote host and port, user, and the bean's key, class and settings
        // before anything is saved. getSession() creates a session if the request has none.
        LOG.info(String.format("Session: [%30s], Remote: [%15s:%-5d], User:[%10s], Bean: [K:<%s>, C:<%s>, V:<%s>]",
                request.getSession().getId(), request.getRemoteHost(), request.getRemotePort(), request.getRemoteUser(),
                settingBean.getKey(), settingBean.getClazz(), settingBean.getSettings()));
        try
        {
            // Saving always clears the deleted flag, so posting the key of a soft-deleted bean
            // brings it back, and modified is set to the current milliseconds.
            settingBean.setDeleted(false);
            settingBean.setModified(System.currentTimeMillis());
            return settingBeanRepository.save(settingBean);
        }
        catch (Exception ex)
        {
            LOG.error(String.format("Session: [%30s], Remote: [%15s:%-5d], User:[%10s], Exception: [%s]",
                    request.getSession().getId(), request.getRemoteHost(), request.getRemotePort(), request.getRemoteUser(),
                    ex.getMessage()));
            // Rethrown after logging so one of the exception handlers below sets the response
            // status.
            throw ex;
        }
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/{key:.+}", method = RequestMethod.GET)
    public
    @ResponseBody
    SettingBean get(@PathVariable("key") String key)
    {
        SettingBean bean = settingBeanRepository.findOne(key);
        // Missing and soft-deleted beans both raise EntityNotFoundException, which notFound turns
        // into a 404.
        if (bean == null || bean.isDeleted())
            throw new EntityNotFoundException("Cannot find setting bean with key: " + key);
        return bean;
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting", method = RequestMethod.GET)
    public
    @ResponseBody
    Page<SettingBean> getPage(@RequestParam(name = "clazz") String clazz,
                              @RequestParam(name = "page") Integer page,
                              @RequestParam(name = "size") Integer size)
    {
        SettingBeanSearch bean = new SettingBeanSearch();
        bean.setClazz(clazz);
        bean.setPage(page);
        bean.setSize(size);
        // page and size go straight into PageRequest, whose page numbers start at 0. Results are
        // sorted ascending by key, and the clazz filter is applied by SettingBeanSpecifications.
        return this.settingBeanRepository.findAll(SettingBeanSpecifications.queryBean(bean),
                new PageRequest(bean.getPage(), bean.getSize(), new Sort(Sort.Direction.ASC, "key")));
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/{key:.+}", method = RequestMethod.DELETE)
    public
    @ResponseBody
    void delete(@PathVariable("key") String key)
            throws IllegalAccessException
    {
        // An unknown key returns normally without any change. A persistent bean raises
        // IllegalAccessException, answered with 403 by accessDenied. Any other bean is
        // soft-deleted by flag and timestamp, not removed.
        SettingBean bean = settingBeanRepository.findOne(key);
        if (bean != null)
        {
            if (bean.isPersistent())
            {
                LOG.warn("Cannot delete setting_bean which is persistent: {}", key);
                throw new IllegalAccessException("Cannot delete setting_bean which is persistent: " + key);
            }

            bean.setDeleted(true);
            bean.setModified(System.currentTimeMillis());
            settingBeanRepository.save(bean);
        }
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/export", method = RequestMethod.GET)
    public
    @ResponseBody
    Iterable<SettingBean> exportSettings()
    {
        return this.settingBeanRepository.findAll(SettingBeanSpecifications.queryBean(null));
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/import", method = RequestMethod.POST)
    public
    @ResponseBody
    void importSettings(@RequestBody List<SettingBean> beans)
    {
        // Every bean gets the current time as modified, while its deleted flag is kept as sent.
        // Stored beans absent from the list are left in place, unlike the file import.
        beans.forEach(o -> o.setModified(System.currentTimeMillis()));
        this.settingBeanRepository.save(beans);
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/export/file", method = RequestMethod.GET, produces = "application/octet-stream")
    @ResponseBody
    public FileSystemResource exportSettingsFile(HttpServletResponse response)
            throws Exception
    {
        // The three checks below reject a missing, non-directory or non-writable export directory
        // with an IOException, which internalServerError turns into a 500.
        final Path exporting = Paths.get(this.directoryConfiguration.getExporting());
        if (!Files.exists(exporting))
        {
            LOG.error("Exporting directory: {} doesn't exist.", exporting);
            throw new IOException("Persistent exporting file failed. Destination doesn't exist.");
        }
        if (!Files.isDirectory(exporting))
        {
            LOG.error("Exporting directory: {} is not an Directory.", exporting);
            throw new IOException("Persistent exporting file failed. Destination is not an directory.");
        }
        if (!Files.isWritable(exporting))
        {
            LOG.error("Exporting directory: {} is not writable.", exporting);
            throw new IOException("Persistent exporting file failed. Destination is not writable.");
        }
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Path destinationFile = null;
        do
        {
            // Names follow "<yyyyMMddHHmmss>.<milliseconds>.json". If that name already exists the
            // loop builds a new one, which differs once the millisecond clock has advanced.
            destinationFile = exporting.resolve(String.format("%s.%d.json", formatter.format(new Date()), System.currentTimeMillis()));
        } while (Files.exists(destinationFile));
        LOG.info("Exporting, persisted file: {}", destinationFile);
        ObjectMapper objectMapper = new ObjectMapper();
        // Writes everything the unfiltered findAll returns, not the specification query used by
        // exportSettings.
        objectMapper.writeValue(destinationFile.toFile(), this.settingBeanRepository.findAll());
        // The download is named after the file persisted in the export directory, and that file
        // stays on disk after the response.
        response.setHeader("Content-Disposition", String.format(
                "attachment;filename=%s", destinationFile.getFileName().toString()));
        return new FileSystemResource(destinationFile.toFile());
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/import/file", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> importSettingsFile(final HttpServletRequest request,
                                                  @RequestParam("settingsFile") MultipartFile file)
            throws Exception
    {
        final Path importing = Paths.get(this.directoryConfiguration.getImporting());
        if (!Files.exists(importing))
        {
            LOG.error("Importing directory: {} doesn't exist.", importing);
            throw new IOException("Persistent importing file failed. Destination doesn't exist.");
        }
        if (!Files.isDirectory(importing))
        {
            LOG.error("Importing directory: {} is not an Directory.", importing);
            throw new IOException("Persistent importing file failed. Destination is not an directory.");
        }
        if (!Files.isWritable(importing))
        {
            LOG.error("Importing directory: {} is not writable.", importing);
            throw new IOException("Persistent importing file failed. Destination is not writable.");
        }
        DateFormat formatter = new SimpleDateFormat("yyyyMMddHHmmss");
        Path destinationFile = null;
        do
        {
            destinationFile = importing.resolve(String.format("%s.%d.json", formatter.format(new Date()), System.currentTimeMillis()));
        } while (Files.exists(destinationFile));
        // The upload is copied in 4096-byte chunks into the importing directory before parsing, so
        // each imported file is kept there. read returns -1 at the end of the stream, which stops
        // the loop.
        try (InputStream input = file.getInputStream())
        {
            try (OutputStream output = new FileOutputStream(destinationFile.toFile()))
            {
                byte[] buffer = new byte[4096];
                int length = 0;
                while ((length = input.read(buffer)) > 0)
                {
                    output.write(buffer, 0, length);
                }
            }
        }
        LOG.info("Importing, persisted file: {}", destinationFile);
        ObjectMapper objectMapper = new ObjectMapper();
        JavaType settingBeansType = objectMapper.getTypeFactory().constructCollectionType(ArrayList.class, SettingBean.class);
        // The file must be a JSON array of SettingBean. Malformed content throws here, before
        // anything is deleted, so the existing settings remain.
        List<SettingBean> settingBeans = objectMapper.readValue(destinationFile.toFile(), settingBeansType);
        settingBeans.forEach(o -> o.setModified(System.currentTimeMillis()));
        if (LOG.isDebugEnabled())
            settingBeans.forEach(settingBean -> LOG.debug("Importing SettingBean: {}", settingBean));
        // Order matters: non-persistent settings are deleted first and the imported list is saved
        // afterwards. Persistent settings missing from the file survive, and any bean in the file
        // with an existing key is saved over it.
        this.settingBeanRepository.deleteNonPersistentSetting();
        LOG.info("Deleted non persistent settings.");
        Iterable<SettingBean> saved = this.settingBeanRepository.save(settingBeans);
        saved.forEach(settingBean -> LOG.info("Saved SettingBean: {}", settingBean));
        // The reply echoes the uploaded file's original name, its size as a string and the integer
        // 200.
        Map<String, Object> result = new HashMap<>();
        result.put("fileName", file.getOriginalFilename());
        result.put("fileSize", Long.toString(file.getSize()));
        result.put("status", HttpServletResponse.SC_OK);
        return result;
    }

    @ResponseStatus(HttpStatus.NOT_FOUND)
    @ExceptionHandler(EntityNotFoundException.class)
    public void notFound(Throwable throwable)
    {
        LOG.error("Cannot find setting bean", throwable);
    }

    /**
     * Reached from delete on a persistent bean.
     */
    @ResponseStatus(HttpStatus.FORBIDDEN)
    @ExceptionHandler(IllegalAccessException.class)
    public void accessDenied(Throwable throwable)
    {
        LOG.error("Cannot access setting bean", throwable);
    }

    /**
     * Catches everything not matched above, including the directory IOExceptions and repository
     * failures, although the log message always says "Failed to save".
     */
    @ResponseStatus(HttpStatus.INTERNAL_SERVER_ERROR)
    @ExceptionHandler(Exception.class)
    public void internalServerError(Throwable throwable)
    {
        LOG.error("Failed to save setting bean.", throwable);
    }
}
