/*
 * Stand-in for the vendor's CRL distribution point: GET /crl gives the test CA's DER CRL
 * listing the revoked serials, next update in one minute.
 */
package standin.services;

import java.io.File;
import java.math.BigInteger;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.CRLReason;
import org.bouncycastle.cert.X509v2CRLBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Crl implements HttpHandler {
	@Override
	public void handle(HttpExchange ex) {
		try {
			Date now = new Date();
			X509v2CRLBuilder b = new X509v2CRLBuilder(X500Name.getInstance(TestCa.caCert().getSubjectX500Principal().getEncoded()), now);
			b.setNextUpdate(new Date(now.getTime() + 60000));
			for (File f : TestCa.dir("revoked").listFiles())
				b.addCRLEntry(new BigInteger(f.getName(), 16), new Date(f.lastModified()), CRLReason.keyCompromise);
			byte[] out = b.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestCa.caKey())).getEncoded();
			Services.reply(ex, 200, "application/pkix-crl", out);
		} catch (Exception e) {
			e.printStackTrace();
			Services.reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}
}
