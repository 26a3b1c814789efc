/*
 * Stand-in for the Windows "MY" certificate store of SunMSCAPI: one DER file per entry
 * in $DIGISIGNER_PROFILE/certs/MY/<alias>.cer; a chain is the certificate, then its issuers found
 * by name and signature in certs/CA and certs/Root, up to the root. WindowsRoot reads certs/Root.
 */
package standin.mscapi;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.security.Key;
import java.security.KeyStoreException;
import java.security.KeyStoreSpi;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.TreeMap;

public class WindowsMy extends KeyStoreSpi {
	private final TreeMap<String, X509Certificate> entries = new TreeMap<>();
	private final String name;

	public WindowsMy() {
		this("MY");
	}

	WindowsMy(String name) {
		this.name = name;
	}

	static File store(String name) {
		String p = System.getenv("DIGISIGNER_PROFILE");
		return new File(p != null ? p : System.getProperty("user.home") + "/.digisigner-profile", "certs/" + name);
	}

	static List<X509Certificate> read(File dir, List<String> names) {
		List<X509Certificate> certs = new ArrayList<>();
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				try (InputStream in = new FileInputStream(f)) {
					certs.add((X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in));
					if (names != null)
						names.add(f.getName().replaceFirst("\\.cer$", ""));
				} catch (Exception e) {
					// not a certificate
				}
		return certs;
	}

	@Override
	public void engineLoad(InputStream stream, char[] password) {
		entries.clear();
		List<String> names = new ArrayList<>();
		List<X509Certificate> certs = read(store(name), names);
		for (int i = 0; i < certs.size(); i++)
			entries.put(names.get(i), certs.get(i));
	}

	@Override
	public void engineSetCertificateEntry(String alias, Certificate cert) throws KeyStoreException {
		try {
			store(name).mkdirs();
			Files.write(new File(store(name), alias + ".cer").toPath(), cert.getEncoded());
		} catch (Exception e) {
			throw new KeyStoreException(e);
		}
		entries.put(alias, (X509Certificate) cert);
	}

	@Override
	public void engineDeleteEntry(String alias) throws KeyStoreException {
		if (entries.remove(alias) == null || !new File(store(name), alias + ".cer").delete())
			throw new KeyStoreException("no entry " + alias);
	}

	@Override
	public Certificate[] engineGetCertificateChain(String alias) {
		X509Certificate c = entries.get(alias);
		if (c == null)
			return null;
		List<X509Certificate> issuers = read(store("CA"), null);
		issuers.addAll(read(store("Root"), null));
		List<Certificate> chain = new ArrayList<>();
		chain.add(c);
		for (boolean found = true; found && !c.getIssuerX500Principal().equals(c.getSubjectX500Principal()) && chain.size() < 10;) {
			found = false;
			for (X509Certificate i : issuers)
				if (i.getSubjectX500Principal().equals(c.getIssuerX500Principal()) && verifies(c, i)) {
					chain.add(c = i);
					found = true;
					break;
				}
		}
		return chain.toArray(new Certificate[0]);
	}

	static boolean verifies(X509Certificate c, X509Certificate issuer) {
		try {
			c.verify(issuer.getPublicKey());
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	@Override
	public Certificate engineGetCertificate(String alias) {
		return entries.get(alias);
	}

	@Override
	public Enumeration<String> engineAliases() {
		return Collections.enumeration(entries.keySet());
	}

	@Override
	public boolean engineContainsAlias(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public int engineSize() {
		return entries.size();
	}

	@Override
	public boolean engineIsCertificateEntry(String alias) {
		return entries.containsKey(alias);
	}

	@Override
	public String engineGetCertificateAlias(Certificate cert) {
		for (String alias : entries.keySet())
			if (entries.get(alias).equals(cert))
				return alias;
		return null;
	}

	// not called by the program
	@Override
	public Key engineGetKey(String alias, char[] password) {
		// Always null in this stub, unlike the Windows-MY store of SunMSCAPI, which gives the
		// private key held in Windows for the alias's certificate.
		return null;
	}

	@Override
	public Date engineGetCreationDate(String alias) {
		return null;
	}

	@Override
	public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("not supported");
	}

	@Override
	public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) throws KeyStoreException {
		throw new KeyStoreException("not supported");
	}

	@Override
	public boolean engineIsKeyEntry(String alias) {
		// Always false in this stub, unlike SunMSCAPI, which reports true for an alias whose
		// certificate has a private key in the Windows store.
		return false;
	}

	@Override
	public void engineStore(OutputStream stream, char[] password) {
	}
}
