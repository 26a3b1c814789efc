/*
 * Tests opening the PKCS#11 token, choosing its certificate and reporting failures. The first test
 * runs in this JVM; the others run main in a child JVM through child(). There a daemon thread from
 * answer() plays the user in the program's dialogs, and the SELECTED, CHAIN and MESSAGE lines plus
 * the exit code are matched afterwards. Tests that add objects work on a private token store from
 * privateToken().
 */
package ro.ixravo.token;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.Security;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.swing.AbstractButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import org.bouncycastle.jce.provider.BouncyCastleProvider;
import org.junit.BeforeClass;
import org.junit.Test;

import ro.ixravo.signer.ErrorCode;
import standin.services.TestCa;

public class TokenTest {

	@BeforeClass
	public static void setUp() {
		Security.addProvider(new BouncyCastleProvider());
	}

	/**
	 * Read by the answering code on the event thread and changed by main; volatile so the next
	 * poll sees the new value.
	 */
	static volatile String choice;

	/**
	 * Answers the program's dialogs as a user: the PIN dialog with pin, the certificate list by
	 * the option holding choice (then "Alege"), any message by OK after printing it.
	 */
	static void answer(String pin, String choice) {
		TokenTest.choice = choice;
		// Polls every 300 ms forever, scanning on the event thread through invokeAndWait. Any
		// exception is swallowed and the loop goes on; as a daemon thread it never keeps the JVM
		// alive.
		Thread t = new Thread(() -> {
			while (true)
				try {
					Thread.sleep(300);
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							if (w instanceof JDialog && w.isShowing())
								answer((JDialog) w, pin);
					});
				} catch (Exception e) {
				}
		});
		t.setDaemon(true);
		t.start();
	}

	static void answer(JDialog d, String pin) {
		JList<?> list = find(d, JList.class);
		JOptionPane op = find(d, JOptionPane.class);
		JPasswordField pf = find(d, JPasswordField.class);
		if (list != null) {
			// Each matching option is selected in turn, so the last one containing choice stays
			// selected. With choice "", every option matches and the last wins.
			for (int i = 0; i < list.getModel().getSize(); i++)
				if (list.getModel().getElementAt(i).toString().contains(choice))
					list.setSelectedIndex(i);
			for (AbstractButton b : findAll(d, AbstractButton.class, new ArrayList<>()))
				if (b.getText().equals("Alege"))
					b.doClick();
		} else if (op != null) {
			if (pf != null)
				pf.setText(pin);
			else
				System.out.println("MESSAGE " + op.getMessage());
			// Setting the value closes the pane's dialog as pressing OK would.
			op.setValue(JOptionPane.OK_OPTION);
		}
	}

	static <T> T find(Container c, Class<T> type) {
		List<T> l = findAll(c, type, new ArrayList<>());
		return l.isEmpty() ? null : l.get(0);
	}

	static <T> List<T> findAll(Container c, Class<T> type, List<T> found) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				found.add(type.cast(k));
			if (k instanceof Container)
				findAll((Container) k, type, found);
		}
		return found;
	}

	/**
	 * Child JVM: opens the token answering with PIN a[0] and list choice a[1], prints the chosen subject;
	 * given a[2], chooses that certificate again (Selectează) and prints the chain's first subject.
	 * With a[0] "JToken" it loads the token library's class instead.
	 */
	public static void main(String[] a) throws Exception {
		Security.addProvider(new BouncyCastleProvider());
		// a[0] is the PIN even when it is "JToken"; a missing a[1] becomes "", which matches every
		// option.
		answer(a[0], a.length > 1 ? a[1] : "");
		if (a[0].equals("JToken"))
			Class.forName("ro.ixravo.tokenlib.JToken");
		System.out.println("SELECTED " + Token.getInstance().getCertificate().getSubjectX500Principal());
		if (a.length > 2) {
			// Must change before cleanInstance so the next getInstance's list dialog picks the
			// second certificate.
			choice = a[2];
			Token.cleanInstance();
			System.out.println("CHAIN " + ((X509Certificate) Token.getInstance().getCertChain()[0]).getSubjectX500Principal());
		}
		System.exit(0);
	}

	/**
	 * Runs main in a child JVM (softhsmConf: its token store, or null for the shared one; args starting
	 * with -D are the JVM's); returns exit code and output.
	 */
	static String child(String softhsmConf, String... args) throws Exception {
		List<String> c = new ArrayList<>(Arrays.asList(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), "-Djava.library.path=" + System.getProperty("java.library.path"),
				"-Djava.security.properties=" + System.getProperty("java.security.properties")));
		// JVM options must precede the main class name. These follow the inherited
		// java.library.path, so a value given here is that property's last setting.
		for (String arg : args)
			if (arg.startsWith("-D"))
				c.add(arg);
		c.add(TokenTest.class.getName());
		for (String arg : args)
			if (!arg.startsWith("-D"))
				c.add(arg);
		File log = File.createTempFile("child", ".log");
		// Output goes to a file, since a pipe read only after waitFor could fill and block the
		// child.
		ProcessBuilder b = new ProcessBuilder(c).redirectErrorStream(true).redirectOutput(log);
		if (softhsmConf != null)
			b.environment().put("SOFTHSM2_CONF", softhsmConf);
		Process p = b.start();
		if (!p.waitFor(60, TimeUnit.SECONDS)) // a child left hanging by a failure ends as one
			p.destroyForcibly();
		// The second waitFor returns the exit code, even after a forced end; tests match "0\n" or
		// "1\n" at the start.
		return p.waitFor() + "\n" + Files.readString(log.toPath());
	}

	/** Copies the token into dir (a private SoftHSM2 token store) and returns the SOFTHSM2_CONF that names it. */
	public static String privateToken(Path dir) throws Exception {
		String conf = System.getenv().getOrDefault("SOFTHSM2_CONF", "/etc/softhsm/softhsm2.conf");
		// Takes the text after "=" and spaces on the first directories.tokendir line; get() throws
		// if there is none.
		String tokens = Files.readAllLines(new File(conf).toPath()).stream().filter(l -> l.startsWith("directories.tokendir"))
				.findFirst().get().replaceFirst(".*=\\s*", "");
		new ProcessBuilder("cp", "-a", tokens, dir.resolve("tokens").toString()).start().waitFor();
		// The new configuration names only the copied tokens, so objects written later never reach
		// the shared store.
		Files.write(dir.resolve("softhsm2.conf"), ("directories.tokendir = " + dir.resolve("tokens") + "\nobjectstore.backend = file\n").getBytes());
		return dir.resolve("softhsm2.conf").toString();
	}

	@Test
	public void opensTokenWithPinAndSelectsItsCertificate() throws Exception {
		answer("1234", "");
		Token token = Token.getInstance();
		assertEquals("CN=Test User, O=Test Org, C=RO", token.getCertificate().getSubjectX500Principal().toString());
		// Signing through the token's provider and verifying against the certificate with the
		// default provider proves the key and certificate belong together.
		Signature s = Signature.getInstance("SHA256withRSA", token.getProvider());
		s.initSign(token.getKeyPair().getPrivate());
		s.update("abc".getBytes());
		byte[] sig = s.sign();
		s = Signature.getInstance("SHA256withRSA");
		s.initVerify(token.getCertificate());
		s.update("abc".getBytes());
		assertTrue(s.verify(sig));
	}

	@Test
	public void wrongPinOrNoTokenLibraryShowsDeviceUnreachable() throws Exception {
		String out = child(null, "9999");
		assertTrue(out, out.startsWith("1\n") && out.contains("MESSAGE " + ErrorCode.DeviceUnrecheable));
		// no token library installed
		Path lib = Path.of("/usr/lib/libeTPkcs11.so"), aside = Path.of("/usr/lib/libeTPkcs11.so.aside");
		// Moving the library off its path simulates a machine without it; finally puts it back
		// even if child throws.
		Files.move(lib, aside);
		try {
			out = child(null, "1234");
		} finally {
			Files.move(aside, lib);
		}
		assertTrue(out, out.startsWith("1\n") && out.contains("MESSAGE " + ErrorCode.DeviceUnrecheable));
	}

	@Test
	public void missingTokenLibraryIsReported() throws Exception {
		// A library path that does not exist, with "JToken", makes loading the token library's
		// class fail; the error is shown, yet the child exits with 0.
		String out = child(null, "-Djava.library.path=/nonexistent", "JToken");
		assertTrue(out, out.startsWith("0\n") && out.contains("MESSAGE Eroare Incarcare dll: "));
	}

	/** A private copy of the token gets a second, revoked, certificate: the list dialog chooses between them. */
	@Test
	public void listDialogChoosesCertificateAndRevokedOneIsRefused() throws Exception {
		Path dir = Files.createTempDirectory("token");
		String conf = privateToken(dir);

		KeyPairGenerator g = KeyPairGenerator.getInstance("RSA");
		g.initialize(2048);
		KeyPair kp = g.generateKeyPair();
		X509Certificate cert = TestCa.issue("C=RO,O=Test Org,CN=Revoked User", kp.getPublic(), null);
		BigInteger serial = cert.getSerialNumber();
		Files.write(dir.resolve("key.der"), kp.getPrivate().getEncoded());
		Files.write(dir.resolve("cert.der"), cert.getEncoded());
		for (String[] o : new String[][] { { "key.der", "privkey" }, { "cert.der", "cert" } }) {
			// Both objects get the serial as a 16-digit hex id, so serial 255 gives
			// 00000000000000ff and key and certificate share one id.
			ProcessBuilder b = new ProcessBuilder("pkcs11-tool", "--module", "/usr/lib/libeTPkcs11.so", "--token-label", "DigiSigner",
					"--login", "--pin", "1234", "-w", dir.resolve(o[0]).toString(), "-y", o[1], "-d", String.format("%016x", serial), "-a", "Revoked User");
			b.environment().put("SOFTHSM2_CONF", conf);
			assertEquals(0, b.inheritIO().start().waitFor());
		}
		// The first round picks Test User; after cleanInstance, Revoked User must head the chain.
		String out = child(conf, "1234", "Test User", "Revoked User");
		assertTrue(out, out.startsWith("0\n") && out.contains("CHAIN CN=Revoked User"));
		TestCa.revoke(serial);

		out = child(conf, "1234", "Test User");
		assertTrue(out, out.startsWith("0\n") && out.contains("SELECTED CN=Test User"));
		// Choosing the now-revoked certificate must fail with a verification error and exit code
		// 1.
		out = child(conf, "1234", "Revoked User");
		assertTrue(out, out.startsWith("1\n") && out.contains("MESSAGE " + ErrorCode.CertificateVerificationException)
				&& out.contains("Revoked Certificate/Certificat Revocat"));
		new ProcessBuilder("rm", "-rf", dir.toString()).start().waitFor();
	}
}
