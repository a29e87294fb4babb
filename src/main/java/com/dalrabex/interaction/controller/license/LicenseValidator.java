/*
 * Base for license checks. getExpiredDate takes a license string and, only when it differs from
 * currentLicense, reads the machine's hostname and OS. It passes these with the license to the
 * subclass's parse and replaces the stored option map with the result. The expiry then comes from
 * the BasicLicenseOption in that map, while option gives callers typed access to any stored
 * option. LicenseValidatorV1's parse sets currentLicense on success, so repeat calls with the same
 * string skip parsing; INSTANCE is a LicenseValidatorV2 created when the class loads.
 */
package com.dalrabex.interaction.controller.license;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.nio.charset.Charset;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class LicenseValidator {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidator.class);
    public static final String key = "setting.license.bean";
    /**
     * LicenseManagement reaches the validator through this shared instance.
     */
    public static final LicenseValidator INSTANCE = new LicenseValidatorV2();
    public static final long currentVersion = 1020L;

    protected static final String INTERNAL_DXP_Version = "V_1.0.2";

    /**
     * Holds the result of the last parse; it is cleared and refilled as a whole in getExpiredDate.
     */
    private final Map<Class, LicenseOption> options = new ConcurrentHashMap<>();
    private String hostname;
    protected String currentLicense;

    protected static final Charset UTF8 = Charset.forName("UTF-8");
    protected static final String KEY_ALGORITHM = "RSA";
    protected static final String SIGNATURE_ALGORITHM = "MD5withRSA";
    // Public key
    protected static final String sPublic =
            "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRhK3P8W++Tl93uAlSLmgsMWvSd3WJ5cxm" +
                    "AgRhgpyK7O6ANBaNa5MOqrNOKo+X00PNiFLMErDxHhxN4kxv5l8CRISWfsoV5AMi" +
                    "H67VuYQN8ZGLBKwORGjV1kmMe7FCT3/CCUWYDLfDZOm+5qtxzIOMdOh5QwULLXLf" +
                    "xZbTHN++SQIDAQAB";
    protected static final long fixed_long	= -1426151011031L;

    /**
     * Looks up by the exact class given and returns null when it is absent; the cast is unchecked,
     * so an entry of the wrong type surfaces as a ClassCastException at the caller.
     */
    public <T extends LicenseOption> T option(Class<? extends T> clazz) {
        LicenseOption option = options.get(clazz);
        if (option == null)
            return null;

        return (T) option;
    }

    public long getExpiredDate(String license) throws EngineError {
        if (LOG.isDebugEnabled()) {
            LOG.debug("currentLicense: {} vs License: {}", currentLicense, license);
        }

        // Empty content is rejected before the cache comparison, so it never reaches parse.
        if (license == null || license.isEmpty()) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "No license content");
        }

        // Also true on the first call, because currentLicense starts as null; hostname and OS are
        // read anew for each different license.
        if (!license.equals(currentLicense)) {
            this.hostname = getSystemHostname();
            String os = getOS();
            LOG.info("System OS: {}, Hostname: {}", os, this.hostname);

            // clear runs before parse, so if parse throws, the old options are gone and the map
            // stays empty until a later parse succeeds.
            options.clear();
            options.putAll(parse(this.hostname, os, license));
        }

        // Without a BasicLicenseOption there is no expiry to report, so this is treated like
        // missing content.
        BasicLicenseOption option = option(BasicLicenseOption.class);
        if (option == null) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "No license content");
        }

        return option.getExpireDate();
    }

    private String getSystemHostname() throws EngineError {
        try {
            // Runs the hostname command and decodes a single read of up to 4096 bytes of its
            // output in the platform charset, then strips every CR and LF; any failure becomes
            // E_LicenseIsInvalid.
            Process process = Runtime.getRuntime().exec("hostname");
            byte[] buffer = new byte[4096];
            int len = process.getInputStream().read(buffer);

            String text = new String(buffer, 0, len);
            text = text.replaceAll("\r\n", "");
            text = text.replaceAll("\r", "");
            text = text.replaceAll("\n", "");
            return text;
        } catch (Exception ex) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid,
                    "Failed to get hostname.", ex);
        }
    }

    private String getOS() {
        // The check is case-insensitive: an os.name containing WIN gives "WIN", anything else
        // gives "LINUX", and an absent property defaults to "WIN"; for example, "Windows 10" gives
        // WIN and "Linux" gives LINUX.
        return !System.getProperty("os.name", "WIN").toUpperCase().contains("WIN") ? "LINUX" : "WIN";
    }

    /**
     * Returns options keyed by class, and the result must include a BasicLicenseOption for
     * getExpiredDate to succeed; rejection is signalled by throwing EngineError.
     */
    protected abstract Map<Class, LicenseOption> parse(String hostname, String os,
                                                       String license) throws EngineError;

    /**
     * Hostname read at the most recent re-parse; null before any parse.
     */
    public String getHostname() {
        return hostname;
    }
}
