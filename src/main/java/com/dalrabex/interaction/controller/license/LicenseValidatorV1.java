/*
 * Validates version-1 licenses. parse splits the license into two signature blocks and a hex date,
 * then checks one RSA signature over INTERNAL_DXP_Version. It checks the other over a string built
 * from the first signature, the raw date text, the hostname and the OS; for licenses ending within
 * 120 days it retries with a hostname wildcard. An accepted license is stored as currentLicense,
 * publishes an event when it is expired or ends within ten years, and returns basic, protocol and
 * plugin options. A rejected one publishes an event and throws.
 */
package com.dalrabex.interaction.controller.license;

import com.dalrabex.engine.core.service.impl.EventsCenter;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;
import com.dalrabex.interaction.repository.setting.Events;

import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.text.SimpleDateFormat;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidatorV1 extends LicenseValidator {
    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidatorV1.class);

    @Override
    protected Map<Class, LicenseOption> parse(String hostname, String os, String license) throws EngineError {
        BasicLicenseOption basicLicenseOption = new BasicLicenseOption();
        // readKey throws on a malformed string before any signature is checked.
        KeyObject keyObject = readKey(license);
        // sign1 must sign the exact INTERNAL_DXP_Version text, tying the license to that version
        // string.
        boolean versionValid = verifyVersion(keyObject.getSign1());
        boolean dataValid = verifyString(keyObject.getData(false), keyObject.getSign2());

        // checkHostname stays true unless the wildcard data string below is tried.
        basicLicenseOption.setCheckHostname(true);
        // The condition is expiry minus now under 120 days (10,368,000,000 ms), which includes
        // already-expired dates; for example, an expiry 30 days ahead is about 2,592,000,000 ms
        // away, so the wildcard form is tried.
        if (!dataValid && (keyObject.getDate() - System.currentTimeMillis()) < (1000L*3600*24*120)) { // 120 days
            // Short-lived licenses may be signed without a hostname.
            dataValid = verifyString(keyObject.getData(true), keyObject.getSign2());
            basicLicenseOption.setCheckHostname(false);
        }

        LOG.debug("License validate result, {}, {}", versionValid, dataValid);
        if (versionValid && dataValid) {
            long currentExpireDate = keyObject.getDate();
            // Storing the license here lets LicenseValidator skip parsing on the next call with
            // the same string; it happens on every accepted path, expired licenses included.
            currentLicense = license;

            LOG.info("License ExpireDate: {}, {}",
                    new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentExpireDate)),
                    (currentExpireDate - System.currentTimeMillis()));
            // An expired license is still accepted and still returns options; it only adds an
            // E_LicenseExpired event.
            if (currentExpireDate < System.currentTimeMillis()) {
                LOG.info("License is expired.");

                Events events = new Events();
                events.setName("temporaryLicenseWarning");
                events.setCode(EngineErrorCode.E_LicenseExpired.getCode());
                events.setMessage(EngineErrorCode.E_LicenseExpired.getMessage() + " " +
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentExpireDate)));
                events.setRead(false);
                events.setTimestamp(System.currentTimeMillis());

                EventsCenter.publish(events);
            } else if ((currentExpireDate - System.currentTimeMillis()) < (1000L * 3600 * 24 * 365 * 10)) {
                LOG.info("License is temporary license.");

                Events events = new Events();
                events.setName("temporaryLicenseWarning");
                events.setCode(EngineErrorCode.E_TemporaryLicense.getCode());
                events.setMessage(EngineErrorCode.E_TemporaryLicense.getMessage() + " " +
                        new SimpleDateFormat("yyyy-MM-dd").format(new Date(currentExpireDate)));
                events.setRead(false);
                events.setTimestamp(System.currentTimeMillis());

                EventsCenter.publish(events);
            }

            // A fresh map is returned each time; the base class copies it into its own map.
            Map<Class, LicenseOption> options = new HashMap<>();

            basicLicenseOption.setExpireDate(currentExpireDate);
            basicLicenseOption.setHostname(hostname);
            basicLicenseOption.setOs(os);
            // The version comes from the constant, not from the license string.
            basicLicenseOption.setVersion(LicenseValidator.INTERNAL_DXP_Version);
            options.put(BasicLicenseOption.class, basicLicenseOption);

            ProtocolLicenseOption protocolLicenseOption = new ProtocolLicenseOption();
            // The version-1 format carries no feature flags, so every protocol flag here and the
            // attachment plugin are switched on.
            protocolLicenseOption.setAsEnabled(true);
            protocolLicenseOption.setFsEnabled(true);
            protocolLicenseOption.setMqEnabled(true);
            protocolLicenseOption.setRmEnabled(true);
            options.put(ProtocolLicenseOption.class, protocolLicenseOption);

            PluginsLicenseOption pluginsLicenseOption = new PluginsLicenseOption();
            pluginsLicenseOption.setAttachmentEnabled(true);
            options.put(PluginsLicenseOption.class, pluginsLicenseOption);
            return options;
        } else {
            LOG.info("License is invalid.");

            // All three events this method publishes share the name temporaryLicenseWarning and
            // differ in code and message.
            Events events = new Events();
            events.setName("temporaryLicenseWarning");
            events.setCode(EngineErrorCode.E_LicenseIsInvalid.getCode());
            events.setMessage(EngineErrorCode.E_LicenseIsInvalid.getMessage());
            events.setRead(false);
            events.setTimestamp(System.currentTimeMillis());

            EventsCenter.publish(events);
            LOG.error("Invalid License: {}", license);
            // The message shows which check failed, for example "Version: true, String: false".
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Version: " + versionValid +
                    ", String: " + dataValid);
        }
    }

    /**
     * Rebuilds the RSA public key from sPublic on each call and checks the Base64 signature over
     * data's bytes in the platform default charset; a bad key, bad Base64 or unavailable algorithm
     * throws E_LicenseIsInvalid rather than returning false.
     */
    private boolean verifyString(String data, String sign) throws EngineError {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(sPublic));
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(data.getBytes());
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception ex) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid,
                    "Failed to verify String.", ex);
        }
    }

    /**
     * Works like verifyString, except that the signed text is always INTERNAL_DXP_Version.
     */
    private boolean verifyVersion(String sign) throws EngineError {
        try {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder().decode(sPublic));
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_ALGORITHM);
            PublicKey pubKey = keyFactory.generatePublic(keySpec);
            Signature signature = Signature.getInstance(SIGNATURE_ALGORITHM);
            signature.initVerify(pubKey);
            signature.update(LicenseValidator.INTERNAL_DXP_Version.getBytes());
            return signature.verify(Base64.getDecoder().decode(sign));
        } catch (Exception ex) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid,
                    "Failed to verify Version", ex);
        }
    }

    /**
     * The first 300 characters hold the sign1 block, the next 300 the sign2 block, and the
     * remainder is the hex date. Each block begins with a decimal length and an 'A', and the
     * signature is cut from after that 'A' up to index length+4. For example, "172A…" gives
     * substring(4, 176), which is 172 characters, so the +4 fits a three-digit length.
     */
    private KeyObject readKey(String key) throws EngineError {
        try {
            String sign1 = key.substring(0, 300);
            String sign2 = key.substring(300, 600);
            String dateStr = key.substring(600);

            int len1 = Integer.parseInt(sign1.substring(0, sign1.indexOf("A")));
            sign1 = sign1.substring(sign1.indexOf("A") + 1, len1 + 4);
            int len2 = Integer.parseInt(sign2.substring(0, sign2.indexOf("A")));
            sign2 = sign2.substring(sign2.indexOf("A") + 1, len2 + 4);
            // The date text is parsed as base 16 and fixed_long is subtracted; the result is used
            // as epoch milliseconds.
            long date = Long.parseLong(dateStr, 16) - fixed_long;
            return new KeyObject(sign1, sign2, date, dateStr);
        } catch (Exception ex) {
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid,
                    "Failed to read key content", ex);
        }
    }

    /**
     * Holds one parsed license; dateStr keeps the raw hex text because the signed data uses that
     * text, not the decoded date.
     */
    private final static class KeyObject {
        private String _sign1;
        private String _sign2;
        private long date;
        private String dateStr;

        public KeyObject(String _sign1, String _sign2, long date, String dateStr) {
            this._sign1 = _sign1;
            this._sign2 = _sign2;
            this.date = date;
            this.dateStr = dateStr;
        }

        public String getSign1() {
            return _sign1;
        }

        public void setSign1(String _sign1) {
            this._sign1 = _sign1;
        }

        public String getSign2() {
            return _sign2;
        }

        public void setSign2(String _sign2) {
            this._sign2 = _sign2;
        }

        public long getDate() {
            return date;
        }

        public void setDate(long date) {
            this.date = date;
        }

        /**
         * The sign2 data is sign1 plus the raw date text, then either "***ANY***" or the live
         * hostname, then the OS tag chosen as in LicenseValidator.getOS; for example, sign1 +
         * dateStr + "host01" + "LINUX".
         */
        public String getData(boolean any) throws EngineError {
            return any ? _sign1 + dateStr + "***ANY***" +
                    (!System.getProperty("os.name", "WIN").toUpperCase().contains("WIN") ? "LINUX" : "WIN") :
                    _sign1 + dateStr + getHostName() +
                            (!System.getProperty("os.name", "WIN").toUpperCase().contains("WIN") ? "LINUX" : "WIN");
        }

        /**
         * Runs the hostname command on each call, separately from the hostname that the base class
         * passes to parse, and strips CR and LF the same way.
         */
        private String getHostName() throws EngineError {
            try {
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
    }
}
