/*
 * Stand-in for the vendor's OCSP responder: POST /ocsp with a DER OCSP request; each
 * certificate of the test CA is answered good, revoked (TestCa.revokedOn) or unknown, signed by the CA.
 */
package standin.services;

import java.io.OutputStream;
import java.util.Date;

import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPRespBuilder;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.CertificateStatus;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPRespBuilder;
import org.bouncycastle.cert.ocsp.Req;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaBasicOCSPRespBuilder;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Ocsp implements HttpHandler {
	@Override
	public void handle(HttpExchange ex) {
		try {
			OCSPReq req = new OCSPReq(Streams.readAll(ex.getRequestBody()));
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().build();
			JcaX509CertificateHolder ca = new JcaX509CertificateHolder(TestCa.caCert());
			BasicOCSPRespBuilder b = new JcaBasicOCSPRespBuilder(TestCa.caCert().getPublicKey(), dcp.get(CertificateID.HASH_SHA1));
			for (Req r : req.getRequestList()) {
				CertificateID id = r.getCertID();
				Date revoked = TestCa.revokedOn(id.getSerialNumber());
				if (!id.matchesIssuer(ca, dcp) || !TestCa.isIssued(id.getSerialNumber()))
					b.addResponse(id, new UnknownStatus());
				else if (revoked != null)
					b.addResponse(id, new RevokedStatus(revoked, CRLReason.keyCompromise));
				else
					b.addResponse(id, CertificateStatus.GOOD);
			}
			byte[] out = new OCSPRespBuilder().build(OCSPRespBuilder.SUCCESSFUL,
					b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestCa.caKey()), null, new Date())).getEncoded();
			Services.reply(ex, 200, "application/ocsp-response", out);
		} catch (Exception e) {
			e.printStackTrace();
			Services.reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}
}
