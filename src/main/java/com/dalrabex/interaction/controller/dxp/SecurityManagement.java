/*
 * Spring MVC controller with two POST endpoints. The first passes a submitted password to the IC
 * card helper's validate call. The second reads an uploaded certificate file and Base64-encodes
 * its bytes into a CertFile. It then serialises that to JSON, URL-encodes it and saves it through
 * SettingBeanManagement as a setting under the DxpConstant.B_CertFile key, answering with a small
 * map that describes the file.
 */
package com.dalrabex.interaction.controller.dxp;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.dxp.impl.core.CertFile;
import com.dalrabex.engine.dxp.impl.core.DxpConstant;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.util.ICCardHelper;
import com.dalrabex.interaction.controller.setting.SettingBeanManagement;
import com.dalrabex.interaction.repository.setting.SettingBean;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URLEncoder;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.multipart.MultipartFile;

@Controller
public class SecurityManagement {
    @Autowired
    private SettingBeanManagement management;

    @RequestMapping(value = "/rest/dxp/security/password/validate", method = RequestMethod.POST)
    @ResponseBody
    public void checkPassword(@RequestParam("password") String password) throws EngineError {
        ICCardHelper.instance().validate(password);
    }

    @RequestMapping(value = "/rest/dxp/security/cert/upload", method = RequestMethod.POST)
    @ResponseBody
    public Map<String, Object> uploadCert(HttpServletRequest request,
                                          @RequestParam("certificateFile") MultipartFile file) throws Exception {
        CertFile certFile = new CertFile();

        // Try-with-resources closes both streams even when reading fails part way.
        try (InputStream cert = file.getInputStream();
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int len;
            // Copies the upload in chunks of up to 4096 bytes until read reports no more data; for
            // example, a 10000-byte file delivered in full buffers is copied as 4096, 4096 and
            // 1808 bytes.
            while ((len = cert.read(buf)) > 0) {
                bos.write(buf, 0, len);
            }
            // The stored content is Base64 text of the whole file, not the raw bytes.
            certFile.setContent(
                    Base64.getEncoder().encodeToString(bos.toByteArray()));
        }

        ObjectMapper mapper = new ObjectMapper();
        SettingBean settingBean = new SettingBean();
        settingBean.setKey(DxpConstant.B_CertFile);
        settingBean.setClazz(CertFile.class.getCanonicalName());
        // The settings string is the CertFile as JSON, URL-encoded as UTF-8, so a reader must
        // URL-decode it before Jackson can map it back, as LicenseManagement does for its setting;
        // clazz records the class's canonical name.
        settingBean.setSettings(
                URLEncoder.encode(mapper.writeValueAsString(certFile), "UTF-8"));
        management.save(request, settingBean);

        // status holds the integer 200, while fileSize is sent as a string.
        Map<String, Object> result = new HashMap<>();
        result.put("fileName", file.getOriginalFilename());
        result.put("fileSize", Long.toString(file.getSize()));
        result.put("status", HttpServletResponse.SC_OK);
        return result;
    }
}
