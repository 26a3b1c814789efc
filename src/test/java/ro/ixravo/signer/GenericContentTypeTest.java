/*
 * Checks that GenericContentType.getContentType names CMS content the same way whether it gets the
 * raw bytes, a stream over them or an already opened ASN.1 sequence parser. The first test builds
 * one signed-data, one enveloped-data and one plain data ContentInfo. It pairs them by index with
 * the constants in want. The second test feeds bytes that are not a ContentInfo and expects
 * UNKNOWN from both the byte and stream forms.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import org.bouncycastle.asn1.ASN1SequenceParser;
import org.bouncycastle.asn1.ASN1StreamParser;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.cms.CMSObjectIdentifiers;
import org.bouncycastle.asn1.cms.ContentInfo;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.services.TestCa;

public class GenericContentTypeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void namesSignedEnvelopedAndDataFromBytesStreamAndParser() throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		File f = tmp.newFile("doc.txt");
		Files.write(f.toPath(), "continut".getBytes());
		// The signed data has no signers but keeps its content encapsulated, which is enough for
		// its content type OID. The order of the three inputs must match want index for index.
		byte[][] inputs = { new CMSSignedDataGenerator().generate(new CMSProcessableByteArray("continut".getBytes()), true).getEncoded(),
				Encryptor.encrypt(f.getPath(), TestCa.caCert(), CMSAlgorithm.AES256_CBC),
				new ContentInfo(CMSObjectIdentifiers.data, new DEROctetString("continut".getBytes())).getEncoded() };
		GenericContentType[] want = { GenericContentType.SIGNEDDATA, GenericContentType.ENVELOPEDDATA, GenericContentType.DATA };
		for (int i = 0; i < inputs.length; i++) {
			assertEquals(want[i], GenericContentType.getContentType(inputs[i]));
			assertEquals(want[i], GenericContentType.getContentType(new ByteArrayInputStream(inputs[i])));
			// This overload is only exercised on the three valid inputs, because the cast needs
			// input whose first object is a sequence.
			assertEquals(want[i], GenericContentType.getContentType((ASN1SequenceParser) new ASN1StreamParser(inputs[i]).readObject()));
		}
	}

	@Test
	public void otherInputIsUnknown() throws Exception {
		// text, nothing, a certificate (a sequence not starting with an OID), an octet string (not a sequence)
		byte[][] inputs = { "continut".getBytes(), new byte[0], TestCa.caCert().getEncoded(), new DEROctetString(new byte[4]).getEncoded() };
		for (byte[] b : inputs) {
			assertEquals(GenericContentType.UNKNOWN, GenericContentType.getContentType(b));
			assertEquals(GenericContentType.UNKNOWN, GenericContentType.getContentType(new ByteArrayInputStream(b)));
		}
	}
}
