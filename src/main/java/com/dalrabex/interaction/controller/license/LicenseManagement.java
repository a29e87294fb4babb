/*
 * Spring MVC controller, limited to ROLE_SETTING, that reports license expiry times computed by
 * LicenseValidator.INSTANCE. GET loads the stored license: it looks up the SettingBean under
 * LicenseValidator.key and rejects a missing or deleted one. It then URL-decodes the settings,
 * reads them with Jackson as a LicenseBean and asks the validator for the expiry of its content.
 * POST asks the validator about a LicenseBean sent in the body, and this controller neither reads
 * nor stores a setting for it. Every EngineError from either path is logged and answered with 400
 * by the local handler.
 */
package com.dalrabex.interaction.controller.license;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.repository.setting.SettingBean;
import com.dalrabex.interaction.repository.setting.SettingBeanRepository;

import java.net.URLDecoder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpStatus;
import org.springframework.security.access.annotation.Secured;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.ResponseBody;
import org.springframework.web.bind.annotation.ResponseStatus;

@Controller
public class LicenseManagement {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseManagement.class);

    @Autowired
    private SettingBeanRepository repository;

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/license", method = RequestMethod.GET)
    @ResponseBody
    public Long get() throws EngineError {
        LicenseBean bean = getLicenseBean();
        if (LOG.isDebugEnabled()) {
            LOG.debug("LicenseBean : {}", bean);
        }

        // getLicenseBean throws instead of returning null for a missing setting, so this check
        // only fires when the stored JSON itself decodes to null.
        if (bean == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "No license found.");
        }

        return LicenseValidator.INSTANCE.getExpiredDate(bean.getContent());
    }

    @Secured("ROLE_SETTING")
    @RequestMapping(value = "/rest/setting/license", method = RequestMethod.POST)
    @ResponseBody
    public Long post(@RequestBody LicenseBean bean) throws EngineError {
        if (LOG.isDebugEnabled()) {
            LOG.debug("LicenseBean : {}", bean);
        }

        // Null or empty content makes getExpiredDate throw, which ends as a 400 response.
        return LicenseValidator.INSTANCE.getExpiredDate(bean.getContent());
    }

    private LicenseBean getLicenseBean() throws EngineError {
        // The setting is looked up under the fixed LicenseValidator.key; no row gives null.
        SettingBean settingBean = repository.findOne(LicenseValidator.key);

        if (LOG.isDebugEnabled()) {
            LOG.debug("[Found] SettingBean: {}", settingBean == null ? "null" : settingBean.toString());
        }

        if (settingBean == null) {
            LOG.error("License bean doesn't exist, please renew your license and contact your administrator.");
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License bean does't exist");
        } else if (settingBean.isDeleted()) {
            LOG.error("License bean should not be DELETED, please renew your license and contact your administrator.");
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License bean's status is DELETED.");
        }

        try {
            ObjectMapper mapper = new ObjectMapper();
            // Decoding and mapping share one catch, so a bad URL encoding and bad JSON both become
            // E_LicenseIsInvalid, with the cause only in the log.
            return mapper.readValue(URLDecoder.decode(settingBean.getSettings(), "UTF-8"),
                    LicenseBean.class);
        } catch (Exception ex) {
            LOG.error("Failed to decode LicenseBean from SettingBean.", ex);
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "License bean cannot be decoded.");
        }
    }

    /**
     * Handles each EngineError raised in this controller, including those from the validator,
     * logging its code and answering 400 with no body.
     */
    @ResponseStatus(value = HttpStatus.BAD_REQUEST)
    @ExceptionHandler(EngineError.class)
    public void licenseValidFailed(EngineError error) {
        LOG.error("[{}] License is invalid.", error.code().toString(), error);
    }
}
