package ro.ixravo.signer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.CertPathBuilder;
import java.security.cert.CertPathBuilderException;
import java.security.cert.CertStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CollectionCertStoreParameters;
import java.security.cert.PKIXBuilderParameters;
import java.security.cert.PKIXCertPathBuilderResult;
import java.security.cert.TrustAnchor;
import java.security.cert.X509CertSelector;
import java.security.cert.X509Certificate;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;

import ro.ixravo.helpers.OCSPUtil;

/**
 * Verifies an end-entity certificate: builds a PKIX path to a self-signed certificate of the
 * Windows store chain that is also in the Windows trusted root store, then checks revocation by
 * OCSP, falling back to CRLs.
 */
public class CertificateVerifier {

	/**
	 * Builds the certificate chain for the given end entity certificate
	 * using the Windows certificate store
	 * 
	 * @param cert
	 *            end entity certificate
	 * @return Array with the chain
	 */
	public static Certificate[] getCertificateChain(X509Certificate cert) throws CertificateVerificationException {
		Certificate[] chain = null;
		KeyStore ks;
		try {
			// The certificate is stored under a random UUID alias so it cannot overwrite an
			// existing entry, and the store is loaded again before the chain is read through that
			// alias.
			ks = KeyStore.getInstance("Windows-MY", "SunMSCAPI");
			ks.load(null, null);
			MyLog.get().finest("KeyStore: [" + ks.toString() + "]");
			String uuid = UUID.randomUUID().toString();
			ks.setCertificateEntry(uuid, cert);
			ks.load(null, null);
			chain = ks.getCertificateChain(uuid);
			MyLog.get().finest("Chain: " + String.valueOf(chain.length) + "|" + Arrays.toString(chain));
			// A failure to remove the temporary entry is only logged; the chain is still returned
			// and the entry stays in the store.
			try {
				ks.deleteEntry(uuid);
			} catch (KeyStoreException ex) {
				MyLog.get().fine(ErrorCode.KeyStoreDeleteEntry.toString());
				MyLog.exception(ex);
			}
		} catch (CertificateException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyStoreCertificate.toString());
			throw new CertificateVerificationException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyStoreNoSuchAlgorithm.toString());
			throw new CertificateVerificationException(e.getMessage());
		} catch (KeyStoreException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyStore.toString());
			throw new CertificateVerificationException(e.getMessage());
		} catch (NoSuchProviderException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyStoreNoSuchProvider.toString());
			throw new CertificateVerificationException(e.getMessage());
		} catch (IOException e) {
			MyLog.exception(e);
			MyLog.get().fine(ErrorCode.KeyStoreIO.toString());
			throw new CertificateVerificationException(e.getMessage());
		}

		return chain;
	}

	/**
	 * Returns the chain read from the Windows store, after validating the certificate against the
	 * issuers in it.
	 */
	public static Certificate[] verifyCertificate(X509Certificate cert) throws CertificateVerificationException {

		Set additionalCerts = new HashSet();
		Certificate[] chain = getCertificateChain(cert);
		System.out.println("certificate chain length: " + chain.length);
		MyLog.get().info("certificate chain length: " + chain.length);
		// Index 0 is the certificate itself, so starting at 1 offers only its issuers as path
		// candidates.
		for (int i = 1; i < chain.length; i++) {
			System.out.println("Certificate at " + i + ":");
			MyLog.get().info("Certificate at " + i + ":");
			System.out.println(((X509Certificate) chain[i]).getSubjectX500Principal());
			MyLog.get().info(((X509Certificate) chain[i]).getSubjectX500Principal().toString());
			additionalCerts.add(chain[i]);
		}
		verifyCertificate(cert, additionalCerts);
		return chain;
	}

	/**
	 * Fails when the certificate is self-signed or no issuer certificates are given; otherwise
	 * path building, then revocation checking, must both pass.
	 */
	public static void verifyCertificate(X509Certificate cert, Set<X509Certificate> additionalCerts) throws CertificateVerificationException {
		try {
			MyLog.get().finest("verifyCertificate");
			// A BouncyCastle 1.49 certificate (as read from a CMS file) refuses the null signature
			// provider that Java 17's PKIX checker passes, so the JDK's own parse is used.
			cert = (X509Certificate) java.security.cert.CertificateFactory.getInstance("X.509")
					.generateCertificate(new java.io.ByteArrayInputStream(cert.getEncoded()));
			if (isSelfSigned(cert)) {
				throw new CertificateVerificationException("Certificatul este self-signed.");
			}

			MyLog.get().finest("Certificatul nu este self-signed");
			Set<X509Certificate> trustedRootCerts = new HashSet<X509Certificate>();
			Set<X509Certificate> intermediateCerts = new HashSet<X509Certificate>();

			// With no issuer certificates no path can be built, so this fails early with the
			// generic validation message.
			if (additionalCerts.isEmpty()) {
				throw new CertificateVerificationException("Certificatul nu a putut fi validat!");
			}

			// Trust anchors come only from this set: every self-signed certificate in it that the
			// Windows trusted root store holds is taken as a root, every other one as an
			// intermediate.
			KeyStore rootStore = KeyStore.getInstance("Windows-ROOT", "SunMSCAPI");
			rootStore.load(null, null);
			for (X509Certificate additionalCert : additionalCerts) {
				if (isSelfSigned(additionalCert) && rootStore.getCertificateAlias(additionalCert) != null) {
					MyLog.get().finest("Add Trusted " + additionalCert.getSubjectX500Principal().toString());
					trustedRootCerts.add(additionalCert);
				} else {
					MyLog.get().finest("Add Intermediate " + additionalCert.getSubjectX500Principal().toString());
					intermediateCerts.add(additionalCert);
				}
			}

			MyLog.get().finest("Attempt to build the certification chain and verify it");
			verifyCertificate(cert, trustedRootCerts, intermediateCerts);

			Certificate[] chain = getCertificateChain(cert);
			// Try OCSP first!
			try {
				OCSPUtil.verify(cert, chain);
			} catch (CertificateVerificationException e) {
				// A revoked verdict is recognised only by its message, ERROR_REVOKED; any other OCSP
				// failure leads on to the CRL check instead.
				if (e.getMessage().equals(OCSPUtil.ERROR_REVOKED)) {
					throw e;
				}
				MyLog.get().finest("Check whether the certificate is revoked by the CRL");
				CRLVerifier.verifyCertificateCRLs(cert, chain);
			}

			MyLog.get().info("Certificate Verification done");
		} catch (CertPathBuilderException certPathEx) {
			MyLog.get().fine(ErrorCode.VerifyCertificateCertPathBuilder.toString());
			MyLog.exception(certPathEx);
			throw new CertificateVerificationException(certPathEx.getMessage());
		} catch (CertificateVerificationException cvex) {
			MyLog.get().fine(ErrorCode.VerifyCertificateCertificateVerification.toString());
			MyLog.exception(cvex);
			throw cvex;
		} catch (CertificateException e) {
			MyLog.get().fine(ErrorCode.VerifyCertificateCertificateException.toString());
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		} catch (NoSuchAlgorithmException e) {
			MyLog.get().fine(ErrorCode.VerifyCertificateNoSuchAlgorithm.toString());
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		} catch (NoSuchProviderException e) {
			MyLog.get().fine(ErrorCode.VerifyCertificateNoSuchProvider.toString());
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		} catch (GeneralSecurityException e) {
			MyLog.get().fine(ErrorCode.VerifyCertificateGeneralSecurityException.toString());
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		} catch (IOException e) {
			MyLog.get().fine(ErrorCode.KeyStoreIO.toString());
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		}
	}

	/**
	 * Checks whether given X.509 certificate is self-signed.
	 */
	public static boolean isSelfSigned(X509Certificate cert) throws CertificateException, NoSuchAlgorithmException, NoSuchProviderException {
		try {
			// Try to verify certificate signature with its own public key
			PublicKey key = cert.getPublicKey();
			cert.verify(key);
			return true;
		} catch (SignatureException sigEx) {
			MyLog.get().info("Invalid signature: Certificate is not self-signed");
			MyLog.get().info(ErrorCode.CertificateNotSelfSigned.toString());
			return false;
		} catch (InvalidKeyException keyEx) {
			MyLog.get().info("Invalid key: Certificate is not self-signed");
			MyLog.get().info(ErrorCode.CertificateNotSelfSigned.toString());
			return false;
		}
	}

	/**
	 * Throws CertPathBuilderException when no path from the certificate to an anchor can be built
	 * through the intermediates.
	 */
	private static PKIXCertPathBuilderResult verifyCertificate(X509Certificate cert, Set<X509Certificate> trustedRootCerts, Set<X509Certificate> intermediateCerts)
			throws GeneralSecurityException {

		// Create the selector that specifies the starting certificate
		MyLog.get().finest("Create the selector that specifies the starting certificate");
		X509CertSelector selector = new X509CertSelector();
		selector.setCertificate(cert);

		// Create the trust anchors (set of root CA certificates)
		MyLog.get().finest("Create the trust anchors (set of root CA certificates)");
		Set<TrustAnchor> trustAnchors = new HashSet<TrustAnchor>();
		for (X509Certificate trustedRootCert : trustedRootCerts) {
			trustAnchors.add(new TrustAnchor(trustedRootCert, null));
		}

		// Configure the PKIX certificate builder algorithm parameters
		MyLog.get().finest("Configure the PKIX certificate builder algorithm parameters");
		// With no trusted root among the issuers the anchor set is empty, and this
		// constructor throws InvalidAlgorithmParameterException, handled by the caller's
		// GeneralSecurityException catch.
		PKIXBuilderParameters pkixParams = new PKIXBuilderParameters(trustAnchors, selector);

		// Disable CRL checks (this is done manually as additional step)
		MyLog.get().finest("Disable CRL checks (this is done manually as additional step)");
		pkixParams.setRevocationEnabled(false);

		// Specify a list of intermediate certificates
		MyLog.get().finest("Specify a list of intermediate certificates");
		CertStore intermediateCertStore = CertStore.getInstance("Collection",
				new CollectionCertStoreParameters(intermediateCerts), "SUN");
		pkixParams.addCertStore(intermediateCertStore);

		// Build and verify the certification chain
		MyLog.get().finest("Build and verify the certification chain");
		CertPathBuilder builder = CertPathBuilder.getInstance("PKIX", "SUN");
		MyLog.get().finest("Got builder instance: CertPathBuilder.getInstance(\"PKIX\", \"SUN\")");
		return (PKIXCertPathBuilderResult) builder.build(pkixParams);
	}
}
