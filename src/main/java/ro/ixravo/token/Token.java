/*
 * Keeps one shared PKCS#11 hardware-token session. getInstance asks for the PIN, locates the
 * token's PKCS#11 library, probes slots until a keystore opens, builds key managers and lets the
 * user pick a certificate. The chosen key pair, chain and certificate are then served by the
 * getters. The chosen alias is forced into every X509KeyManager, so TLS client authentication
 * presents that certificate. cleanInstance repeats the choice, and if the token was removed a new
 * instance replaces the singleton.
 */
package ro.ixravo.token;

import java.awt.Component;
import java.awt.Window;
import java.awt.event.HierarchyEvent;
import java.awt.event.HierarchyListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.net.Socket;
import java.security.InvalidParameterException;
import java.security.KeyPair;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.ProviderException;
import java.security.PublicKey;
import java.security.Security;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.X509KeyManager;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

import ro.ixravo.signer.ErrorCode;
import ro.ixravo.signer.ListDialog;
import ro.ixravo.signer.MyLog;


public class Token {
	private Token() {
	}

	/**
	 * Created by the first getInstance call and replaced by changeCertificate when the provider
	 * reports the token gone.
	 */
	private static Token instance = null;
	static private Hashtable<String, String> validIssuerCerts;
	private KeyStore ks;
	/**
	 * Built from ks in init; each entry that is an X509KeyManager is wrapped so that it offers
	 * only the selected alias.
	 */
	private KeyManager[] keyManagers;
	private X509Certificate cert;
	/**
	 * Chain of the selected entry, with the leaf at index 0.
	 */
	private Certificate[] certChain;
	private KeyPair kp;
	/**
	 * SunPKCS11 provider configured for the slot where the keystore first opened; it is null while
	 * slots are still being probed.
	 */
	private Provider provider;

	/**
	 * The first call blocks on the PIN dialog and the certificate choice, and can end the process.
	 * Later calls return the same object until changeCertificate replaces it.
	 */
	public static Token getInstance() {
		if (instance == null) {
			instance = new Token();
			instance.init();
		}
		return instance;
	}

	/**
	 * Does nothing if no instance exists yet. Otherwise it asks for a new certificate choice on
	 * the existing session without asking for the PIN.
	 */
	public static void cleanInstance() {
		MyLog.get().finest("cleanInstance");
		if (instance == null)
			return;
		instance.changeCertificate();
	}

	/**
	 * Returns the path of the first library file found for Windows or Linux/Unix, and null
	 * otherwise. init joins a null result into its config as the text "null".
	 */
	private static String detectLibrary() {
		String osName = System.getProperty("os.name").toLowerCase();
		if (osName.indexOf("win") >= 0) {
			String windir = System.getenv("WinDir");
			String[] libPaths = {
					windir + "\\System32\\eTPKCS11.dll",
					windir + "\\system32\\eTPKCS11.dll"
			};
			for (String libPath : libPaths)
				if (new File(libPath).exists())
					return libPath;
			return null;
		}
		// "nux" matches Linux and "nix" matches Unix-style system names.
		if (osName.indexOf("nux") >= 0 || osName.indexOf("nix") >= 0) {
			String libName = "/usr/lib/libeTPkcs11.so";
			if (new File(libName).exists())
				return libName;
			return null;
		}
		return null;
	}

	/**
	 * Loops until getPassword gives a non-null array. Cancel or closing the dialog ends the
	 * process with status 0.
	 */
	private char[] readPin() {
		JPasswordField pf = new JPasswordField(20);
		char[] pin = null;
		do {
			// When the field first becomes visible in the dialog, this waits for the window's
			// first focus, then moves keyboard focus into the field so the PIN can be typed at
			// once. Both listeners remove themselves after firing once.
			pf.addHierarchyListener(new HierarchyListener() {
				@Override
				public void hierarchyChanged(HierarchyEvent e) {
					final Component c = e.getComponent();
					if (c.isShowing() && (e.getChangeFlags() & HierarchyEvent.SHOWING_CHANGED) != 0) {
						Window toplevel = SwingUtilities.getWindowAncestor(c);
						toplevel.addWindowFocusListener(new WindowAdapter() {
							public void windowGainedFocus(WindowEvent e) {
								c.requestFocus();
								toplevel.removeWindowFocusListener(this);
							}
						});
						c.removeHierarchyListener(this);
					}
				}
			});
			int ret = JOptionPane.showConfirmDialog(null, pf, "Introduceti PIN-ul",
					JOptionPane.OK_CANCEL_OPTION);

			if (ret != JOptionPane.OK_OPTION) {
				System.exit(0);
			}

			pin = pf.getPassword();
		} while (pin == null);
		return pin;
	}

