// Stand-in for the IC-card reader's signing SDK (com.cneport.dxp.client.signature). The "card" is the
// PKCS#12 key store named by the system property iccard.store (default stubs/iccard/card.p12, relative
// to the working directory); its store password is the card PIN (88888888 for the shipped store).
package com.cneport.dxp.client.signature;

public class SignatureFactory {
    private static final SignatureFactory INSTANCE = new SignatureFactory();

    private final CardManager cardManager = new CardManager();
    private final XmlSignature xmlSignature = new XmlSignature();

    public static SignatureFactory getInstance() {
        return INSTANCE;
    }

    public CardManager getCardManager() {
        return cardManager;
    }

    public XmlSignature getXmlSignature() {
        return xmlSignature;
    }
}
