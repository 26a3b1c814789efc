/*
 * Tests time stamps on CMS signatures made with the token. Each test signs a new temporary file
 * through sign(), which leaves the SignatureFile in sf and adds the signer's tree node to root.
 * The test then adds counter-signatures or time stamps, or swaps the unsigned attributes, and
 * checks the text SignerInfoHolder reports. The last test points the time server address at
 * failing endpoints and checks that signing still succeeds without a stamp.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.Security;
import java.util.ArrayList;
import java.util.Properties;

import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.asn1.DERSet;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import ro.ixravo.helpers.TimeStampUtil;
import ro.ixravo.token.Token;

public class TimeStampTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Holds the file from the latest sign() call; later steps of a test counter-sign, time-stamp
	 * or save through it.
	 */
	SignatureFile sf;
	/**
	 * Gets one child per sign() call. JUnit 4 builds a new instance for each test method, so every
	 * test starts with an empty root.
	 */
	DefaultMutableTreeNode root = new DefaultMutableTreeNode();

	@BeforeClass
	public static void setUp() {
		// as the program's start does: BC, and the HKCU defaults (proxy) the time server connection reads
		Security.addProvider(new BouncyCastleProvider());
		RegistryUtility.initializeUserSpecificValues();
		// Started once for the class; signatureMadeWhenTimeServerFails reads its seen list and
		// saw() afterwards.
		DialogAnswerer.start();
	}

	/** Signs a new file on the token as the sign panel does, the signer going into root. */
	SignerInformation sign(String name, boolean timestamp) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), ("continut " + name).getBytes());
		sf = new SignatureFile(f.getPath(), true);
		sf.setSaveFileType(SignatureFile.FileType.P7M);
		SignerInformation s = sf.addSignature(timestamp);
		root.add(new DefaultMutableTreeNode(new SignerInfoHolder(s, Token.getInstance().getCertificate())));
		return s;
	}

	static SignerInfoHolder holder(Object node) {
		return (SignerInfoHolder) ((DefaultMutableTreeNode) node).getUserObject();
	}

	@Test
	public void signsAndCounterSignsWithTimestamp() throws Exception {
		sign("doc.txt", true);
		// The reparsed tree below holds this counter-signature as the first child of the signer's
		// node.
		sf.addCounterSignature((DefaultMutableTreeNode) root.getChildAt(0), true);
		File out = new File(tmp.getRoot(), "doc.txt.p7m");
		sf.save(out);
		SignatureFile v = new SignatureFile(out.getPath(), false);
		DefaultMutableTreeNode tree = new DefaultMutableTreeNode();
		v.parse(tree);
		for (Object n : new Object[] { tree.getChildAt(0), tree.getChildAt(0).getChildAt(0) }) {
			SignerInfoHolder h = holder(n);
			String info = h.getInfo(v);
			// The expected imprint is the SHA-256 of the signature value as 64 hex digits.
			// BigInteger(1, ...) keeps it positive, and %064x restores leading zeros the number
			// drops, so a digest starting with byte 0x0a prints as "0a...".
			String imprint = String.format("%064x", new BigInteger(1, MessageDigest.getInstance("SHA-256").digest(h.getSignerInfo().getSignature())));
			assertTrue(h.isValidSignature());
			assertTrue(info, info.contains("Timpul generarii: ") && info.contains(": " + imprint + "\n")
					&& info.contains("Emisa de: IXRAVO TEST CA") && info.endsWith("Marca temporala este valida"));
		}
	}

	@Test
	public void timeStampAddedBesideExistingUnsignedAttributes() throws Exception {
		sign("doc.txt", false);
		// The counter-signature already fills the unsigned attributes, so the time stamp must be
		// added beside it.
		sf.addCounterSignature((DefaultMutableTreeNode) root.getChildAt(0), false);
		SignerInformation s = sf.addTimeStamp(holder(root.getChildAt(0)).getSignerInfo());
		assertEquals(1, s.getCounterSignatures().size());
		assertEquals(1, s.getUnsignedAttributes().getAll(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken).size());
		assertTrue(new SignerInfoHolder(s, Token.getInstance().getCertificate()).getTimeStampDetails().endsWith("Marca temporala este valida"));
	}

	@Test
	public void timeStampOfAnotherSignatureIsNotValid() throws Exception {
		SignerInformation stamped = sign("a.txt", true), other = sign("b.txt", false);
		// Puts a.txt's stamp on b.txt's signer, whose signature value no longer matches the
		// stamp's imprint.
		other = SignerInformation.replaceUnsignedAttributes(other, stamped.getUnsignedAttributes());
		String d = new SignerInfoHolder(other, Token.getInstance().getCertificate()).getTimeStampDetails();
		assertTrue(d, d.endsWith("Marca temporala nu este valida: nu corespunde semnaturii!"));
	}

	@Test
	public void timeStampDetailsWithoutTsaCertificate() throws Exception {
		SignerInformation s = sign("doc.txt", true);
		Attribute a = s.getUnsignedAttributes().get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		CMSSignedData tst = new CMSSignedData(a.getAttrValues().getObjectAt(0).toASN1Primitive().getEncoded());
		// Rebuilds the token with an empty certificate store, dropping the time authority's
		// certificate while its signed content stays unchanged.
		tst = CMSSignedData.replaceCertificatesAndCRLs(tst, new JcaCertStore(new ArrayList()), null, null);
		s = SignerInformation.replaceUnsignedAttributes(s, new AttributeTable(new Attribute(a.getAttrType(), new DERSet(tst.toASN1Structure().toASN1Primitive()))));
		String d = new SignerInfoHolder(s, Token.getInstance().getCertificate()).getTimeStampDetails();
		assertTrue(d, d.startsWith("Timpul generarii: ")
				&& d.endsWith("Marca temporala nu contine certificatul semnatar\nValiditatea marcii temporale nu a putut fi verificata"));
	}

	@Test
	public void signatureMadeWhenTimeServerFails() throws Exception {
		Properties p = TimeStampUtil.getProperties();
		String url = p.getProperty("tsa_url");
		String[][] cases = { { "http://localhost:1/tsa", ErrorCode.CannotCreateTimeStamp.getMessage() },
				{ url.replace("/tsa", "/missing"), ErrorCode.CannotAccessTimeServer.getMessage() } };
		try {
			for (String[] c : cases) {
				// This changes the properties object from TimeStampUtil.getProperties; the finally
				// block restores the address for later tests.
				p.setProperty("tsa_url", c[0]);
				// Cleared per case, so saw() only reflects messages shown while signing this case.
				DialogAnswerer.seen.clear();
				SignerInformation s = sign(c[1].length() + ".txt", true);
				// No unsigned attributes means no stamp was attached, yet the signature must still
				// be made and valid.
				assertNull(s.getUnsignedAttributes());
				assertTrue(holder(root.getLastChild()).isValidSignature());
				assertTrue(DialogAnswerer.seen.toString(), DialogAnswerer.saw(c[1]));
			}
		} finally {
			p.setProperty("tsa_url", url);
		}
	}
}
