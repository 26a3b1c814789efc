/*
 * Drives CertificateDonwloadUI against the enrolment stub. A challenge from the server is signed
 * with the token's private key, and the check request sends that signature with the session and a
 * token id. The answer must be a certificate for the token's public key, or nothing. The die tests
 * first make a token call fail so that die has an error to report, then run die with its dialogs
 * answered and System.exit turned into an exception. The last test runs this class's main in a
 * child JVM against a token that lacks its public key and certificate objects, and reads the
 * dialogs from the child's output.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.io.File;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPairGenerator;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPublicKey;

import javax.swing.SwingUtilities;

import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.token.TokenTest;
import ro.ixravo.tokenlib.ErrorCode;

public class CertificateDonwloadUITest {
	// the token id stubs/services/enroll-register.sh registers the token's key under
	static final String TOKEN_ID = "TOKEN0001";
	static CertificateDonwloadUI ui;
	static String url;

	@BeforeClass
	public static void open() {
		ui = new CertificateDonwloadUI();
		// The service base URL the program itself reads; request paths are appended to it.
		url = Registry.getValue("HKLM", "Software\\DigiSigner", "cert_download_url");
	}

	private HttpURLConnection check(String ses, byte[] sig, String code) throws Exception {
		// The Base64 signature is URL-encoded because it may contain +, / and =; openConnection
		// only prepares the request and sends nothing yet.
		return (HttpURLConnection) new URL(url + "enroll-service.php?check=1&ses=" + ses + "&ses_enc="
				+ URLEncoder.encode(new String(Base64.encode(sig)), "UTF-8") + "&code=" + code + "&hw=" + ui.getTokenHardwareId()).openConnection();
	}

	@Test
	public void downloadsCertificateForTheTokenKey() throws Exception {
		String ses = ui.getChallangeFromServer(url);
		byte[] sig = ui.token.signWithPrivateKey(0, ses, "1234", "IxravoPrivateKey");
		ui.die();
		X509Certificate c = ui.getCertificate(check(ses, sig, TOKEN_ID));
		assertEquals("CN=IXRAVO TEST CA,O=IXRAVO S.A.,ST=Some-State,C=RO", c.getIssuerX500Principal().getName());
		// Matching the token's key against the certificate's key shows that the certificate was
		// issued for this token's key pair.
		assertEquals(ui.getPublicKey("1234"), new String(Base64.encode(c.getPublicKey().getEncoded())));
	}

	@Test
	public void wrongTokenIdGetsNoCertificate() throws Exception {
		String ses = ui.getChallangeFromServer(url);
		assertNull(ui.getCertificate(check(ses, ui.token.signWithPrivateKey(0, ses, "1234", "IxravoPrivateKey"), "NOSUCHID")));
	}

	@Test
	public void publicKeyBase64IsSubjectPublicKeyInfo() throws Exception {
		RSAPublicKey k = (RSAPublicKey) KeyPairGenerator.getInstance("RSA").generateKeyPair().getPublic();
		// getEncoded of an RSA public key gives the X.509 SubjectPublicKeyInfo form, so after
		// Base64 both sides must match byte for byte.
		assertEquals(new String(Base64.encode(k.getEncoded())), ui.getPublicKeyBase64(k.getModulus(), k.getPublicExponent()));
	}

	@Test
	public void md5KeepsLeadingZeros() {
		assertEquals("d41d8cd98f00b204e9800998ecf8427e", CertificateDonwloadUI.getStringMD5(""));
	}

	@Test
	public void dieOnWrongPin() throws Exception {
		// The wrong PIN 0000 makes the token call fail and leaves the login error in lastError for
		// die to report.
		assertNull(ui.token.getRSAPubKey(0, 2048, "0000", "IxravoPublicKey"));
		dieAnswered();
		assertTrue(DialogAnswerer.saw("Pin incorect !"));
		assertEquals(ErrorCode.LOGIN.getCode(), ui.lastError);
	}

	@Test
	public void dieOnOtherErrorNamesIt() throws Exception {
		// The right PIN with a label that no object has makes the lookup fail with a different
		// error, whose name die must put in its message.
		assertNull(ui.token.getRSAPubKey(0, 2048, "1234", "NoSuchKey"));
		dieAnswered();
		assertTrue(DialogAnswerer.saw("Error: FIND_PUBLIC_MODULUS_NO_OBJECTS_FOUND Contactati administratorul !"));
	}

	/** Child JVM: the download window, as a user fills in the token id and presses Download; prints the dialogs seen. */
	public static void main(String[] a) throws Exception {
		// The hook prints the dialogs even when the program ends through System.exit, so the
		// parent can read them from the child's output.
		Runtime.getRuntime().addShutdownHook(new Thread(() -> System.out.println("SEEN " + DialogAnswerer.seen)));
		DialogAnswerer.start();
		SwingUtilities.invokeAndWait(() -> {
			CertificateDonwloadUI ui = new CertificateDonwloadUI();
			ui.setVisible(true);
			ui.tokenIdTextField.setText(TOKEN_ID);
			ui.download.doClick();
		});
		// If the program has not exited within a minute, exit status 1 makes the parent's status
		// check fail.
		Thread.sleep(60000);
		System.exit(1);
	}

	/** A token without its public key object: the downloaded certificate cannot be put on it. */
	@Test
	public void certificateThatCannotBeWrittenIsNotReportedInstalled() throws Exception {
		Path dir = Files.createTempDirectory("token");
		String conf = TokenTest.privateToken(dir);
		// Deletes the certificate and public key objects so that the downloaded certificate cannot
		// be stored on the token; each deletion must succeed.
		for (String[] o : new String[][] { { "cert", "Test User" }, { "pubkey", "IxravoPublicKey" } }) {
			ProcessBuilder b = new ProcessBuilder("pkcs11-tool", "--module", "/usr/lib/libeTPkcs11.so", "--login", "--pin", "1234",
					"--delete-object", "--type", o[0], "--label", o[1]);
			b.environment().put("SOFTHSM2_CONF", conf);
			assertEquals(0, b.start().waitFor());
		}
		File log = new File(dir.toFile(), "child.log");
		ProcessBuilder b = PrivateProfile.java(CertificateDonwloadUITest.class.getName()).redirectOutput(log);
		b.environment().put("SOFTHSM2_CONF", conf);
		// The child must end with status 0, meaning the program exited by itself rather than
		// through the timeout in main.
		assertEquals(0, b.start().waitFor());
		String out = Files.readString(log.toPath());
		// The token directory is removed before the assertion, so it goes even when the test
		// fails.
		new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
		assertTrue(out, out.contains("Certificatul nu a putut fi pus pe token.") && !out.contains("instalat cu succes"));
	}

	/** Runs die() with its dialog answered and its exit stopped. */
	private static void dieAnswered() {
		DialogAnswerer.start();
		// Must be undone afterwards; the finally block removes the manager so later exits in this
		// JVM work normally.
		DialogAnswerer.blockExit();
		try {
			ui.die();
			fail("die() returned");
		} catch (SecurityException e) {
			// die is expected to end with status 0 once its dialog is answered.
			assertEquals("exit 0", e.getMessage());
		} finally {
			System.setSecurityManager(null);
		}
	}
}
