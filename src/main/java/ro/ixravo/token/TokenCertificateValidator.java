/*
 * Checks that a certificate read from a token chains up to a fixed list of accepted issuer
 * certificates, each one identified by its hex serial number and subject DN.
 * verifyTokenCertificate gets a chain from CertificateVerifier.verifyCertificate and passes every
 * element after the first to isValidIssuerCertificate. That method builds a CertificateId from the
 * issuer and compares it with each entry of the static list, which the static initializer fills
 * once. Any verification failure or unknown issuer shows a dialog and ends the JVM with status 1,
 * so a normal return means the certificate was accepted.
 */
package ro.ixravo.token;

import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.JOptionPane;

import ro.ixravo.signer.CertificateVerificationException;
import ro.ixravo.signer.CertificateVerifier;
import ro.ixravo.signer.ErrorCode;
import ro.ixravo.signer.MyLog;

/**
 * Package-private holder with only static members; no instance is ever created.
 */
class TokenCertificateValidator {

    /**
     * Mutable static list filled once when the class initializes and only read afterwards; scanned
     * in order for every issuer check.
     */
    static ArrayList<CertificateId> validIssuerCerts = new ArrayList<CertificateId>();

    static {
        // Create the list of valid issuer certificates ids.
        CertificateId certId = new CertificateId("7e791f91535619c5b5c18df8fc8eadb8",
                "CN=IXRAVO PUBLIC,OU=Ixravo Public CA,O=Ixravo S.A.,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("7e791f91535619c5b5c18df8fc8eadbb",
                "CN=IXRAVO FOR UNNPR,OU=UNNPR,O=Autoritati Ixravo,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("929a83f9534f5069",
                "CN=Ixravo Qualified Root CA,OU=IxraVo Root CA,O=IxraVo S.A.,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("9824ce9e0fa9475e",
                "CN=IXRAVO PRODUCTION CA,O=IXRAVO S.A.,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("739524ac189ebaf7",
                "C=RO,O=IxraVo S.A,OU=IxraVo Public CA,CN=IxraVo Qualified Public CA");
        validIssuerCerts.add(certId);

        certId = new CertificateId("2e0a2136c4cb910c",
                "C=RO,O=IxraVo S.A,OU=IxraVo Root CA,CN=IxraVo Qualified Root CA v2");
        validIssuerCerts.add(certId);

        // This entry and the one below it differ from the later pair only by the state attribute,
        // written once as S= and once as ST=; getName() in RFC 2253 form writes that attribute as
        // ST.
        certId = new CertificateId("e832eb45f172ce81", "CN=IXRAVO TEST CA,O=IXRAVO S.A.,S=Some-State,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("009824ce9e0fa9475e",
                "CN=IXRAVO PRODUCTION CA,O=IXRAVO S.A.,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("739524ac189ebaf7",
                "C=RO,O=IxraVo S.A,OU=IxraVo Root CA,CN=IxraVo Qualified Root CA v2");
        validIssuerCerts.add(certId);

         // Same serial and DN as an earlier entry; because the scan returns on the first match,
         // repeated entries do not change any result.
         certId = new CertificateId("2e0a2136c4cb910c",
                "C=RO,O=IxraVo S.A,OU=IxraVo Root CA,CN=IxraVo Qualified Root CA v2");
        validIssuerCerts.add(certId);

        certId = new CertificateId("00e832eb45f172ce81", "CN=IXRAVO TEST CA,O=IXRAVO S.A.,S=Some-State,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("00e832eb45f172ce81", "CN=IXRAVO TEST CA,O=IXRAVO S.A.,ST=Some-State,C=RO");
        validIssuerCerts.add(certId);

        certId = new CertificateId("49f06de7c7e1d44b",
                "C=RO,O=IxraVo S.A,OU=IxraVo Root CA,CN=IxraVo Qualified Root CA v2");
        validIssuerCerts.add(certId);

        certId = new CertificateId("451c288dab8c62ee",
                "C=RO,O=IxraVo S.A,OU=IxraVo Public CA,CN=IxraVo Qualified Public CA");
        validIssuerCerts.add(certId);

        certId = new CertificateId("7df3fd048b30f0a4",
                "C=RO,O=IxraVo S.A.,OU=IxraVo DEMO,CN=IxraVo DEMO CA");
        validIssuerCerts.add(certId);

        // The remaining entries carry other organization names and test or demo CA names in their
        // DNs.
        certId = new CertificateId("6666d7fff7392633", "C=RO,O=Mindbit,CN=Test1CA");
        validIssuerCerts.add(certId);

        certId = new CertificateId("70baef266f9765ea", "C=RO,O=Mindbit,CN=AdminCA1");
        validIssuerCerts.add(certId);

        certId = new CertificateId("09bb90f18c2b2adc",
                "C=RO,O=DigiTest S.A.,OU=DigiTest Demo,CN=DigiTest Demo CA");
        validIssuerCerts.add(certId);

        certId = new CertificateId("457bd31b6610963d",
                 "C=RO,O=DigiTest S.A,OU=DigiTest Public CA,CN=DigiTest Qualified Public CA");
        validIssuerCerts.add(certId);

        certId = new CertificateId("7e37ab91c7613b8b",
                  "C=RO,O=DigiTest S.A,OU=DigiTest Root CA,CN=DigiTest Qualified Root CA v2");
        validIssuerCerts.add(certId);
   }


    /**
     * Builds the issuer's id, logs it, then scans validIssuerCerts linearly and returns true on
     * the first entry that equals it, or false after the whole list; a null certificate fails on
     * the first line.
     */
    public static boolean isValidIssuerCertificate(X509Certificate issuerCert) {

        // Create the id of the CAcertificate found on token
        String serialNum = issuerCert.getSerialNumber().toString(16);
        // RFC 2253 form puts no spaces after the commas, for example "CN=IXRAVO PRODUCTION
        // CA,O=IXRAVO S.A.,C=RO", which is how the list entries are written.
        String subjectDN = issuerCert.getSubjectX500Principal().getName();
        CertificateId issuerId = new CertificateId(serialNum, subjectDN);
        MyLog.get().info("Validating the issuer of the certificate on token:\n" +
                "\tSerialNum: '" + serialNum + "'\n" +
                "\tSubjectDN: '" + subjectDN + "'\n"
                );

        // Compare the issuerId of the certificate found on token with the valid issuer CA certs ids.
        for (CertificateId cid : validIssuerCerts) {
            // The outcome depends entirely on CertificateId.equals.
            if (cid.equals(issuerId)) {
                MyLog.get().info("Found matching id: " + cid);
                return true;
            }
        }

        MyLog.get().info("No match found!");
        return false;
    }

    /**
     * Returns only if verification succeeds and every issuer in the returned chain is on the list;
     * otherwise the process ends.
     */
    public static void verifyTokenCertificate(X509Certificate cert) {

        Certificate[] chain = null;
        try {
            chain = CertificateVerifier.verifyCertificate(cert);
        } catch (CertificateVerificationException e) {
            MyLog.exception(e);
            // ErrorCode here is the one from ro.ixravo.signer, not the tokenlib enum.
            JOptionPane.showMessageDialog (null, ErrorCode.CertificateVerificationException.toString() +
                " \nError: " + e.getMessage());
            // Exiting here is why the loop below never sees the null chain set above.
            System.exit(1);
        }

        // User certificate is chain[0]. The others are its issuer(s).
        // Every issuer in the chain must be one of the known issuer certificates.

        for (int i = 1; i < chain.length; i++) {
            // Assumes every chain element is an X509Certificate; any other type throws
            // ClassCastException.
            if (!TokenCertificateValidator.isValidIssuerCertificate((X509Certificate) chain[i])) {
                MyLog.get().fine(ErrorCode.NotOurCertificate.toString());
                JOptionPane.showMessageDialog (null, ErrorCode.NotOurCertificate.toString());
                // Stops at the first issuer that is not listed, so later issuers are never
                // checked.
                System.exit(1);
            }
        }
    }
}
