/*
 * Tests CertificateVerifier.verifyCertificate against the local test CA and its OCSP and CRL
 * stubs, which share a port with the time server named in tsa_url. failure turns the outcome into
 * a value: null when verification passes, the exception's message otherwise. Certificates come
 * from TestCa.issue or from issue here. issue adds chosen access information and a CRL
 * distribution point, writes the certificate into the CA's issued folder and revokes it at once.
 * Tests that need the CRL first delete the file CRLVerifier names for that URL and clear its list.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyPairGenerator;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1Encodable;
import org.bouncycastle.asn1.DERSequence;
import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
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
		// The certificate passes before revocation, so the later failure comes from the revocation
		// alone.
		assertEquals(null, failure(cert));
		TestCa.revoke(cert.getSerialNumber());
		// This is the OCSP message; the CRL path reports a different one.
		assertEquals("Revoked Certificate/Certificat Revocat", failure(cert));
	}

	/** The responder does not know the certificate (no record of it), so the CRL decides. */
	@Test
	public void crlDecidesWhenOcspCannotAnswer() throws Exception {
		X509Certificate cert = userCertificate("Crl Revoked");
		// Deleting the record of the certificate leaves the responder unable to answer, so the CRL
		// decides.
		new File(TestCa.dir(), "issued/" + cert.getSerialNumber().toString(16) + ".cer").delete();
		String crlUrl = "http://localhost:" + new URL(Services.properties().getProperty("tsa_url")).getPort() + "/crl";
		// The first round, before revocation, expects a pass; the second, after revocation,
		// expects the CRL message.
		for (boolean revoked : new boolean[] { false, true }) {
			if (revoked)
				TestCa.revoke(cert.getSerialNumber());
			// Clearing here keeps the second round from relying on CRL data taken in the first
			// round, before the revocation.
			new File(CRLVerifier.getCRLDpMD5FileName(crlUrl)).delete();
			CRLVerifier.getCRLList().clear();
			assertEquals(revoked ? "Certificatul este revocat." : null, failure(cert));
		}
	}

	static String url(String path) throws Exception {
		return "http://localhost:" + new URL(Services.properties().getProperty("tsa_url")).getPort() + path;
	}

	static GeneralName uri(String path) throws Exception {
		return new GeneralName(GeneralName.uniformResourceIdentifier, url(path));
	}

	/** A user certificate of the test CA with these access descriptions and the CA's CRL distribution point. */
	static X509Certificate issue(String cn, AccessDescription... access) throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		// A 63-bit random value is never negative and differs from call to call, so each
		// certificate gets its own record file.
		BigInteger serial = new BigInteger(63, new SecureRandom());
		// Valid from one hour ago (3600000 ms) to one day ahead (86400000 ms).
		X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(TestCa.caCert(), serial, new Date(System.currentTimeMillis() - 3600000L),
				new Date(System.currentTimeMillis() + 86400000L), new X500Name("C=RO,O=Test Org,CN=" + cn), g.generateKeyPair().getPublic());
		// Authority information access is written only when descriptions are given, so issue(cn)
		// makes a certificate without any.
		if (access.length > 0)
			b.addExtension(Extension.authorityInfoAccess, false, new DERSequence((ASN1Encodable[]) access));
		b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] {
				new DistributionPoint(new DistributionPointName(new GeneralNames(uri("/crl"))), null, null) }));
		X509Certificate c = new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestCa.caKey())));
		// Recorded under its hex serial, the same file name that crlDecidesWhenOcspCannotAnswer
		// deletes.
		Files.write(new File(TestCa.dir(), "issued/" + serial.toString(16) + ".cer").toPath(), c.getEncoded());
		// Every certificate from issue is revoked, so each must fail verification.
		TestCa.revoke(serial);
		return c;
	}

	/** Revoked certificates: the OCSP location is found after a CA issuers one; without any, the CRL answers. */
	@Test
	public void revocationFoundWhateverTheAccessInformation() throws Exception {
		X509Certificate caIssuersFirst = issue("Ocsp Second", new AccessDescription(AccessDescription.id_ad_caIssuers, uri("/ca.cer")),
				new AccessDescription(AccessDescription.id_ad_ocsp, uri("/ocsp")));
		// The OCSP message shows the responder was found even though the CA issuers entry comes
		// first.
		assertEquals("Revoked Certificate/Certificat Revocat", failure(caIssuersFirst));
		X509Certificate noOcsp = issue("No Ocsp");
		new File(CRLVerifier.getCRLDpMD5FileName(url("/crl"))).delete();
		CRLVerifier.getCRLList().clear();
		// With no access information at all, the expected answer is the CRL's message.
		assertEquals("Certificatul este revocat.", failure(noOcsp));
	}

	/** The test CA ends the chain, but this machine does not trust it as a root. */
	@Test
	public void rootMissingFromTheTrustedStoreRefused() throws Exception {
		X509Certificate cert = userCertificate("Untrusted Root");
		File root = new File(PrivateProfile.profile(), "certs/Root/IXRAVO_TEST_CA.cer"), ca = new File(PrivateProfile.profile(), "certs/CA/IXRAVO_TEST_CA.cer");
		// The CA certificate stays available as an intermediate but is no longer in the trusted
		// root folder.
		assertTrue(root.renameTo(ca));
		try {
			assertNotNull(failure(cert));
		} finally {
			// Moved back so that later tests trust the test CA again.
			ca.renameTo(root);
		}
	}

	@Test
	public void selfSignedCertificateRefused() throws Exception {
		try {
			// The CA certificate is given as its own chain and must be refused as self-signed.
			CertificateVerifier.verifyCertificate(TestCa.caCert(), Collections.singleton(TestCa.caCert()));
			fail();
		} catch (CertificateVerificationException e) {
			assertEquals("Certificatul este self-signed.", e.getMessage());
		}
	}
}
