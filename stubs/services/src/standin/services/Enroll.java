/*
 * Stand-in for the vendor's enrollment service (cert_download_url + "enroll-service.php"), as
 * ro.ixravo.signer.CertificateDonwloadUI calls it. verify=1 gives a fresh challenge (32 hex digits);
 * check=1&ses&ses_enc&code&hw gives the test CA's DER certificate for the key registered under code
 * (ca/enroll/<code>.key, SubjectPublicKeyInfo; subject in <code>.dn) once ses is a challenge given
 * here and ses_enc (Base64) is the key's PKCS#1 v1.5 signature of ses's bytes, with no DigestInfo.
 */
package standin.services;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.Base64;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Enroll implements HttpHandler {
	private final Set<String> challenges = new HashSet<>();

	public synchronized void handle(HttpExchange ex) {
		try {
			Map<String, String> q = Services.query(ex);
			if ("1".equals(q.get("verify"))) {
				String ses = String.format("%032x", new BigInteger(128, new SecureRandom()));
				challenges.add(ses);
				Services.reply(ex, 200, "text/plain", ses.getBytes());
				return;
			}
			File key = new File(TestCa.dir("enroll"), q.get("code") + ".key");
			if ("1".equals(q.get("check")) && challenges.remove(q.get("ses")) && key.exists() && q.get("hw") != null) {
				PublicKey pk = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(key.toPath())));
				Signature s = Signature.getInstance("NONEwithRSA");
				s.initVerify(pk);
				s.update(q.get("ses").getBytes());
				if (s.verify(Base64.getDecoder().decode(q.get("ses_enc")))) {
					String dn = new String(Files.readAllBytes(new File(TestCa.dir("enroll"), q.get("code") + ".dn").toPath())).trim();
					System.out.println("enroll: " + q.get("code") + " on token " + q.get("hw"));
					Services.reply(ex, 200, "application/pkix-cert", TestCa.issue(dn, pk, null).getEncoded());
					return;
				}
			}
			Services.reply(ex, 403, "text/plain", "refused".getBytes());
		} catch (Exception e) {
			e.printStackTrace();
			Services.reply(ex, 500, "text/plain", String.valueOf(e).getBytes());
		}
	}
}
