/*
 * Tests the Renew certificate-renewal panel: uploads and download against the configured server,
 * status handling against a local HTTPS server, and certificate replacement on a private token
 * copy. setUp prepares state shared by the whole JVM once. press puts a file in pick and fires one
 * of the panel's commands. A daemon thread checks every 20 ms on the event thread and puts that
 * file into any showing file chooser. field reads private fields of the panel by reflection.
 * Writes to the token happen only in the child JVM that replaceCertificateFindsTheAliasByPublicKey
 * starts, and its work is done by main.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.util.Properties;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.bouncycastle.asn1.x500.X500Name;
import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import ro.ixravo.token.Token;
import standin.services.TestCa;

public class RenewTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@BeforeClass
	public static void setUp() {
		// as DigiSigner's start does: BC, the HKCU defaults (proxy) and the trust store beside the classes
		Security.addProvider(new BouncyCastleProvider());
		// The return code is ignored here, and the defaults are only needed for their proxy
		// values.
		RegistryUtility.initializeUserSpecificValues();
		// These are set before any TLS connection is opened, because the default SSL context reads
		// the trust-store properties once, when it is first created.
		System.setProperty("javax.net.ssl.trustStoreType", "JKS");
		System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
		System.setProperty("javax.net.ssl.trustStore", "target/classes/p12/truststore.jks");
		DialogAnswerer.start();
		// Exceptions are swallowed so the loop keeps polling. The thread is a daemon so it does
		// not keep the JVM alive.
		Thread picker = new Thread(() -> {
			while (true)
				try {
					Thread.sleep(20);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows()) {
							JFileChooser fc = w.isShowing() ? DialogAnswerer.find(w, JFileChooser.class) : null;
							// Clearing pick after one use stops a chooser opened later from
							// getting the same file.
							if (fc != null && pick != null) {
								fc.setSelectedFile(pick);
								pick = null;
							}
						}
					});
				} catch (Exception e) {
				}
		});
		picker.setDaemon(true);
		picker.start();
	}

	/**
	 * Volatile, so the picker thread sees the file the test thread sets in press.
	 */
	static volatile File pick;

	static Object field(Renew r, String name) throws Exception {
		// getDeclaredField finds only fields declared in Renew itself, not in its superclasses.
		Field f = Renew.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(r);
	}

	/** Presses a button of the panel; the file chooser it opens gets file (DialogAnswerer approves it). */
	void press(Renew r, String command, String file) throws Exception {
		// TemporaryFolder.newFile fails if the file already exists, so every call needs a new
		// name. That is why the status test uses "dnull.pdf" and then "d3.pdf".
		File f = tmp.newFile(file);
		Files.write(f.toPath(), ("document " + file).getBytes());
		pick = f;
		r.actionPerformed(new ActionEvent(r, 0, command));
	}

	@Test
	public void renewsAfterTheThreeUploads() throws Exception {
		Renew r = new Renew();
		press(r, "trimite_declaratie", "declaratie.pdf");
		press(r, "trimite_contract", "contract.pdf");
		press(r, "trimite_copie_buletin", "ci.png");
		// Each label is enabled only after its upload was accepted. On failure, the assertion
		// message lists the dialogs that were seen.
		for (String l : new String[] { "label1", "label2", "label3" })
			assertTrue(DialogAnswerer.seen.toString(), ((JLabel) field(r, l)).isEnabled());
		r.actionPerformed(new ActionEvent(r, 0, "descarca"));
		// The renewed certificate must keep the old key and subject, have a new serial number, and
		// expire no earlier than the old one.
		X509Certificate c = (X509Certificate) field(r, "cert"), old = Token.getInstance().getCertificate();
		assertEquals(old.getPublicKey(), c.getPublicKey());
		assertEquals(old.getSubjectX500Principal(), c.getSubjectX500Principal());
		assertNotEquals(old.getSerialNumber(), c.getSerialNumber());
		assertFalse(c.getNotAfter().before(old.getNotAfter()));
	}

	@Test
	public void statusErrorCodes() {
		assertNull(Renew.getStatusErrorCode(Renew.STATE_SUCCESS));
		assertEquals(ErrorCode.RenewInvalidRequest, Renew.getStatusErrorCode(Renew.STATE_INVALID_REQUEST));
		assertEquals(ErrorCode.RenewAuthError, Renew.getStatusErrorCode(Renew.STATE_AUTH_ERROR));
		assertEquals(ErrorCode.RenewNotFound, Renew.getStatusErrorCode(Renew.STATE_RENEW_NOT_FOUND));
		assertEquals(ErrorCode.RenewNotIssued, Renew.getStatusErrorCode(Renew.STATE_NOT_ISSUED));
		assertEquals(ErrorCode.RenewGenericError, Renew.getStatusErrorCode(Renew.STATE_GENERIC_ERROR));
		// A code with no case of its own falls through to the generic error.
		assertEquals(ErrorCode.RenewGenericError, Renew.getStatusErrorCode(6));
	}

	static String status;

	@Test
	public void serverStatusOtherThanSuccessIsShown() throws Exception {
		// an https server answering 200 with the status set here, or no status header
		KeyStore ks = KeyStore.getInstance("PKCS12");
		ks.load(new FileInputStream(new File(TestCa.dir(), "server.p12")), TestCa.PASSWORD);
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, TestCa.PASSWORD);
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		// Port 0 lets the system choose a free port, which is read back from getAddress when the
		// URL is built.
		HttpsServer s = HttpsServer.create(new InetSocketAddress("localhost", 0), 0);
		s.setHttpsConfigurator(new HttpsConfigurator(ctx));
		// The handler reads the whole request body and sets the status header only when status is
		// not null. It then answers 200 with no body, which is what a length of -1 means.
		s.createContext("/renew", ex -> {
			ex.getRequestBody().readAllBytes();
			if (status != null)
				ex.getResponseHeaders().set("X-Certificate-Renew-Status", status);
			ex.sendResponseHeaders(200, -1);
			ex.close();
		});
		s.start();
		try {
			Renew r = new Renew();
			((Properties) field(r, "properties")).setProperty("renew_url", "https://localhost:" + s.getAddress().getPort() + "/renew");
			// Each pair is a status to send and the message that must appear: no header, then "3".
			String[][] cases = { { null, ErrorCode.RenewMissingStatusHeader.getMessage() }, { "3", ErrorCode.RenewNotFound.getMessage() } };
			for (String[] c : cases) {
				status = c[0];
				DialogAnswerer.seen.clear();
				press(r, "trimite_declaratie", "d" + c[0] + ".pdf");
				assertTrue(DialogAnswerer.seen.toString(), DialogAnswerer.saw(c[1]));
				// A rejected upload must leave its label disabled.
				assertFalse(((JLabel) field(r, "label1")).isEnabled());
			}
			// Status "4" on download must show that the new certificate is not available and leave
			// cert null.
			status = "4";
			r.actionPerformed(new ActionEvent(r, 0, "descarca"));
			assertTrue(DialogAnswerer.saw("Certificatul nou nu este disponibil"));
			assertNull(field(r, "cert"));
		} finally {
			s.stop(0);
		}
	}

	/** Replacing writes the token, so it runs in a child process on a private copy of the token (main below). */
	@Test
	public void replaceCertificateFindsTheAliasByPublicKey() throws Exception {
		// When SOFTHSM2_CONF is unset, the default configuration path is used.
		String conf = System.getenv().getOrDefault("SOFTHSM2_CONF", "/etc/softhsm/softhsm2.conf");
		// The token folder is read from the first line starting with directories.tokendir. The
		// line is split at the first "=" only, so an "=" inside the path is kept.
		Path from = Paths.get(Files.readAllLines(Paths.get(conf)).stream().filter(l -> l.trim().startsWith("directories.tokendir"))
				.findFirst().get().split("=", 2)[1].trim()), to = tmp.newFolder("tokens").toPath();
		// Files.walk lists each folder before its contents, so copying a folder first creates it
		// empty and its files can then be copied into it.
		for (Path p : Files.walk(from).collect(Collectors.toList()))
			if (!p.equals(from))
				Files.copy(p, to.resolve(from.relativize(p).toString()));
		File myConf = tmp.newFile("softhsm2.conf");
		// The child's configuration points at the copied tokens, so replacing the certificate
		// never touches the original token store.
		Files.write(myConf.toPath(), ("directories.tokendir = " + to + "\nobjectstore.backend = file\n").getBytes());
		ProcessBuilder pb = new ProcessBuilder(Paths.get(System.getProperty("java.home"), "bin", "java").toString(),
				"-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.security.properties=" + System.getProperty("java.security.properties"),
				"-cp", System.getProperty("java.class.path"), RenewTest.class.getName()).inheritIO();
		pb.environment().put("SOFTHSM2_CONF", myConf.getPath());
		Process p = pb.start();
		// waitFor returns false after 120 seconds without an exit, and the test then fails before
		// reading the exit value.
		assertTrue(p.waitFor(120, TimeUnit.SECONDS));
		assertEquals(0, p.exitValue());
	}

	/** The child: a certificate for the token's key replaces the token's, becomes the selected one and a new selection reads it back. */
	public static void main(String[] a) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		DialogAnswerer.start();
		Token t = Token.getInstance();
		// The test CA issues a certificate with the token certificate's subject and the token's
		// public key.
		X509Certificate c = TestCa.issue(X500Name.getInstance(t.getCertificate().getSubjectX500Principal().getEncoded()).toString(),
				t.getKeyPair().getPublic(), null);
		// Success needs both a true return and the token reporting the new certificate as its
		// current one.
		boolean replaced = t.replaceCertificate(c) && t.getCertificate().equals(c);
		// Dropping the instance and getting a new one reads the token again, which shows the
		// replacement was stored and not only cached.
		Token.cleanInstance();
		System.exit(replaced && Token.getInstance().getCertificate().equals(c) ? 0 : 1);
	}
}
