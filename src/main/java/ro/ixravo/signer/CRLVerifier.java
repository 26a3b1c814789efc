/*
 * Checks a certificate against the revocation lists named in its CRL distribution points
 * extension. For each list URL it looks in a static in-memory map first, then in a disk cache
 * under the user's home folder that is keyed by the MD5 of the URL and used only before the list's
 * next update. Next it downloads the list over HTTP, HTTPS, FTP or LDAP, checks it against the
 * issuer key and stores it in memory and on disk. If downloading fails and the disk fallback is
 * allowed, the user picks a file, which must match the issuer, verify and be unexpired. Every
 * failure reaches the caller as a `CertificateVerificationException`. The map and the flag are
 * static and shared by all callers.
 */
package ro.ixravo.signer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CRLException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509CRL;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DERIA5String;
import org.bouncycastle.asn1.x509.CRLDistPoint;
import org.bouncycastle.asn1.x509.DistributionPoint;
import org.bouncycastle.asn1.x509.DistributionPointName;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.GeneralNames;
import org.bouncycastle.asn1.x509.X509Extensions;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

public class CRLVerifier {

	/**
	 * Folder name created under `user.home` to hold the cached list files.
	 */
	private static String digisingCRLDir = "IxravoCRL";
	/**
	 * The crl list map, the DP (crl URL) is key and it retrieves the CRL
	 */
	private static HashMap<String, X509CRL> crls = null;
	/**
	 * Controls only the manual file-chooser fallback; the disk cache lookup happens regardless.
	 */
	private static boolean canCheckCRLFromDisk = true;
	/**
	 * Milliseconds, used for the HTTP connect and read timeouts and the LDAP read timeout.
	 */
	private static int DEFAULT_TIMEOUT = 5000;

	public static boolean canCheckCRLFromDisk() {
		return canCheckCRLFromDisk;
	}

	public static void setCheckCRLFromDisk(boolean canCheckCRLFromDisk) {
		CRLVerifier.canCheckCRLFromDisk = canCheckCRLFromDisk;
	}

	/**
	 * The map is created lazily on first use and then reused for the life of the process.
	 */
	public static HashMap<String, X509CRL> getCRLList() {
		if (crls == null) {
			crls = new HashMap<String, X509CRL>();
			return crls;
		} else {
			return crls;
		}
	}

	/**
	 * Hex-encodes the MD5 of the URL: adding 0x100 and dropping the first digit pads each byte to
	 * two digits, e.g. 0x0a becomes "10a" and then "0a". The result looks like
	 * <home>/IxravoCRL/<32 hex digits>.crl. Returns null only if MD5 is unavailable.
	 */
	public static String getCRLDpMD5FileName(String crlDP) {
		String fileName = "";
		byte[] bytes = crlDP.getBytes();
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return null;
		}

