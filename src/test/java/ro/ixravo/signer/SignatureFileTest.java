/*
 * Tests creating and verifying CMS signatures through SignatureFile. signAndSave signs a new file
 * on the token as the sign panel does. open parses a signature into a tree: the root has no user
 * object, each child holds a SignerInfoHolder, and counter-signatures are children of the signer
 * they sign. foreignSignature builds signed data with the test CA's key directly through Bouncy
 * Castle, for shapes the panel does not produce. setUp adds the provider and starts DialogAnswerer
 * once for the class.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.io.File;
import java.nio.file.Files;
import java.security.Security;

import java.util.Arrays;

import javax.swing.AbstractButton;
import javax.swing.SwingUtilities;
import javax.swing.tree.DefaultMutableTreeNode;

import org.bouncycastle.cert.jcajce.JcaCertStore;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedDataGenerator;
import org.bouncycastle.cms.jcajce.JcaSignerInfoGeneratorBuilder;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.bouncycastle.operator.jcajce.JcaContentSignerBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import standin.services.TestCa;

public class SignatureFileTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		Security.addProvider(new BouncyCastleProvider());
		DialogAnswerer.start();
	}

	/** Signs a new file on the token as the sign panel does (embedded .p7m or detached .p7s) and saves it beside the file. */
	File signAndSave(String name, boolean detached) throws Exception {
		File f = tmp.newFile(name);
		Files.write(f.toPath(), "continut semnat".getBytes());
		// Here true is passed to sign a new file, while the tests open existing signatures with
		// false.
		SignatureFile sf = new SignatureFile(f.getPath(), true);
		sf.setSaveFileType(detached ? SignatureFile.FileType.P7S : SignatureFile.FileType.P7M);
		sf.setDetached(detached);
		sf.addSignature(false);
		// A detached signature goes to the .p7s beside the file and an embedded one to the .p7m
		// envelope. For example, doc.txt gives doc.txt.p7s or doc.txt.p7m.
		File out = detached ? sf.getSignatureFile() : sf.getEnvelopeFile();
		sf.save(out);
		return out;
	}

	/** Opens a signature as the verify panel does. */
	static DefaultMutableTreeNode open(SignatureFile sf) {
		DefaultMutableTreeNode root = new DefaultMutableTreeNode();
		// parse fills the root it is given.
		sf.parse(root);
		return root;
	}

	static SignerInfoHolder holder(Object node) {
		return (SignerInfoHolder) ((DefaultMutableTreeNode) node).getUserObject();
	}

	@Test
	public void signsEmbeddedAndDetached() throws Exception {
		for (boolean detached : new boolean[] { false, true }) {
			// The file names differ per pass, "docfalse.txt" and "doctrue.txt", because
			// TemporaryFolder refuses to create a name twice.
			File out = signAndSave("doc" + detached + ".txt", detached);
			assertTrue(out.getName(), out.getName().endsWith(detached ? ".txt.p7s" : ".txt.p7m"));
			SignatureFile v = new SignatureFile(out.getPath(), false);
			assertTrue(v.isSignature);
			assertEquals(detached, v.isDetached());
			DefaultMutableTreeNode root = open(v);
			assertEquals(1, root.getChildCount());
			assertTrue(holder(root.getChildAt(0)).isValidSignature());
		}
	}

	/** Counter-signing a counter-signer replaces each ancestor's copy up to the top-level signer. */
	@Test
	public void counterSignatureUnderCounterSignerSurvivesSave() throws Exception {
		File out = signAndSave("doc.txt", false);
		// opened in the verify panel, then "Adaugă Semnatură"
		SignatureFile sf = new SignatureFile(out.getPath(), false);
		DefaultMutableTreeNode root = open(sf);
		// The first call counter-signs the top-level signer and adds its node. The second call
		// counter-signs that new counter-signer, so it must run after the first.
		sf.addCounterSignature((DefaultMutableTreeNode) root.getChildAt(0), false);
		sf.addCounterSignature((DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0), false);
		sf.save(out);
		root = open(new SignatureFile(out.getPath(), false));
		DefaultMutableTreeNode deepest = (DefaultMutableTreeNode) root.getChildAt(0).getChildAt(0).getChildAt(0);
		// The path is root, signer, counter-signer and its counter-signer, which is 4 nodes. It
		// exists only if saving kept the nested counter-signature inside its parent's copy.
		assertEquals(4, deepest.getPath().length);
		for (Object n : deepest.getPath())
			assertTrue(n == root || holder(n).isValidSignature());
		assertTrue(holder(deepest).getSignatureDetails(null).startsWith("Semnatura este de tip contra-semnatura"));
	}

	@Test
	public void verifiesSignedFileDetailsOriginalAndCertificate() throws Exception {
		File out = signAndSave("doc.txt", false);
		SignatureFile v = new SignatureFile(out.getPath(), false);
		SignerInfoHolder h = holder(open(v).getChildAt(0));
		String info = h.getInfo(v);
		assertTrue(info, info.contains("Emis in numele:    Test User") && info.contains("De catre:          IXRAVO TEST CA")
				&& info.contains("Semnatura este valida.") && info.endsWith("Semnatura nu contine marca temporala"));

		// For an embedded signature the signed file is the original beside the .p7m. Deleting it
		// and calling saveOriginalFile must rebuild it byte for byte from the envelope.
		File original = new File(v.getSignedFilePath());
		byte[] content = Files.readAllBytes(original.toPath());
		original.delete();
		v.saveOriginalFile();
		assertArrayEquals(content, Files.readAllBytes(original.toPath()));

		DialogAnswerer.seen.clear();
		// The result is only shown in a dialog, so it is checked through the dialogs
		// DialogAnswerer recorded.
		DigiSignerUI.verifyCertificate(h.getCertificate());
		assertTrue(DialogAnswerer.seen.toString(), DialogAnswerer.saw("Certificatul este valid"));
	}

	/** A .p7m made elsewhere by the test CA's key: with no signed attributes, or without the signer's certificate. */
	File foreignSignature(String name, boolean signedAttributes, boolean certificate) throws Exception {
		CMSSignedDataGenerator gen = new CMSSignedDataGenerator();
		// A direct signature carries no signed attributes and signs the content digest only, so
		// signedAttributes false gives that shape.
		gen.addSignerInfoGenerator(new JcaSignerInfoGeneratorBuilder(new JcaDigestCalculatorProviderBuilder().build()).setDirectSignature(!signedAttributes)
				.build(new JcaContentSignerBuilder("SHA256withRSA").build(TestCa.caKey()), TestCa.caCert()));
		// Without the certificate in the store, nothing in the signed data supplies the signer's
		// certificate, which is the second case tested below.
		if (certificate)
			gen.addCertificates(new JcaCertStore(Arrays.asList(TestCa.caCert())));
		File f = tmp.newFile(name);
		Files.write(f.toPath(), gen.generate(new CMSProcessableByteArray("continut".getBytes()), true).getEncoded());
		return f;
	}

	@Test
	public void signersWithoutSignedAttributesOrCertificateAreShown() throws Exception {
		SignatureFile v = new SignatureFile(foreignSignature("direct.txt.p7m", false, true).getPath(), false);
		String info = holder(open(v).getChildAt(0)).getInfo(v);
		assertTrue(info, info.contains("Emis in numele:    IXRAVO TEST CA") && info.contains("Semnatura este valida."));

		v = new SignatureFile(foreignSignature("nocert.txt.p7m", true, false).getPath(), false);
		DefaultMutableTreeNode root = open(v);
		assertEquals(1, root.getChildCount());
		SignerInfoHolder h = holder(root.getChildAt(0));
		assertFalse(h.isValidSignature());
		// A signer without a certificate gets an empty label in the tree.
		assertEquals("", h.toString());
		info = h.getInfo(v);
		assertTrue(info, info.contains("Semnatura nu contine certificatul semnatar") && info.contains("Semnatura NU este valida!"));
	}

	static AbstractButton button(Container c, String text) {
		// Searches depth first and returns the first button whose text matches, or null when no
		// component has it.
		for (Component k : c.getComponents()) {
			AbstractButton b = k instanceof AbstractButton && text.equals(((AbstractButton) k).getText()) ? (AbstractButton) k
					: k instanceof Container ? button((Container) k, text) : null;
			if (b != null)
				return b;
		}
		return null;
	}

	/** "Adaugă Semnatură" on an embedded signature, the sign panel having been left on a detached one. */
	@Test
	public void addSignatureFromTheVerifyPanelOffersP7mAgain() throws Exception {
		String p7m = foreignSignature("doc.txt.p7m", true, true).getPath();
		// The whole sequence runs on the event thread, because it builds and changes Swing
		// components.
		SwingUtilities.invokeAndWait(() -> {
			DigiSignerUI ui = new DigiSignerUI(p7m);
			ui.changeMainPanel(ui.getSignPanel());
			// Leaving the sign panel on the second signature type means the check below proves
			// that "Adaugă Semnatură" sets the save format to p7m rather than keeping the panel's
			// last choice.
			ui.sigTypesCombo.setSelectedIndex(1);
			// the verify panel as "Verifică" opens it
			ui.changeMainPanel(ui.getVerifyPanel());
			ui.verifyPathTextField.setText(p7m);
			// The static signature file is set directly, as "Verifică" would, because the button's
			// handler uses it.
			DigiSignerUI.sf = new SignatureFile(p7m, false);
			button(ui.getContentPane(), "Adaugă Semnatură").doClick();
			assertEquals("p7m", ui.saveFormats.getSelectedItem());
			ui.dispose();
		});
	}

	/** A detached signature is checked against the file beside it, so changing that file breaks it. */
	@Test
	public void detachedSignatureInvalidAfterFileChanged() throws Exception {
		File out = signAndSave("doc.txt", true);
		// signAndSave wrote doc.txt in the folder root, and changing its contents must make the
		// detached signature fail.
		File signed = new File(tmp.getRoot(), "doc.txt");
		Files.write(signed.toPath(), "modificat".getBytes());
		SignatureFile v = new SignatureFile(out.getPath(), false);
		// The canonical path is compared so that different spellings of the same temporary path do
		// not matter.
		assertEquals(signed.getCanonicalPath(), v.getSignedFilePath());
		assertFalse(holder(open(v).getChildAt(0)).isValidSignature());
	}
}
