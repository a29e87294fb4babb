// Stand-in for the IC-card reader's signing SDK (com.cneport.dxp.client.signature): enveloped W3C XML
// signatures made with the card's key (a PKCS#12 key store, see CardManager) through javax.xml.crypto.
package com.cneport.dxp.client.signature;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Collections;

import javax.xml.crypto.dsig.CanonicalizationMethod;
import javax.xml.crypto.dsig.DigestMethod;
import javax.xml.crypto.dsig.Reference;
import javax.xml.crypto.dsig.SignatureMethod;
import javax.xml.crypto.dsig.SignedInfo;
import javax.xml.crypto.dsig.Transform;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMSignContext;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.spec.C14NMethodParameterSpec;
import javax.xml.crypto.dsig.spec.TransformParameterSpec;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class XmlSignature {
    XmlSignature() {
    }

    public ResultTip signW3CXmlEnvelopedSignature(Document document, String password) throws Exception {
        // Sign the document as a reader will parse it: a DOM built in memory lacks real namespace
        // declarations, which would make the signed canonical form differ from the parsed one.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        TransformerFactory.newInstance().newTransformer().transform(new DOMSource(document), new StreamResult(out));
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document signed = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(out.toByteArray()));
        KeyStore ks = CardManager.open(password);
        PrivateKey key = (PrivateKey) ks.getKey(ks.aliases().nextElement(), password.toCharArray());
        XMLSignatureFactory fac = XMLSignatureFactory.getInstance("DOM");
        Reference ref = fac.newReference("", fac.newDigestMethod(DigestMethod.SHA256, null),
                Collections.singletonList(fac.newTransform(Transform.ENVELOPED, (TransformParameterSpec) null)), null, null);
        SignedInfo si = fac.newSignedInfo(
                fac.newCanonicalizationMethod(CanonicalizationMethod.INCLUSIVE, (C14NMethodParameterSpec) null),
                fac.newSignatureMethod(SignatureMethod.RSA_SHA256, null), Collections.singletonList(ref));
        fac.newXMLSignature(si, null).sign(new DOMSignContext(key, signed.getDocumentElement()));
        return new ResultTip(true, "OK", signed);
    }

    public ResultTip verifyW3CXmlSignature(Document document, byte[] certificate) throws Exception {
        X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509")
                .generateCertificate(new ByteArrayInputStream(certificate));
        // The signed document may have been serialized with indentation since; judge it as signed.
        Document copy = (Document) document.cloneNode(true);
        dropIndentation(copy.getDocumentElement());
        NodeList nl = copy.getElementsByTagNameNS(javax.xml.crypto.dsig.XMLSignature.XMLNS, "Signature");
        if (nl.getLength() == 0)
            return new ResultTip(false, "No signature in document.", null);
        DOMValidateContext ctx = new DOMValidateContext(cert.getPublicKey(), nl.item(0));
        boolean valid = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(ctx).validate(ctx);
        return new ResultTip(valid, valid ? "OK" : "Signature is not valid.", valid);
    }

    private static void dropIndentation(Node element) {
        boolean hasElements = false;
        for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling())
            hasElements |= n.getNodeType() == Node.ELEMENT_NODE;
        for (Node n = element.getFirstChild(); n != null; ) {
            Node next = n.getNextSibling();
            if (n.getNodeType() == Node.ELEMENT_NODE)
                dropIndentation(n);
            else if (hasElements && n.getNodeType() == Node.TEXT_NODE && n.getNodeValue().trim().isEmpty())
                element.removeChild(n);
            n = next;
        }
    }
}
