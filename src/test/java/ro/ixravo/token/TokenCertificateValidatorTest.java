/*
 * Checks which certificate counts as the listed issuer. The test CA passes, and certificate
 * identifiers compare serials by value and names exactly. A self-signed look-alike with the same
 * name but another serial and key is refused.
 */
package ro.ixravo.token;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.junit.Test;

import standin.services.TestCa;

public class TokenCertificateValidatorTest {
	static final String DN = "CN=IXRAVO TEST CA,O=IXRAVO S.A.,ST=Some-State,C=RO";

	@Test
	public void issuerMatchedBySerialValueAndExactDn() throws Exception {
		assertTrue(TokenCertificateValidator.isValidIssuerCertificate(TestCa.caCert()));
		// The serials differ only by a leading 00 byte and letter case, neither of which may
		// matter.
		assertTrue(new CertificateId("00e832eb45f172ce81", DN).equals(new CertificateId("E832EB45F172CE81", DN)));
		// A space after each comma makes the DN text differ, and the comparison does not normalize
		// it.
		assertFalse(new CertificateId("e832eb45f172ce81", DN).equals(new CertificateId("e832eb45f172ce81", DN.replace(",", ", "))));

		// the same name under another serial and key is not the listed CA
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X500Name name = X500Name.getInstance(TestCa.caCert().getSubjectX500Principal().getEncoded());
		// Self-signed under the CA's own subject, with serial 10, valid for one day from now.
		X509Certificate other = new JcaX509CertificateConverter().getCertificate(new JcaX509v3CertificateBuilder(name, BigInteger.TEN,
				new Date(), new Date(System.currentTimeMillis() + 86400000L), name, kp.getPublic())
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(kp.getPrivate())));
		assertFalse(TokenCertificateValidator.isValidIssuerCertificate(other));
	}
}
