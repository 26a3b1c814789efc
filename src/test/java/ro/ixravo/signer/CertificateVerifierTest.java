package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.io.File;
import java.net.URL;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import standin.services.Services;
import standin.services.TestCa;

public class CertificateVerifierTest {

	@BeforeClass
	public static void setUp() {
		Security.addProvider(new BouncyCastleProvider());
	}

	static X509Certificate userCertificate(String cn) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return TestCa.issue("C=RO,O=Test Org,CN=" + cn, g.generateKeyPair().getPublic(), null);
	}

	static String failure(X509Certificate cert) {
		try {
			CertificateVerifier.verifyCertificate(cert);
			return null;
		} catch (CertificateVerificationException e) {
			return e.getMessage();
		}
	}

	@Test
	public void revokedCertificateAnsweredByOcsp() throws Exception {
		X509Certificate cert = userCertificate("Ocsp Revoked");
		assertEquals(null, failure(cert));
		TestCa.revoke(cert.getSerialNumber());
		assertEquals("Revoked Certificate/Certificat Revocat", failure(cert));
	}

	/** The responder does not know the certificate (no record of it), so the CRL decides. */
	@Test
	public void crlDecidesWhenOcspCannotAnswer() throws Exception {
		X509Certificate cert = userCertificate("Crl Revoked");
		new File(TestCa.dir(), "issued/" + cert.getSerialNumber().toString(16) + ".cer").delete();
		String crlUrl = "http://localhost:" + new URL(Services.properties().getProperty("tsa_url")).getPort() + "/crl";
		for (boolean revoked : new boolean[] { false, true }) {
			if (revoked)
				TestCa.revoke(cert.getSerialNumber());
			new File(CRLVerifier.getCRLDpMD5FileName(crlUrl)).delete();
			CRLVerifier.getCRLList().clear();
			assertEquals(revoked ? "Certificatul este revocat." : null, failure(cert));
		}
	}

	@Test
	public void selfSignedCertificateRefused() throws Exception {
		try {
			CertificateVerifier.verifyCertificate(TestCa.caCert(), Collections.singleton(TestCa.caCert()));
			fail();
		} catch (CertificateVerificationException e) {
			assertEquals("Certificatul este self-signed.", e.getMessage());
		}
	}
}
