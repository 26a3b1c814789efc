/*
 * Stand-in for the vendor's certificate authority: the test CA kept in
 * $DIGISIGNER_PROFILE/ca/ (ca.key, ca.cer, issued/<serial>.cer, revoked/<serial>).
 * Usage: TestCa init | p12 DN user|server OUT.p12 OUT.cer | issue DN PUBKEY.der OUT.cer | revoke SERIALHEX
 */
package standin.services;

import java.io.File;
import java.io.FileOutputStream;
import java.math.BigInteger;
import java.net.URL;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.spec.PKCS8EncodedKeySpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Date;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.BasicConstraints;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.asn1.x509.KeyUsage;
import org.bouncycastle.cert.X509v3CertificateBuilder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateConverter;
import org.bouncycastle.cert.jcajce.JcaX509v3CertificateBuilder;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;

public class TestCa {
	static final String DN = "C=RO,ST=Some-State,O=IXRAVO S.A.,CN=IXRAVO TEST CA";
	static final BigInteger SERIAL = new BigInteger("e832eb45f172ce81", 16);
	private static X509Certificate caCert;
	private static PrivateKey caKey;

	/** Password of the PKCS#12 files made here (server.p12 and the users' files). */
	public static final char[] PASSWORD = "changeit".toCharArray();

	public static File dir() {
		return dir("");
	}

	static File dir(String sub) {
		String p = System.getenv("DIGISIGNER_PROFILE");
		File d = new File(p != null ? p : System.getProperty("user.home") + "/.digisigner-profile", "ca/" + sub);
		d.mkdirs();
		return d;
	}

	static X509Certificate toCert(byte[] der) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new java.io.ByteArrayInputStream(der));
	}

	static KeyPair newKeyPair() throws Exception {
		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		return g.generateKeyPair();
	}

	private static synchronized void load() throws Exception {
		if (caCert != null)
			return;
		File key = new File(dir(""), "ca.key"), cer = new File(dir(""), "ca.cer");
		if (!cer.exists()) {
			KeyPair kp = newKeyPair();
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(new X500Name(DN), SERIAL,
					new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 20L * 365 * 86400000L),
					new X500Name(DN), kp.getPublic());
			b.addExtension(Extension.basicConstraints, true, new BasicConstraints(true));
			b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.keyCertSign | KeyUsage.cRLSign | KeyUsage.digitalSignature));
			X509Certificate c = sign(b, kp.getPrivate());
			Files.write(key.toPath(), kp.getPrivate().getEncoded());
			Files.write(cer.toPath(), c.getEncoded());
		}
		caKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(Files.readAllBytes(key.toPath())));
		caCert = toCert(Files.readAllBytes(cer.toPath()));
	}

	static X509Certificate sign(X509v3CertificateBuilder b, PrivateKey key) throws Exception {
		return new JcaX509CertificateConverter().getCertificate(b.build(new JcaContentSignerBuilder("SHA256withRSA").build(key)));
	}

	public static X509Certificate caCert() {
		try {
			load();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
		return caCert;
	}

	public static PrivateKey caKey() {
		caCert();
		return caKey;
	}

	public static X509Certificate issue(String subjectDn, PublicKey key, KeyPurposeId eku) {
		try {
			String base = "http://localhost:" + new URL(Services.properties().getProperty("tsa_url")).getPort();
			BigInteger serial = new BigInteger(63, new SecureRandom());
			X509v3CertificateBuilder b = new JcaX509v3CertificateBuilder(caCert(), serial,
					new Date(System.currentTimeMillis() - 3600000L), new Date(System.currentTimeMillis() + 2L * 365 * 86400000L),
					new X500Name(subjectDn), key);
			b.addExtension(Extension.authorityInfoAccess, false, new AuthorityInformationAccess(AccessDescription.id_ad_ocsp,
					new GeneralName(GeneralName.uniformResourceIdentifier, base + "/ocsp")));
			b.addExtension(Extension.cRLDistributionPoints, false, new CRLDistPoint(new DistributionPoint[] { new DistributionPoint(
					new DistributionPointName(new GeneralNames(new GeneralName(GeneralName.uniformResourceIdentifier, base + "/crl"))), null, null) }));
			if (eku == null)
				b.addExtension(Extension.keyUsage, true, new KeyUsage(KeyUsage.digitalSignature | KeyUsage.nonRepudiation
						| KeyUsage.keyEncipherment | KeyUsage.dataEncipherment));
			else
				b.addExtension(Extension.extendedKeyUsage, eku == KeyPurposeId.id_kp_timeStamping, new ExtendedKeyUsage(eku));
			if (eku == KeyPurposeId.id_kp_serverAuth)
				b.addExtension(Extension.subjectAlternativeName, false, new GeneralNames(new GeneralName(GeneralName.dNSName, "localhost")));
			X509Certificate c = sign(b, caKey());
			Files.write(new File(dir("issued"), serial.toString(16) + ".cer").toPath(), c.getEncoded());
			return c;
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	public static void revoke(BigInteger serial) {
		try {
			new File(dir("revoked"), serial.toString(16)).createNewFile();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/** The date the serial was revoked, or null. */
	static Date revokedOn(BigInteger serial) {
		File f = new File(dir("revoked"), serial.toString(16));
		return f.exists() ? new Date(f.lastModified()) : null;
	}

	static boolean isIssued(BigInteger serial) {
		return new File(dir("issued"), serial.toString(16) + ".cer").exists();
	}

	public static void main(String[] a) throws Exception {
		caCert();
		if (a[0].equals("p12")) {
			KeyPair kp = newKeyPair();
			KeyPurposeId eku = a[2].equals("server") ? KeyPurposeId.id_kp_serverAuth : null;
			X509Certificate c = issue(a[1], kp.getPublic(), eku);
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(null, null);
			ks.setKeyEntry("key", kp.getPrivate(), PASSWORD, new Certificate[] { c, caCert });
			try (FileOutputStream out = new FileOutputStream(a[3])) {
				ks.store(out, PASSWORD);
			}
			Files.write(new File(a[4]).toPath(), c.getEncoded());
		} else if (a[0].equals("issue")) {
			PublicKey k = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(Files.readAllBytes(new File(a[2]).toPath())));
			Files.write(new File(a[3]).toPath(), issue(a[1], k, null).getEncoded());
		} else if (a[0].equals("revoke"))
			revoke(new BigInteger(a[1], 16));
	}
}
