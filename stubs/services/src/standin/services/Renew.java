/*
 * Stand-in for the vendor's certificate renewal service (renew_url): HTTPS with client authentication.
 * POST ?update=declaratie|contract|ci&filename=... takes a .p7m signed by the client's certificate;
 * GET ?download= gives a new certificate for the client's key once all three are in.
 * The answer is in the header X-Certificate-Renew-Status, as ro.ixravo.signer.Renew reads it.
 */
package standin.services;

import static ro.ixravo.signer.Renew.STATE_AUTH_ERROR;
import static ro.ixravo.signer.Renew.STATE_INVALID_REQUEST;
import static ro.ixravo.signer.Renew.STATE_NOT_ISSUED;
import static ro.ixravo.signer.Renew.STATE_SUCCESS;

import java.io.File;
import java.io.FileInputStream;
import java.math.BigInteger;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

public class Renew implements HttpHandler {
	static final List<String> DOCS = Arrays.asList("declaratie", "contract", "ci");
	// documents received, per client certificate serial
	private final Map<BigInteger, Set<String>> received = new HashMap<>();

	public static void start(int port) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File(TestCa.dir(), "server.p12")), TestCa.PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, TestCa.PASSWORD);
		KeyStore trust = KeyStore.getInstance("PKCS12");
		trust.load(null, null);
		trust.setCertificateEntry("ca", TestCa.caCert());
		TrustManagerFactory tmf = TrustManagerFactory.getInstance("PKIX");
		tmf.init(trust);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
		HttpsServer https = HttpsServer.create(new InetSocketAddress("localhost", port), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(ctx) {
			public void configure(HttpsParameters p) {
				// setNeedClientAuth alone is undone by the server's later setWantClientAuth(false)
				SSLParameters s = ctx.getDefaultSSLParameters();
				s.setNeedClientAuth(true);
				p.setSSLParameters(s);
			}
		});
		https.createContext("/renew", new Renew());
		https.start();
	}

	public synchronized void handle(HttpExchange ex) {
		int status = STATE_INVALID_REQUEST;
		byte[] body = new byte[0];
		try {
			X509Certificate client = (X509Certificate) ((HttpsExchange) ex).getSSLSession().getPeerCertificates()[0];
			Map<String, String> q = Services.query(ex);
			Set<String> docs = received.computeIfAbsent(client.getSerialNumber(), k -> new HashSet<>());
			if (ex.getRequestMethod().equals("POST") && DOCS.contains(q.get("update")) && q.containsKey("filename")) {
				CMSSignedData cms = new CMSSignedData(ex.getRequestBody().readAllBytes());
				status = STATE_AUTH_ERROR; // not signed by the client
				for (Object o : cms.getSignerInfos().getSigners())
					if (((SignerInformation) o).verify(new JcaSimpleSignerInfoVerifierBuilder().build(client)))
						status = STATE_SUCCESS;
				if (status == STATE_SUCCESS)
					docs.add(q.get("update"));
			} else if (ex.getRequestMethod().equals("GET") && q.containsKey("download")) {
				status = STATE_NOT_ISSUED;
				if (docs.containsAll(DOCS)) {
					body = TestCa.issue(X500Name.getInstance(client.getSubjectX500Principal().getEncoded()).toString(), client.getPublicKey(), null).getEncoded();
					status = STATE_SUCCESS;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		ex.getResponseHeaders().set("X-Certificate-Renew-Status", Integer.toString(status));
		Services.reply(ex, 200, "application/pkix-cert", body);
	}
}
