/*
 * Tests encryption of a file into CMS enveloped data and decryption back with private keys.
 * openToken runs once for the class and fills the static fields: it reads the token's certificate
 * and private key, and it parses the address-book certificates into others. Each test calls p7e,
 * which writes TEXT to a fresh temporary file, encrypts it for the given recipients with the given
 * content algorithm, and stores the result beside it. The tests then either parse that envelope
 * with Bouncy Castle or decrypt it with one or more keys.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Security;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.jcajce.JceKeyTransRecipientId;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.token.Token;
import standin.services.TestCa;

public class EncryptorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	static X509Certificate tokenCert;
	static PrivateKey tokenKey;
	/** The "Other People" certificates, as the encrypt panel reads them. */
	static List<X509Certificate> others = new ArrayList<X509Certificate>();
	static final byte[] TEXT = "Continut secret.\n".getBytes();

	@BeforeClass
	public static void openToken() throws Exception {
		// Security.addProvider returns -1 and changes nothing if the provider is already
		// installed, so other test classes in the same JVM can add it again.
		Security.addProvider(new BouncyCastleProvider());
		DialogAnswerer.start();
		tokenCert = Token.getInstance().getCertificate();
		tokenKey = Token.getInstance().getKeyPair().getPrivate();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Each entry is DER bytes, parsed in the order the registry returns them, so others.get(0)
		// in a later test is the first address-book certificate.
		for (Object der : Registry.getCertificates("ADDRESSBOOK"))
			others.add((X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) der)));
	}

	/**
	 * The envelope is written to the document's path plus ".p7e", for example doc123.tmp.p7e. It
	 * sits in the TemporaryFolder root, so it is deleted together with that folder after the test.
	 */
	File p7e(X509Certificate[] to, ASN1ObjectIdentifier alg) throws Exception {
		File doc = tmp.newFile();
		Files.write(doc.toPath(), TEXT);
		File out = new File(doc + ".p7e");
		Files.write(out.toPath(), Encryptor.encrypt(doc.getPath(), to, alg));
		return out;
	}

	@Test
	public void encryptEnvelopesTheFileForTheTokenCertificate() throws Exception {
		// The recipient is looked up by an id built from the token certificate, so the assertion
		// holds only if the envelope addresses exactly that certificate.
		CMSEnvelopedData env = new CMSEnvelopedData(new FileInputStream(p7e(new X509Certificate[] { tokenCert }, CMSAlgorithm.AES256_CBC)));
		assertEquals(CMSAlgorithm.AES256_CBC.getId(), env.getEncryptionAlgOID());
		assertEquals(1, env.getRecipientInfos().size());
		assertNotNull(env.getRecipientInfos().get(new JceKeyTransRecipientId(tokenCert)));
	}

	@Test
	public void decryptWithTheTokenKeyGivesTheFileBackForEveryAlgorithm() throws Exception {
		// Each algorithm gets its own new file, and its OID is the assertion message, so a failure
		// names the algorithm that broke.
		for (ASN1ObjectIdentifier alg : new ASN1ObjectIdentifier[] { CMSAlgorithm.AES256_CBC, CMSAlgorithm.AES192_CBC,
				CMSAlgorithm.AES128_CBC, CMSAlgorithm.DES_EDE3_CBC, OIWObjectIdentifiers.desCBC })
			assertArrayEquals(alg.getId(), TEXT, Encryptor.decrypt(p7e(new X509Certificate[] { tokenCert }, alg).getPath(), tokenKey));
	}

	@Test
	public void everyRecipientOpensTheSameEnvelope() throws Exception {
		// This is a copy, so adding the token certificate leaves the shared others list unchanged
		// for later tests.
		List<X509Certificate> to = new ArrayList<X509Certificate>(others);
		to.add(tokenCert);
		String file = p7e(to.toArray(new X509Certificate[0]), CMSAlgorithm.DES_EDE3_CBC).getPath();
		assertArrayEquals(TEXT, Encryptor.decrypt(file, tokenKey));
		// the "Other People" keys, kept by the test CA as <name>.p12
		int opened = 0;
		// Only key stores whose certificate is one of the envelope's address-book recipients are
		// counted. The final check needs a working key for every entry in others.
		for (File p12 : TestCa.dir().listFiles((d, n) -> n.endsWith(".p12"))) {
			KeyStore ks = KeyStore.getInstance("PKCS12");
			ks.load(new FileInputStream(p12), TestCa.PASSWORD);
			// Each PKCS12 file is read only through its first alias.
			String alias = ks.aliases().nextElement();
			if (others.contains(ks.getCertificate(alias))) {
				assertArrayEquals(p12.getName(), TEXT, Encryptor.decrypt(file, (PrivateKey) ks.getKey(alias, TestCa.PASSWORD)));
				opened++;
			}
		}
		assertEquals(others.size(), opened);
	}

	@Test
	public void decryptGivesAnEmptyResultWhenTheKeyMatchesNoRecipient() throws Exception {
		// This envelope is addressed only to the first address-book certificate, so the token key
		// matches no recipient. decrypt then returns an empty array rather than null, unlike the
		// cases in the next test.
		String file = p7e(new X509Certificate[] { others.get(0) }, CMSAlgorithm.AES128_CBC).getPath();
		assertEquals(0, Encryptor.decrypt(file, tokenKey).length);
	}

	@Test
	public void decryptGivesNullForAFileThatIsNotAnEnvelopeOrIsMissing() throws Exception {
		File txt = tmp.newFile("doc.txt");
		Files.write(txt.toPath(), TEXT);
		// A plain text file is not an envelope.
		assertNull(Encryptor.decrypt(txt.getPath(), tokenKey));
		// This path was never created, so this checks the missing-file case.
		assertNull(Encryptor.decrypt(txt.getPath() + ".p7e", tokenKey));
	}
}
