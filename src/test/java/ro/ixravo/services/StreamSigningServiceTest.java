/*
 * Exercises StreamSigningService with a detached CMS signature made by the test CA's key over a
 * small text file. save is checked for writing the signers and certificates with the content
 * either embedded (.p7m) or detached (.p7s), and for closing the files it opens. addSignature is
 * checked with the token's key; success is judged by the absence of SEVERE log records from the
 * service, which a handler installed once for the class collects. caSignature must run first in
 * each test because it creates the file that doc points to.
 */
package ro.ixravo.services;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.nio.file.Files;
import java.security.Security;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.ixravo.signer.DialogAnswerer;
import ro.ixravo.signer.MyLog;
import ro.ixravo.token.Token;
import standin.services.TestCa;

public class StreamSigningServiceTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Synchronized because log records may be published from threads other than the test's.
	 */
	static final List<String> errors = Collections.synchronizedList(new ArrayList<String>());

	@BeforeClass
	public static void setUp() {
		Security.addProvider(new BouncyCastleProvider());
		MyLog.get().addHandler(new Handler() {
			public void publish(LogRecord r) {
				// startsWith also matches records from nested or anonymous classes of the service,
				// whose names begin with its own.
				if (r.getLevel() == Level.SEVERE && r.getSourceClassName().startsWith(StreamSigningService.class.getName()))
					errors.add(r.getMessage());
			}
			public void flush() {
			}
			public void close() {
			}
		});
	}

	/**
	 * Set by caSignature; the tests read it only after calling that method.
	 */
	File doc;

	/** A detached signature of a new file by the test CA's key. */
	CMSSignedData caSignature() throws Exception {
		doc = tmp.newFile("doc.txt");
		Files.write(doc.toPath(), "continut".getBytes());
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", TestCa.caKey(), TestCa.caCert()));
		gen.addCertificates(new JcaCertStore(Arrays.asList(TestCa.caCert())));
		// false keeps the content out of the signature, so the result is detached and the file is
		// needed to verify it.
		return gen.generate(new CMSProcessableFile(doc), false);
	}

	@Test
	public void saveWritesTheSignersEmbeddedOrDetached() throws Exception {
		CMSSignedData sd = caSignature();
		File p7m = new File(doc + ".p7m"), p7s = new File(doc + ".p7s");
		StreamSigningService.save(doc, p7m, sd.getSignerInfos(), sd.getCertificates(), true);
		StreamSigningService.save(doc, p7s, sd.getSignerInfos(), sd.getCertificates(), false);
		// Each descriptor this process holds open is listed under /proc/self/fd; none may point
		// into the temporary folder, which would mean save left one of its files open. This check
		// works on Linux only.
		for (File fd : new File("/proc/self/fd").listFiles())
			assertFalse("left open", fd.getCanonicalPath().startsWith(tmp.getRoot().getCanonicalPath()));
		CMSSignedData embedded = new CMSSignedData(new FileInputStream(p7m));
		assertArrayEquals("continut".getBytes(), (byte[]) embedded.getSignedContent().getContent());
		// The detached file carries no content, so the next loop pairs it with the original file
		// to verify it.
		assertNull(new CMSSignedData(new FileInputStream(p7s)).getSignedContent());
		for (CMSSignedData d : new CMSSignedData[] { embedded, new CMSSignedData(new CMSProcessableFile(doc), new FileInputStream(p7s)) }) {
			assertEquals(1, d.getSignerInfos().size());
			// Exactly one signer and one certificate in both files: save wrote those it was given
			// and nothing more.
			assertEquals(1, d.getCertificates().getMatches(null).size());
			assertTrue(((SignerInformation) d.getSignerInfos().getSigners().iterator().next())
					.verify(new JcaSimpleSignerInfoVerifierBuilder().build(TestCa.caCert())));
		}
	}

	@Test
	public void addSignatureSignsAFileAsAStreamWithTheTokenKey() throws Exception {
		DialogAnswerer.start();
		Token t = Token.getInstance();
		CMSSignedData sd = caSignature();
		// With no earlier signers or certificates, the token's signature is the only one; the next
		// call adds it beside the CA's signature.
		StreamSigningService.addSignature(doc, null, null, t.getCertificate(), t.getKeyPair(), t.getProvider());
		StreamSigningService.addSignature(doc, sd.getSignerInfos(), sd.getCertificates(), t.getCertificate(), t.getKeyPair(), t.getProvider());
		assertTrue(errors.toString(), errors.isEmpty());
	}
}
