/*
 * Wraps an IC card signing device behind one shared instance. validate checks a password on the
 * card, then remembers that password and the device ID it reads back. getICCardNo reads the ID
 * again and refuses unless a password is stored and the ID still matches, so a swapped card is
 * caught. sign runs that check first, then creates an enveloped XML signature with the stored
 * password. validate must succeed before the other two calls work, and all three lock on the
 * singleton, so device calls run one at a time.
 */
package com.dalrabex.engine.util;

import com.cneport.dxp.client.signature.CardManager;
import com.cneport.dxp.client.signature.ResultTip;
import com.cneport.dxp.client.signature.SignatureFactory;
import com.cneport.dxp.client.signature.XmlSignature;
import com.dalrabex.engine.error.EngineError;
import com.dalrabex.engine.error.EngineErrorCode;

import org.w3c.dom.Document;

public class ICCardHelper {
    /**
     * This is created eagerly and also serves as the lock object for every device call.
     */
    private static final ICCardHelper helper = new ICCardHelper();

    public static ICCardHelper instance() {
        return helper;
    }

    private ICCardHelper() {
    }

    private final SignatureFactory factory = SignatureFactory.getInstance();
    /**
     * This stays null until a full validate succeeds, and isValidated reads it.
     */
    private String storedCardNo = null;
    private String storedPassword;

    public String getICCardNo() throws EngineError {
        // sign calls this method while already holding the same monitor. Java monitors are
        // reentrant, so the nested lock does not block.
        synchronized (helper) {
            if (storedPassword == null)
                throw new EngineError(EngineErrorCode.M_ICCardDevicePassword, "Password is not validated yet.");
            CardManager cm = factory.getCardManager();
            ResultTip rt = null;
            try {
                rt = cm.getDeviceID();
            } catch (Exception ex) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to execute getDeviceID.", ex);
            }
            if (rt == null) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to getDeviceID. ResultTip is null.");
            }
            if (!rt.isSuccess()) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to getDeviceID.[" + rt.getMessage() + "]");
            }
            String icCardNo = rt.getResult().toString();
            // If validate stored the password but then failed to read the ID, storedCardNo is
            // still null. In that case this comparison fails and reports a changed device.
            if (!icCardNo.equals(storedCardNo))
                throw new EngineError(EngineErrorCode.M_ICCardDeviceChanged, "Device is changed.");
            return icCardNo;
        }
    }

    public Document sign(Document root) throws EngineError {
        synchronized (helper) {
            // The returned number is discarded; the call is made only for its password and
            // same-card checks, which throw on failure.
            getICCardNo();
            XmlSignature sign = factory.getXmlSignature();
            ResultTip rt = null;
            try {
                // With an enveloped signature, the signature element goes inside the signed
                // document. The result object is cast back to a Document below.
                rt = sign.signW3CXmlEnvelopedSignature(root, storedPassword);
            } catch (Exception ex) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceSignature, "Failed to execute signW3CXmlEnvelopedSignature.", ex);
            }
            if (rt == null || !rt.isSuccess()) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceSignature,
                        "Failed to sign this document. " + (rt == null ? "Failed to call device[no ResultTip.]" : rt.getMessage()));
            }
            return (Document) rt.getResult();
        }
    }

    public void validate(String password) throws EngineError {
        synchronized (helper) {
            ResultTip rt = null;
            try {
                rt = SignatureFactory.getInstance().getCardManager().verifyPassword(password);
            } catch (Exception ex) {
                throw new EngineError(EngineErrorCode.M_ICCardDevicePassword, "Failed to validate password, illegal password.", ex);
            }
            if (rt == null) {
                throw new EngineError(EngineErrorCode.M_ICCardDevicePassword, "After verifyPassword, ResultTip is null.");
            }
            if (!rt.isSuccess()) {
                throw new EngineError(EngineErrorCode.M_ICCardDevicePassword, "After verifyPassword, ResultTip is not success. [" + rt.getMessage() + "]");
            }
            // The password is stored before the device ID is read. So if the ID read below fails,
            // the password stays set while the card number keeps its old value.
            storedPassword = password;
            CardManager cm = factory.getCardManager();
            try {
                rt = cm.getDeviceID();
            } catch (Exception ex) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to execute getDeviceID.", ex);
            }
            if (rt == null) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to getDeviceID. ResultTip is null.");
            }
            if (!rt.isSuccess()) {
                throw new EngineError(EngineErrorCode.M_ICCardDeviceGetCardNO, "failed to getDeviceID.[" + rt.getMessage() + "]");
            }
            storedCardNo = rt.getResult().toString();
        }
    }

    public boolean isValidated() {
        return storedCardNo != null;
    }
}
