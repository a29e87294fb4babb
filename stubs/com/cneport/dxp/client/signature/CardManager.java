// Stand-in for the IC-card reader's signing SDK (com.cneport.dxp.client.signature): the card is a
// PKCS#12 key store (system property iccard.store), its store password is the PIN.
package com.cneport.dxp.client.signature;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.KeyStore;
import java.security.cert.X509Certificate;

public class CardManager {
    private String password;

    CardManager() {
    }

    static KeyStore open(String password) throws Exception {
        KeyStore ks = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(System.getProperty("iccard.store", "stubs/iccard/card.p12"))) {
            ks.load(in, password.toCharArray());
        }
        return ks;
    }

    public ResultTip verifyPassword(String password) {
        try {
            open(password);
        } catch (Exception ex) {
            return new ResultTip(false, "Password verification failed: " + ex.getMessage(), null);
        }
        this.password = password;
        return new ResultTip(true, "OK", null);
    }

    public ResultTip getDeviceID() throws Exception {
        if (password == null)
            return new ResultTip(false, "Password is not verified.", null);
        KeyStore ks = open(password);
        X509Certificate cert = (X509Certificate) ks.getCertificate(ks.aliases().nextElement());
        return new ResultTip(true, "OK", cert.getSerialNumber().toString(16));
    }
}