		byte[] thedigest = md.digest(bytes);
		for (int i = 0; i < thedigest.length; i++)
			fileName += Integer.toString((thedigest[i] & 0xff) + 0x100, 16).substring(1);
		String separator = System.getProperty("file.separator");
		String userHomeFolder = System.getProperty("user.home");
		return userHomeFolder+separator+digisingCRLDir+separator+fileName+".crl";
	}

	/**
	 * Returns null when the file is absent, cannot be parsed, or its next update time has already
	 * passed, so a stale list falls through to downloading.
	 */
	public static X509CRL getCRLChachedOnDisk(String crlDP) {
		String fileName = getCRLDpMD5FileName(crlDP);
		MyLog.get().finest(crlDP + " MD5: " + fileName);
		try {
			File path = new File(fileName);
			if (!path.exists()) {
				return null;
			}
			InputStream crlStream = new FileInputStream(path);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			X509CRL crl;
			try {
				crl = (X509CRL) cf.generateCRL(crlStream);
			} finally {
				crlStream.close();
			}
			Date nextUpdate = crl.getNextUpdate();
			Date currentDate = Calendar.getInstance().getTime();
			if (currentDate.before(nextUpdate))
				return crl;
		} catch (IOException e) {
			MyLog.exception(e);
		} catch (CertificateException e) {
			MyLog.exception(e);
		} catch (CRLException e) {
			MyLog.exception(e);
		} catch (ClassCastException e) {
			MyLog.exception(e);
		}

		return null;
	}

	/**
	 * Any existing file is deleted first, and a failed delete returns false. The folder is derived
	 * from the path up to its last separator and created if missing.
	 */
	public static boolean saveCRLToDisk(String crlDP, X509CRL crl) {
		File fileName = new File(getCRLDpMD5FileName(crlDP));
		if (fileName.exists()) {
			if (!fileName.delete())
				return false;
		}

		try {
			File dir = new File(fileName.getAbsolutePath().substring(0,fileName.getAbsolutePath().lastIndexOf(System.getProperty("file.separator"))));
			if(!dir.exists()){
				dir.mkdirs();
			}
			fileName.createNewFile();
			FileOutputStream outputStream = new FileOutputStream(fileName);
			try {
				outputStream.write(crl.getEncoded());
			} finally {
				outputStream.close();
			}
			return true;
		} catch (FileNotFoundException e) {
			MyLog.exception(e);
			return false;
		} catch (CRLException e) {
			MyLog.exception(e);
			return false;
		} catch (IOException e) {
			MyLog.exception(e);
			return false;
		}
	}

	/**
	 * Utility function to verify certificate CRL. chain[1] is the issuer, whose key must have signed
	 * each CRL that is downloaded or chosen from disk.
	 */
	public static void verifyCertificateCRLs(X509Certificate cert, Certificate[] chain) throws CertificateVerificationException {
		// Every non-verification exception raised below is rewrapped at the end with its message,
		// so callers see a single exception type.
		try {
			List<String> crlDistPoints = getCrlDistributionPoints(cert);
			HashMap<String, X509CRL> crlList = getCRLList();
			MyLog.get().finest("Checking all crlDistPoints");
			for (String crlDP : crlDistPoints) {
				MyLog.get().finest("CRLDP: " + crlDP);
				X509CRL crl;
				// Lists found in memory are reused without checking their next update again.
				if ((crl = crlList.get(crlDP)) == null) {
					MyLog.get().finest(crlDP + " not found in memory");
					/**
					 * Test if the crl is cached on disk
					 */
					MyLog.get().finest(crlDP + " checking if cached on disk");
					crl = getCRLChachedOnDisk(crlDP);
					if (crl != null) {
						MyLog.get().fine("Found CRL on disk for DP: " + crlDP + " in path: " + getCRLDpMD5FileName(crlDP));
						crlList.put(crlDP, crl);
					} else {
						MyLog.get().finest(crlDP + " not found on disk. Downloading.");
						try {
							/**
							 * The saved CRL on disk is absent or is expired
							 */
							crl = downloadCRL(crlDP);
							// This requires at least two chain entries. A list not signed by the
							// issuer key throws here, before it is cached, and like any download
							// error falls through to the manual fallback below.
							crl.verify(chain[1].getPublicKey());
							MyLog.get().finest(crlDP + " Downloaded.");
							/**
							 * Save CRL in memory to avoid future trips
							 */
							crlList.put(crlDP, crl);
							MyLog.get().finest(crlDP + " Saving to disk as cached.");
							// Failing to write the cache only logs; the in-memory copy is still
							// used.
							if (!saveCRLToDisk(crlDP, crl)) {
								MyLog.get().fine("Could not save CRL on disk for DP: " + crlDP + " in path: " + getCRLDpMD5FileName(crlDP));
							}
						} catch (Exception e) {
							MyLog.get().finest("Ask for a CRL from the disk");
							if (canCheckCRLFromDisk) {
								try {
									File crlFile = chooseCRLFromDisk();
									if (crlFile == null) {
										throw new CertificateVerificationException("Nici un CRL disponibil pentru verificarea certificatului");
									}
									InputStream crlStream = new FileInputStream(crlFile);
									CertificateFactory cf = CertificateFactory.getInstance("X.509");
									try {
										crl = (X509CRL) cf.generateCRL(crlStream);
									} finally {
										crlStream.close();
									}
									// Issuer names are compared on their DER encodings, byte for
									// byte.
									if (!Arrays.equals(cert.getIssuerX500Principal().getEncoded(), crl.getIssuerX500Principal().getEncoded())) {
										MyLog.get().severe("Acest CRL nu corespunde Autoritatii care a emis Certificatul");
										throw new CertificateVerificationException("Acest CRL nu corespunde Autoritatii care a emis Certificatul");
									}
									crl.verify(chain[1].getPublicKey());
									// A selected list whose next update is already past is
									// rejected.
									if (crl.getNextUpdate().before(Calendar.getInstance().getTime())) {
										MyLog.get().severe("Selected CRL is not valid !");
										ErrorLoggingUtility.addAction("Selected CRL is not valid ! Expired");
										throw new CertificateVerificationException("Fisier CRL este expirat.");
									}

									/**
									 * Save CRL in memory to avoid future trips
									 */
									crlList.put(crlDP, crl);
									// A chosen file is cached in memory only, not on disk;
									// revocation is checked here and `continue` skips the shared
									// check below.
									if (crl.isRevoked(cert)) {
										MyLog.get().severe("Certificatul este revocat.");
										throw new CertificateVerificationException("Certificatul este revocat.");
									}
									continue;

								} catch (Exception ex) {
									MyLog.get().severe("Eroare citire CRL de pe Disk");
									// Verification errors keep their own message; any other read
									// or parse failure becomes a generic disk-read error.
									if (ex instanceof CertificateVerificationException) {
										throw ex;
									} else {
										throw new CertificateVerificationException("Eroare citire CRL de pe Disk pentru verificare certificat");
									}
								}
							} else {
								throw new CertificateVerificationException("Nici un CRL disponibil pentru verificare certificat");
							}
						}
					}
				}

				// The common revocation check for lists found in memory, in the disk cache or
				// freshly downloaded.
				if (crl.isRevoked(cert)) {
					MyLog.get().severe("Certificatul este revocat.");
					throw new CertificateVerificationException("Certificatul este revocat.");
				}
			}
		} catch (Exception ex) {
			MyLog.exception(ex);
			if (ex instanceof CertificateVerificationException) {
				throw (CertificateVerificationException) ex;
			}
			throw new CertificateVerificationException(ex.getMessage());
		}
	}

	/**
	 * Keeps reopening the dialog until an existing file is chosen, showing an error first on each
	 * retry; cancelling returns null.
	 */
	private static File chooseCRLFromDisk() {
		File crlFile = null;
		JFileChooser fc = new JFileChooser();
		fc.setCurrentDirectory(new File("."));
		fc.setDialogTitle("Selectati fisier CRL");
		do {
			if (crlFile != null && !crlFile.exists()) {
				JOptionPane.showMessageDialog(null, "Fisierul nu exista pe disk !", "Fisier nu a fost gasit !", JOptionPane.ERROR_MESSAGE);
			}
			int ret = fc.showOpenDialog(null);
			if (ret != JFileChooser.APPROVE_OPTION) {
				return null;
			}
			crlFile = fc.getSelectedFile();
		} while (!crlFile.exists());
		return fc.getSelectedFile();
	}

	private static X509CRL downloadCRL(String crlURL) throws IOException, CertificateException, CRLException, CertificateVerificationException,
			NamingException {
		// Dispatch is by case-sensitive scheme prefix; any other scheme throws.
		if (crlURL.startsWith("http://") || crlURL.startsWith("https://") || crlURL.startsWith("ftp://")) {
			MyLog.get().fine("CRL from WEB");
			return downloadCRLFromWeb(crlURL);
		} else if (crlURL.startsWith("ldap://")) {
			MyLog.get().fine("CRL from LDAP");
			return downloadCRLFromLDAP(crlURL);
		} else {
			MyLog.get().severe("Can not download CRL from certificate");
			throw new CertificateVerificationException("Can not download CRL from certificate distribution point: " + crlURL);
		}
	}

	private static X509CRL downloadCRLFromLDAP(String ldapURL) throws CertificateException, NamingException, CRLException, CertificateVerificationException {
		String attrName = "certificateRevocationList;binary";
		int attrNameIndex = ldapURL.lastIndexOf("?");
		if (attrNameIndex >= 0) {
			attrName = ldapURL.substring(attrNameIndex + 1);
		} else {
			attrNameIndex = ldapURL.length() - 1;
		}
		String dn = "";
		int dnIndex = ldapURL.lastIndexOf("/");
		if (dnIndex >= 0 && dnIndex < attrNameIndex) {
			dn = ldapURL.substring(dnIndex + 1, attrNameIndex);
		} else {
			dnIndex = attrNameIndex;
		}
		ldapURL = ldapURL.substring(0, dnIndex);
		System.out.println("ldap URL: '" + ldapURL + "'");
		MyLog.get().info("ldap URL: '" + ldapURL + "'");
		System.out.println("DN : '" + dn + "'");
		MyLog.get().info("DN : '" + dn + "'");
		System.out.println("attribute name: '" + attrName + "'");
		MyLog.get().info("attribute name: '" + attrName + "'");

		Hashtable<String, String> env = new Hashtable<String, String>();
		env.put(Context.INITIAL_CONTEXT_FACTORY, "com.sun.jndi.ldap.LdapCtxFactory");
		env.put("com.sun.jndi.ldap.read.timeout", DEFAULT_TIMEOUT + "");
		env.put(Context.PROVIDER_URL, ldapURL);
		DirContext ctx = new InitialDirContext(env);
		byte[] val;
		try {
			Attributes avals = ctx.getAttributes(dn);
			Attribute aval = avals.get(attrName);
			val = (byte[]) aval.get();
		} finally {
			ctx.close();
		}
		// An empty attribute value is reported as a download failure rather than handed to the
		// parser.
		if (val == null || val.length == 0) {
			MyLog.get().severe("Can not download CRL from: " + ldapURL);
			throw new CertificateVerificationException("Can not download CRL from: " + ldapURL);
		} else {
			InputStream inStream = new ByteArrayInputStream(val);
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(inStream);
		}
	}

	private static X509CRL downloadCRLFromWeb(String crlURL) throws IOException, CertificateException, CRLException {
		URL url = new URL(crlURL);
		URLConnection con = url.openConnection();
		InputStream crlStream;
		// The same timeouts are applied to both connection types; FTP URLs get a plain
		// `URLConnection`.
		if (con instanceof HttpURLConnection) {
			HttpURLConnection c = (HttpURLConnection) con;
			c.setConnectTimeout(DEFAULT_TIMEOUT);
			c.setReadTimeout(DEFAULT_TIMEOUT);
			crlStream = c.getInputStream();
		} else {
			con.setConnectTimeout(DEFAULT_TIMEOUT);
			con.setReadTimeout(DEFAULT_TIMEOUT);
			crlStream = con.getInputStream();
		}
		try {
			CertificateFactory cf = CertificateFactory.getInstance("X.509");
			return (X509CRL) cf.generateCRL(crlStream);
		} finally {
			crlStream.close();
		}
	}

	/**
	 * Collects only URI-type general names from full-name distribution points; relative names and
	 * other name types are skipped, so a certificate can yield an empty list and pass without any
	 * check.
	 */
	private static List<String> getCrlDistributionPoints(X509Certificate cert) throws IOException {
		if (cert != null) {
			MyLog.get().finest("Check CRL for " + cert.getSubjectX500Principal().toString());
		} else {
			MyLog.get().fine("certificate for CRL verifier is null");
		}
		byte[] bytes = new byte[0];
		try {
			bytes = cert.getExtensionValue(X509Extensions.CRLDistributionPoints.getId());
		} catch (NullPointerException e) {
			MyLog.get().fine("No CRL Distribution Point");

		}
		ASN1Object asn1 = X509ExtensionUtil.fromExtensionValue(bytes);

		CRLDistPoint distPoint = CRLDistPoint.getInstance(asn1);
		List<String> crlUrls = new ArrayList<String>();
		for (DistributionPoint dp : distPoint.getDistributionPoints()) {
			DistributionPointName dpn = dp.getDistributionPoint();
			if (dpn != null) {

				if (dpn.getType() == DistributionPointName.FULL_NAME) {

					GeneralName[] genNames = GeneralNames.getInstance(dpn.getName()).getNames();

					for (GeneralName genName : genNames) {
						if (genName.getTagNo() == GeneralName.uniformResourceIdentifier) {
							// URI general names are encoded as IA5 strings.
							String url = DERIA5String.getInstance(genName.getName()).getString();
							crlUrls.add(url);
						}
					}
				}
			}
		}
		return crlUrls;
	}
}
