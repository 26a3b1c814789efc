/*
 * Builds three CMS files in a temporary folder from one small document: a detached and an attached
 * signature with the test CA key, and an encryption to its certificate. It then runs
 * ro.ixravo.test.Test in a child JVM in that folder and compares all of its output.
 */
package ro.ixravo.test;

import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSProcessableFile;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.ixravo.signer.Encryptor;
import standin.services.TestCa;

public class TestTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void printsTheContentTypesOfItsThreeFilesInTheWorkingFolder() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		File doc = tmp.newFile("asdc.cer");
		Files.write(doc.toPath(), "continut".getBytes());
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		gen.addSignerInfoGenerator(new JcaSimpleSignerInfoGeneratorBuilder().build("SHA256withRSA", TestCa.caKey(), TestCa.caCert()));
		// On Linux, backslash and colon are ordinary name characters, so this whole prefix becomes
		// part of a single file name in the child's working folder.
		String dir = "C:\\Users\\alex\\Desktop\\";
		Files.write(tmp.newFile(dir + "asdc.cer.p7s").toPath(), gen.generate(new CMSProcessableFile(doc), false).getEncoded());
		Files.write(tmp.newFile(dir + "asdc.cer.p7m").toPath(), gen.generate(new CMSProcessableFile(doc), true).getEncoded());
		Files.write(tmp.newFile(dir + "sample_codesigning.p12.p7e").toPath(),
				Encryptor.encrypt(doc.getPath(), TestCa.caCert(), CMSAlgorithm.AES256_CBC));
		Process p = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				ro.ixravo.test.Test.class.getName()).directory(tmp.getRoot()).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes());
		p.waitFor();
		// One content-type OID per line: PKCS#7 signed-data for both signatures, then
		// enveloped-data.
		assertEquals("1.2.840.113549.1.7.2\n1.2.840.113549.1.7.2\n1.2.840.113549.1.7.3\n", out);
	}
}