	/**
	 * Returns the value of the first "CN=" attribute, up to the next comma or the end of the
	 * string, and "" when there is none. For example, "CN=Ion Pop, O=X" gives "Ion Pop" and "O=X,
	 * CN=Root" gives "Root".
	 */
	private String getSubjectFromCert(String subject) {
		String cn = "";
		MyLog.get().info("Token.getSubjectFromCert()");

		int ci = subject.indexOf("CN=");

		if (ci >= 0) {
			if (subject.indexOf(",", ci) >= 0)
				cn = subject.substring(subject.indexOf("=", ci) + 1, subject.indexOf(",", ci));
			else
				cn = subject.substring(subject.indexOf("=", ci) + 1);
		}

		return cn;
	}

	/**
	 * Rebuilds the choice list from the open keystore and switches cert, certChain, kp and the
	 * forced alias to the user's pick. The private key is requested with a null password, and the
	 * PIN is not asked again.
	 */
	private void changeCertificate() {
		MyLog.get().finest("changeCertificate");
		if (ks == null) { // token detection failed
			return;
		}

		try {
			MyLog.get().finest("Changing Certificate");
			Enumeration<String> e = ks.aliases();
			if (!e.hasMoreElements()) {
				JOptionPane.showMessageDialog(null, "Nu am gasit certificate pe dispozitivul criptografic.\n");
				System.exit(1);
			}
			ArrayList<String> optionList = new ArrayList<String>();
			ArrayList<String> aliasList = new ArrayList<String>();
			Format formatter = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss");
			while (e.hasMoreElements()) {
				String currAlias = String.valueOf(e.nextElement());
				aliasList.add(currAlias);
				X509Certificate currCert = (X509Certificate) ks.getCertificate(currAlias);
				// Each option reads "subjectCN issuerCN serialHex Valid de la data:dd MMM yyyy -
				// HH:mm:ss"; aliasList and optionList are filled in the same order.
				String currOption = getSubjectFromCert(currCert.getSubjectX500Principal().toString()) + " ";
				currOption += getSubjectFromCert(currCert.getIssuerX500Principal().toString()) + " ";
				currOption += currCert.getSerialNumber().toString(16) + " ";
				currOption += "Valid de la data:" + formatter.format(currCert.getNotBefore());
				optionList.add(currOption);
			}

			String currOption;
			// With a single alias no dialog is shown. If the returned text is not one of the
			// options, indexOf gives -1, aliasList.get throws, and the generic catch shows the
			// error and exits.
			if (aliasList.size() > 1)
				currOption = ListDialog.showDialog(null, null, "Certificate prezente pe token",
						"Alegeti un certificat", optionList.toArray(new String[optionList.size()]), optionList.get(0),
						optionList.get(0));
			else
				currOption = optionList.get(0);

			// When two aliases produce identical option text, indexOf maps the choice to the first
			// of them.
			String alias = aliasList.get(optionList.indexOf(currOption));

			cert = (X509Certificate) ks.getCertificate(alias);
			certChain = ks.getCertificateChain(alias);
			kp = new KeyPair(cert.getPublicKey(), (PrivateKey) ks.getKey(alias, null));
			TokenCertificateValidator.verifyTokenCertificate(cert);

			MyLog.get().info("Selected certificate: serial = '" + cert.getSerialNumber().toString(16) + "', "
					+ "subjectDN='" + cert.getSubjectDN() + "', issuerDN='" + cert.getIssuerDN() + "'");
			// AliasForcingKeyManager is itself an X509KeyManager, so each change wraps the
			// previous wrapper, and the outermost forced alias wins.
			for (int i = 0; i < keyManagers.length; ++i) {
				MyLog.get().fine(i + ": " + keyManagers[i]);
				if (keyManagers[i] instanceof X509KeyManager)
					keyManagers[i] = new AliasForcingKeyManager((X509KeyManager) keyManagers[i], alias);
			}
			MyLog.get().finest("Certificate Changed");
		} catch (ProviderException pe) {
			MyLog.get().fine("Token has been removed");
			MyLog.get().finest("Instantiating new token");
			instance = new Token();
			instance.init();
		} catch (Exception exc) {
			MyLog.get().fine(ErrorCode.NoCertificateOnDevice.toString());
			MyLog.exception(exc);
			JOptionPane.showMessageDialog(null, ErrorCode.NoCertificateOnDevice.toString());
			System.exit(1);
		}
	}

