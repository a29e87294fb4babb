/*
 * Validates a Base64 license string and turns it into option objects keyed by option class. The
 * decoded bytes hold 128 bytes of bit flags and 128 big-endian longs, followed by the signature
 * text. parse checks an RSA signature over that 1152-byte prefix plus the version, the hostname
 * when flags[0] is set, and the os. Only after that check does it record currentLicense and build
 * the basic, protocol and plugin options. Any failure inside the verification block is logged and
 * rethrown as an E_LicenseIsInvalid EngineError.
 */
package com.dalrabex.interaction.controller.license;

import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LicenseValidatorV2 extends LicenseValidator
{
    private static final Logger LOG = LoggerFactory.getLogger(LicenseValidatorV2.class);

    @Override
    protected Map<Class, LicenseOption> parse(String hostname, String os, String license)
            throws EngineError
    {
        if (hostname == null)
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Hostname is null.");
        if (os == null)
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "OS is null.");
        // Decoding and reading the flags and longs happen before the try. A malformed Base64
        // string, or a decoded license shorter than 1152 bytes, therefore fails here with the
        // library's unchecked exception rather than an EngineError.
        byte[] raw = Base64.getDecoder().decode(license);
        ByteBuffer builder = ByteBuffer.wrap(raw);
        builder.order(ByteOrder.BIG_ENDIAN);
        int index = 0;
        boolean[] flags = new boolean[1024];
        long[] values = new long[128];
        // 128 bytes of option flags, most significant bit first
        while (index < 1024)
        {
            // Each byte fills eight flags, high bit first: a byte of 0xA0 (1010 0000) sets
            // flags[0] and flags[2] and clears the other six.
            byte b = builder.get();
            flags[index++] = (b & 0x80) != 0;
            flags[index++] = (b & 0x40) != 0;
            flags[index++] = (b & 0x20) != 0;
            flags[index++] = (b & 0x10) != 0;
            flags[index++] = (b & 0x08) != 0;
            flags[index++] = (b & 0x04) != 0;
            flags[index++] = (b & 0x02) != 0;
            flags[index++] = (b & 0x01) != 0;
        }
        for (int i = 0; i < 128; ++i)
        {
            // 128 longs of 8 bytes occupy bytes 128 to 1151, so the signed prefix below is exactly
            // 128 + 1024 = 1152 bytes.
            values[i] = builder.getLong();
        }
        // the rest of the license is the Base64 signature
        String signature = new String(raw, builder.position(), builder.remaining());
        try
        {
            X509EncodedKeySpec keySpec = new X509EncodedKeySpec(Base64.getDecoder()
                    .decode("MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCRhK3P8W++Tl93uAlSLmgsMWvSd3WJ5cxmAgRhgpyK7O6ANBaNa5MOqrNOKo+X00PNiFLMErDxHhxN4kxv5l8CRISWfsoV5AMiH67VuYQN8ZGLBKwORGjV1kmMe7FCT3/CCUWYDLfDZOm+5qtxzIOMdOh5QwULLXLfxZbTHN++SQIDAQAB"));
            KeyFactory keyFactory = KeyFactory.getInstance("RSA");
            PublicKey publicKey = keyFactory.generatePublic(keySpec);
            Signature sig = Signature.getInstance("MD5withRSA");
            sig.initVerify(publicKey);
            // The signed message is the 1152-byte prefix, NUL, version, NUL, hostname (only when
            // flags[0] asks for a hostname check), NUL, os, NUL. With flags[0] clear, the same
            // license verifies on any host.
            sig.update(raw, 0, 1152);
            sig.update((byte) 0);
            sig.update("V_1.0.2".getBytes(UTF8));
            sig.update((byte) 0);
            if (flags[0])
                sig.update(hostname.getBytes(UTF8));
            sig.update((byte) 0);
            sig.update(os.getBytes(UTF8));
            sig.update((byte) 0);
            if (!sig.verify(Base64.getDecoder().decode(signature)))
            {
                throw new EngineError(EngineErrorCode.E_LicenseIsInvalid,
                        "Signature is invalid.");
            }
            // currentLicense is replaced only once the signature has verified.
            currentLicense = license;
            Map<Class, LicenseOption> licenseOptions = new HashMap<>();
            {
                BasicLicenseOption option = new BasicLicenseOption();
                option.setCheckHostname(flags[0]);
                // the stored expiry is shifted by a fixed offset
                option.setExpireDate(values[0] - -1426151011031L);
                option.setHostname(hostname);
                option.setOs(os);
                option.setVersion("V_1.0.2");
                licenseOptions.put(BasicLicenseOption.class, option);
            }
            {
                ProtocolLicenseOption option = new ProtocolLicenseOption();
                option.setAsEnabled(flags[1]);
                option.setMqEnabled(flags[2]);
                option.setRmEnabled(flags[3]);
                option.setFsEnabled(flags[4]);
                licenseOptions.put(ProtocolLicenseOption.class, option);
            }
            {
                PluginsLicenseOption option = new PluginsLicenseOption();
                option.setAttachmentEnabled(flags[5]);
                licenseOptions.put(PluginsLicenseOption.class, option);
            }
            return licenseOptions;
        }
        catch (Exception e)
        {
            // The invalid-signature EngineError thrown above also lands here, so callers see
            // "Failed to validate." with the original exception as its cause, and the whole
            // license string goes to the error log.
            LOG.error("Failed to validate license. {}", license, e);
            throw new EngineError(EngineErrorCode.E_LicenseIsInvalid, "Failed to validate.", e);
        }
    }
}
