/*
 * Stand-in for the vendor's RFC 3161 timestamp server (tsa_url and pdf_tsa_url). Each answer is
 * computed from the request: its imprint, nonce, certReq and policy (the requested one, else POLICY), now.
 * Signed by a TSA certificate of the test CA, kept in $DIGISIGNER_PROFILE/ca/tsa.key, tsa.cer (made on first start).
 */
package standin.services;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.PrivateKey;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Collections;
import java.util.Date;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampResponseGenerator;
import org.bouncycastle.tsp.TimeStampTokenGenerator;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Tsa implements HttpHandler {
	static final ASN1ObjectIdentifier POLICY = new ASN1ObjectIdentifier("1.2.3.4.1");
	private final PrivateKey key;
	private final X509Certificate cert;

	public Tsa() throws Exception {
		File k = new File(TestCa.dir(), "tsa.key"), c = new File(TestCa.dir(), "tsa.cer");
		if (!k.exists() || !c.exists()) {
			KeyPair kp = TestCa.newKeyPair();
			X509Certificate tsa = TestCa.issue("C=RO, O=IXRAVO S.A., CN=IXRAVO TEST TSA", kp.getPublic(), KeyPurposeId.id_kp_timeStamping);
			Files.write(k.toPath(), kp.getPrivate().getEncoded());
			Files.write(c.toPath(), tsa.getEncoded());
		}
		key = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(k.toPath())));
		cert = TestCa.toCert(Files.readAllBytes(c.toPath()));
	}

	public void handle(HttpExchange ex) {
		try {
			TimeStampRequest req = new TimeStampRequest(ex.getRequestBody().readAllBytes());
			TimeStampTokenGenerator tg = new TimeStampTokenGenerator(
					new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", key, cert),
					new JcaDigestCalculatorProviderBuilder().build().get(new AlgorithmIdentifier(OIWObjectIdentifiers.idSHA1)), POLICY);
			tg.addCertificates(new JcaCertStore(Collections.singletonList(cert)));
			Services.reply(ex, 200, "application/timestamp-reply", new TimeStampResponseGenerator(tg, TSPAlgorithms.ALLOWED)
					.generate(req, new BigInteger(64, new SecureRandom()), new Date()).getEncoded());
		} catch (Exception e) {
			Services.reply(ex, 400, "text/plain", e.toString().getBytes());
		}
	}
}