	/**
	 * Runs in a fixed order: PIN, library path, slot probing, key managers, then certificate
	 * choice. Failure at the probing or choice stage shows a dialog and exits.
	 */
	private void init() {
		MyLog.get().finest("Initializing Token");
		ks = null;
		char[] tokenPin = readPin();
		String library = Token.detectLibrary();
		String prefix = "name=eToken\n" +
				"library=" + library + "\n" +
				"slotListIndex=";

		provider = null;
		int slot = 0;
		// try slots in turn until a keystore opens
		while (slot < 10 && provider == null)
			try {
				// For slot 2 the config ends with "slotListIndex=2".
				String pkcs11Config = prefix + slot;

				// The leading "--" makes configure read the argument as inline configuration text
				// rather than a file name.
				provider = Security.getProvider("SunPKCS11").configure("--" + pkcs11Config);
				Security.addProvider(provider);
				KeyStore.ProtectionParameter pin = new KeyStore.PasswordProtection(tokenPin);
				KeyStore.Builder keyStoreBuilder = KeyStore.Builder.newInstance("PKCS11", provider, pin);
				// Opening the keystore logs in with the PIN. Any KeyStoreException here, including
				// one caused by a wrong PIN, only moves the probe to the next slot, and slots 0 to
				// 9 are tried.
				ks = keyStoreBuilder.getKeyStore();
			} catch (KeyStoreException | ProviderException | InvalidParameterException ke) { // no token, or no library
				MyLog.get().finest(ke.getMessage() + "\n" + ke.getStackTrace());
				provider = null;
				++slot;
			}

		// Reached only when slots 0 through 9 all failed.
		if (provider == null) {
			JOptionPane.showMessageDialog(null, ErrorCode.DeviceUnrecheable.toString());
			System.exit(1);
		}
		// slot is the working slot, because the loop stops without incrementing it after a
		// success.
		MyLog.get().info("Found token on slot: " + slot);

		// Errors here are only logged. keyManagers then stays null, and the wrapping loop below
		// throws, which the generic catch turns into the error dialog and exit.
		try {
			KeyManagerFactory keyManagerFactory = KeyManagerFactory
					.getInstance(KeyManagerFactory.getDefaultAlgorithm());
			keyManagerFactory.init(ks, tokenPin);
			keyManagers = keyManagerFactory.getKeyManagers();
			MyLog.get().info("Found " + keyManagers.length + " key managers!");
		} catch (UnrecoverableKeyException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyManagerUnrecoverableKey.toString());
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyManagerNoSuchAlgorithm.toString());
		} catch (KeyStoreException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyManagerKeyStore.toString());
		}
		try {
			Enumeration<String> e = ks.aliases();
			if (!e.hasMoreElements()) {
				MyLog.get().fine(ErrorCode.NoCertificateOnDevice.toString() + " : no aliases found");
				JOptionPane.showMessageDialog(null, ErrorCode.NoCertificateOnDevice.toString());
				System.exit(1);
			}
			ArrayList<String> optionList = new ArrayList<String>();
			ArrayList<String> aliasList = new ArrayList<String>();
			Format formatter = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss");
			while (e.hasMoreElements()) {
				String currAlias = String.valueOf(e.nextElement());
				aliasList.add(currAlias);
				System.out.println("alias " + currAlias);
				System.out.println("info " + provider.getInfo());
				X509Certificate currCert = (X509Certificate) ks.getCertificate(currAlias);
				String currOption = getSubjectFromCert(currCert.getSubjectX500Principal().toString()) + " ";
				currOption += getSubjectFromCert(currCert.getIssuerX500Principal().toString()) + " ";
				currOption += currCert.getSerialNumber().toString(16) + " ";
				currOption += "Valid de la data:" + formatter.format(currCert.getNotBefore());
				optionList.add(currOption);
			}

			String currOption;
			if (aliasList.size() > 1)
				currOption = ListDialog.showDialog(null, null, "Certificate prezente pe token",
						"Alegeti un certificat", optionList.toArray(new String[optionList.size()]), optionList.get(0),
						optionList.get(0));
			else
				currOption = optionList.get(0);

			String alias = aliasList.get(optionList.indexOf(currOption));

			KeyStore.ProtectionParameter pin = new KeyStore.PasswordProtection(tokenPin);
			// The entry is read with the PIN as its protection, and the chain comes from it. An
			// entry that is not a private-key entry fails the cast and ends in the generic catch.
			KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, pin);
			pk.getPrivateKey();
			certChain = pk.getCertificateChain();

			cert = (X509Certificate) ks.getCertificate(alias);
			// Unlike changeCertificate, the private key here is requested with the PIN.
			kp = new KeyPair(cert.getPublicKey(), (PrivateKey) ks.getKey(alias, tokenPin));
			TokenCertificateValidator.verifyTokenCertificate(cert);

			MyLog.get().info("Selected certificate: serial = '" + cert.getSerialNumber().toString(16) + "', "
					+ "subjectDN='" + cert.getSubjectDN() + "', issuerDN='" + cert.getIssuerDN() + "'");
			for (int i = 0; i < keyManagers.length; ++i) {
				MyLog.get().fine(i + ": " + keyManagers[i]);
				if (keyManagers[i] instanceof X509KeyManager)
					keyManagers[i] = new AliasForcingKeyManager((X509KeyManager) keyManagers[i], alias);
			}
		} catch (Exception exc) {
			MyLog.get().fine(ErrorCode.NoCertificateOnDevice.toString());
			MyLog.exception(exc);
			JOptionPane.showMessageDialog(null, ErrorCode.NoCertificateOnDevice.toString());
			System.exit(1);
		}
	}

	public Certificate[] getCertChain() {
		return certChain;
	}

	public KeyPair getKeyPair() {
		return kp;
	}

	public X509Certificate getCertificate() {
		return cert;
	}

	public KeyManager[] getKeyManagers() {
		return keyManagers;
	}

	public Provider getProvider() {
		return provider;
	}

	public boolean replaceCertificate(String alias, X509Certificate certificate) {
		return true;
	}

	/**
	 * Prompts for the PIN again and finds the alias whose public key matches the current key pair.
	 * It then stores that entry back with the new leaf certificate. Returns false if there is no
	 * match, or reading or writing fails.
	 */
	public boolean replaceCertificate(X509Certificate cert) {
		// Prompts for the PIN once more, and cancelling that prompt ends the process.
		MyLog.get().finest("replaceCertificate");
		KeyPair kp = getKeyPair();
		PublicKey pKey = kp.getPublic();
		KeyStore.PasswordProtection pin;
		String alias;
		KeyStore.PrivateKeyEntry pkNew;
		try {
			pin = new KeyStore.PasswordProtection(readPin());
			Enumeration<String> e = ks.aliases();
			alias = "";
			while (e.hasMoreElements()) {
				String tempAlias = String.valueOf(e.nextElement());
				// Picks the first alias whose certificate carries the same public key as the
				// current key pair.
				if (pKey.equals(ks.getCertificate(tempAlias).getPublicKey())) {
					alias = tempAlias;
					break;
				}
			}

			// The "" sentinel means no alias matched.
			if (alias.equals(""))
				return false;

			KeyStore.PrivateKeyEntry pk = (KeyStore.PrivateKeyEntry) ks.getEntry(alias, pin);
			PrivateKey privKey = pk.getPrivateKey();
			Certificate[] certChain = pk.getCertificateChain();

			// Only the leaf is swapped, and the remaining chain certificates are written back
			// unchanged.
			certChain[0] = cert;

			pkNew = new KeyStore.PrivateKeyEntry(privKey, certChain);
		} catch (Exception exc) {
			MyLog.exception(exc);
			JOptionPane.showMessageDialog(null, ErrorCode.CertificateReplacementError.toString());
			return false;
		}
		try {
			// Writes the entry back to the token. On success only this.cert is updated, and kp and
			// the certChain field keep their earlier values.
			ks.setEntry(alias, pkNew, pin);
			this.cert = cert;
		} catch (KeyStoreException e) {
			MyLog.exception(e);
			JOptionPane.showMessageDialog(null, ErrorCode.CertificateReplacementError.toString());
			return false;
		}
		return true;
	}

	// Always offers the selected alias for client authentication
	private static class AliasForcingKeyManager implements X509KeyManager {
		/**
		 * The wrapped manager, which may itself be an AliasForcingKeyManager from an earlier
		 * selection.
		 */
		X509KeyManager baseKM = null;
		String alias = null;

		public AliasForcingKeyManager(X509KeyManager keyManager, String alias) {
			baseKM = keyManager;
			this.alias = alias;
		}

		/**
		 * Ignores the requested key types and issuers and always answers with the selected alias.
		 */
		@Override
		public String chooseClientAlias(String keyType[], Principal[] issuers, Socket socket) {
			return alias;
		}

		/**
		 * Every method except chooseClientAlias passes straight through to baseKM.
		 */
		@Override
		public String chooseServerAlias(String keyType, Principal[] issuers, Socket socket) {
			return baseKM.chooseServerAlias(keyType, issuers, socket);
		}

		@Override
		public X509Certificate[] getCertificateChain(String alias) {
			return baseKM.getCertificateChain(alias);
		}

		@Override
		public String[] getClientAliases(String keyType, Principal[] issuers) {
			return baseKM.getClientAliases(keyType, issuers);
		}

		@Override
		public PrivateKey getPrivateKey(String alias) {
			return baseKM.getPrivateKey(alias);
		}

		@Override
		public String[] getServerAliases(String keyType, Principal[] issuers) {
			return baseKM.getServerAliases(keyType, issuers);
		}
	}
}
