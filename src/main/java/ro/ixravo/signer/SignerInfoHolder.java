/*
 * Wraps one CMS signer and its X.509 certificate and turns them into Romanian text reports:
 * certificate details from the base class, signature details, and the embedded RFC 3161 timestamp.
 * Signature validity is computed in the constructor. It is computed again by verifySignature and
 * getSignatureDetails, which overwrite the shared validSignature flag that isValidSignature reads.
 * getInfo joins the three reports in a fixed order. Bouncy Castle errors, with the provider named
 * "BC", are logged through MyLog and turned into message text rather than thrown to callers.
 */
package ro.ixravo.signer;

import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Collection;
import java.util.Date;
import java.util.Enumeration;
import java.util.Hashtable;

import org.bouncycastle.asn1.ASN1Primitive;
import org.bouncycastle.asn1.ASN1Set;
import org.bouncycastle.asn1.ASN1UTCTime;
import org.bouncycastle.asn1.cms.Attribute;
import org.bouncycastle.asn1.cms.AttributeTable;
import org.bouncycastle.asn1.cms.Time;
import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.cms.CMSException;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.SignerInformationVerifier;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.bouncycastle.operator.OperatorCreationException;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TSPValidationException;
import org.bouncycastle.tsp.TimeStampToken;
import org.bouncycastle.tsp.TimeStampTokenInfo;
import org.bouncycastle.x509.NoSuchStoreException;
import org.bouncycastle.x509.X509CertStoreSelector;
import org.bouncycastle.x509.X509Store;

public class SignerInfoHolder extends BasicInfoHolder {
	/**
	 * The signer being reported on. setSignerInfo replaces it without verifying again, so
	 * validSignature describes the previous signer until a verifying method runs.
	 */
	private SignerInformation signerInfo;
	/**
	 * Result of the last verification that completed. It stays unchanged when a later verification
	 * throws before assigning it.
	 */
	private boolean validSignature;

	public SignerInfoHolder(SignerInformation signerInfo,
			X509Certificate cert) {
		super(cert);
		this.signerInfo = signerInfo;
		// cert is inherited from BasicInfoHolder and is the key from which every verifier in this
		// class is built.
		this.cert = cert;
		// Failures to build the verifier or to verify, or no certificate, are logged and count as
		// an invalid signature, so the constructor never throws for them.
		try {
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider("BC").build(cert);
			this.validSignature = signerInfo.verify(verifier);
		} catch (OperatorCreationException | NullPointerException e) {
			MyLog.get().finest(e.getMessage() + "\n" + e.getStackTrace());
			validSignature = false;
		} catch (CMSException e) {
			MyLog.get().finest(e.getMessage() + "\n" + e.getStackTrace());
			this.validSignature = false;
		}

	}
	
	/**
	 * Verifies again and returns a verdict message instead of a boolean, storing the outcome in
	 * validSignature. A CMSException whose message is exactly "verifier not valid at signingTime"
	 * means the certificate's validity period does not cover the signed signing-time attribute. It
	 * is reported as expiry at signing, and the match depends on that exact text.
	 */
	public String verifySignature(){
		try {
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider("BC").build(this.cert);
			this.validSignature = this.signerInfo.verify(verifier);
			if (this.validSignature)
				return "Semnătura este valida";
			return "Semnătura nu este validă";
		} catch (OperatorCreationException ex) {
			MyLog.get().fine(ex.getMessage());
			return "Semnătura nu este validă";
		} catch (CMSException ex) {
			if(ex.getMessage().equals("verifier not valid at signingTime"))
				return "Certificatul era expirat la momentul semnarii";
			MyLog.get().fine(ex.getMessage());
			return "Semnătura nu este validă";
		}

				
	}

	public SignerInformation getSignerInfo() {
		return this.signerInfo;
	}

	public void setSignerInfo(SignerInformation signerInfo) {
		this.signerInfo = signerInfo;
	}

	public X509Certificate getCertificate() {
		return this.cert;
	}

	public boolean isValidSignature() {
		return validSignature;
	}

	@Override
	public String getCertificateDetails() {
		return super.formatCertificateDetails(this.cert, "");
	}
	/**
	 * Formats an existing hash as "ALGORITHM: hex" followed by a newline. The OID string is looked
	 * up only to get the algorithm name and digest length; the hash is not computed again. For
	 * example, a 32-byte SHA-256 value whose first byte is 0x0A gives 63 hex digits, and the loop
	 * pads it to 64. A failed lookup yields an error line instead of throwing.
	 */
	private String getMessageDigest(byte[] hash,String algOID){
		String ret = "";
		try {
			MessageDigest md = MessageDigest.getInstance(algOID);

			// Signum 1 makes the value non-negative, so a first byte of 0x80 or above does not
			// print with a minus sign.
			BigInteger n = new BigInteger(1, hash);
			String digest = n.toString(16);
			while (digest.length() < 2 * md.getDigestLength()) {
				digest = "0" + digest;
			}
			ret += md.getAlgorithm() +": "+ digest +"\n";
		} catch (Exception e) {
			MyLog.exception(e);
			ret += "Eroare la obtinerea valorii hash-ului: " + e.getMessage() + "\n";
		}
		return ret;
	}
	/**
	 * Reads the signature-timestamp unsigned attribute and parses its first value as a CMS
	 * timestamp token. It reports the generation time and message imprint, then finds the TSA
	 * certificate inside the token by the issuer and serial number in the token's signer id, and
	 * then validates the token. Each stage returns early with the text gathered so far plus an
	 * error, so a later stage runs only when the earlier ones succeeded.
	 */
	public String getTimeStampDetails() {
		String ret = new String();
		X509Certificate signingCertificate = null;
		AttributeTable unsignedAttr = this.signerInfo.getUnsignedAttributes();
		if (unsignedAttr == null) {
			return "Semnatura nu contine marca temporala";
		}
		Attribute attr = unsignedAttr
				.get(PKCSObjectIdentifiers.id_aa_signatureTimeStampToken);
		if (attr == null) {
			return "Semnatura nu contine marca temporala";
		}
		CMSSignedData signedData;
		TimeStampToken tst;
		try {
			// Only the first attribute value is used; any further tokens in the same attribute are
			// ignored.
			ASN1Primitive d = (ASN1Primitive) attr.getAttrValues()
					.getObjectAt(0);
			signedData = new CMSSignedData(d.getEncoded());
			tst = new TimeStampToken(signedData);
			TimeStampTokenInfo tstInfo = tst.getTimeStampInfo();
			ret += "Timpul generarii: " + tstInfo.getGenTime() + "\n";
		} catch (TSPException e) {
			MyLog.get().finest(e.getMessage() + "\n" + e.getStackTrace());
			return ret + "Eroare la prelucrarea marcii temporale: "
					+ e.getMessage();
		} catch (CMSException e) {
			MyLog.get().finest(e.getMessage() + "\n" + e.getStackTrace());
			return ret + "Eroare la prelucrarea marcii temporale: "
					+ e.getMessage();
		} catch (IOException e) {
			MyLog.get().finest(e.getMessage() + "\n" + e.getStackTrace());
			return ret + "Eroare la prelucrarea marcii temporale: "
					+ e.getMessage();
		}

		// The imprint is printed as stored in the token; whether it matches this signature is
		// checked further down.
		ret += getMessageDigest(tst.getTimeStampInfo().getMessageImprintDigest(),
				tst.getTimeStampInfo().getMessageImprintAlgOID().toString());
		try {
			X509Store certs = signedData.getCertificates("Collection", "BC");

			X509CertStoreSelector selector = new X509CertStoreSelector();
			selector.setIssuer(tst.getSID().getIssuer().getEncoded());
			selector.setSerialNumber(tst.getSID().getSerialNumber());
			Collection c = certs.getMatches(selector);

			ret += "Emisa de: " + getSubjectFromPrincipal(tst.getSID().getIssuer().toString()) + "\n";

			// Without the TSA certificate inside the token there is nothing to validate against,
			// so validation stops here.
			if (c.isEmpty()) {
				return ret
						+ "Marca temporala nu contine certificatul semnatar\n"
						+ "Validitatea marcii temporale nu a putut fi verificata";
			} else {
				// If several certificates match the issuer and serial number, the first one
				// returned is used.
				signingCertificate = (X509Certificate) c.iterator().next();
				ret += "Detalii certificat semnatar:"
						+ formatCertificateDetails(signingCertificate, "\t");
			}
		} catch (NoSuchStoreException | NoSuchProviderException | CMSException | IOException e) {
			MyLog.exception(e);
			return ret + "Eroare la obtinerea certificatului semnatar: "
					+ e.getMessage();
		}
		try {
			// Each validation failure maps to its own message. Reaching the final return means the
			// token covers this signature (its imprint is the hash of the signature value), its
			// certificate is trusted like a signer's, and the token validated.
			MessageDigest md = MessageDigest.getInstance(tst.getTimeStampInfo().getMessageImprintAlgOID().getId(), "BC");
			if (!MessageDigest.isEqual(md.digest(signerInfo.getSignature()), tst.getTimeStampInfo().getMessageImprintDigest())) {
				return ret + "Marca temporala nu este valida: nu corespunde semnaturii!";
			}
			CertificateVerifier.verifyCertificate(signingCertificate);
			// validate checks the token signature and the certificate's validity at the token's
			// generation time. The certificate-time exceptions it throws map to the expired and
			// not-yet-valid messages below.
			tst.validate(signingCertificate, "BC");
		} catch (CertificateVerificationException e) {
			MyLog.exception(e);
			return ret + "Marca temporala nu este valida: " + e.getMessage() + "!";
		} catch (TSPValidationException e) {
			MyLog.exception(e);
			return ret + "Marca temporala nu este valida: " + e.getMessage()
					+ "!";
		} catch (CertificateExpiredException e) {
			MyLog.exception(e);
			return ret
					+ "Marca temporala nu este valida: certificatul semnatar expirat la momentul semnarii!";
		} catch (CertificateNotYetValidException e) {
			MyLog.exception(e);
			return ret
					+ "Marca temporala nu este valida: certificatul semnatar nevalid la momenul semnarii!";
		} catch (NoSuchProviderException | NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return ret + "Eroare la verificarea marcii temporale: "
					+ e.getMessage();
		} catch (TSPException e) {
			MyLog.exception(e);
			return ret + "Eroare la verificarea marcii temporale: "
					+ e.getMessage();
		}

		return ret + "Marca temporala este valida";

	}

	/**
	 * Report lines come in this order: signed file or counter-signature notice, content digest,
	 * signing time, then verdict. The expired-at-signing note goes into timeValidation and is
	 * appended only after a signing time is printed, so it never appears on its own.
	 */
	public String getSignatureDetails(SignatureFile sf) {
		String ret = new String();
		String timeValidation = "";
		if (this.signerInfo.isCounterSignature()) {
			ret += "Semnatura este de tip contra-semnatura\n";
		} else {
			ret += "Fisierul semnat: " + sf.getSignedFilePath() + "\n";
		}
		try {
			SignerInformationVerifier verifier = new JcaSimpleSignerInfoVerifierBuilder()
					.setProvider("BC").build(this.cert);
			// The verdict at the end reads this flag. If verification throws, the flag keeps the
			// value from the last verification that completed.
			this.validSignature = this.signerInfo.verify(verifier);
		} catch (OperatorCreationException | NullPointerException ex) {
			MyLog.get().fine(ex.getMessage());
		} catch (CMSException ex) {
			if(ex.getMessage().equals("verifier not valid at signingTime"))
				timeValidation += "Certificatul era expirat la momentul semnarii";
			MyLog.get().fine(ex.getMessage());
		}
		
		if (this.cert != null) { // without a certificate the signature was not verified, so no digest
			ret += getMessageDigest(signerInfo.getContentDigest(),signerInfo.getDigestAlgOID());
		}

		Format formatter = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss");
		try {
			// When the signer has no signed attributes, the NullPointerException is caught below,
			// and both the signing time and the trailing newline are skipped.
			Hashtable ht = this.signerInfo.getSignedAttributes().toHashtable();
			for (Enumeration keys = ht.keys(); keys.hasMoreElements();) {
				Object key = keys.nextElement();
				Object value = ht.get(key);
				// signing time attribute
				if (key.toString().equals(PKCSObjectIdentifiers.pkcs_9_at_signingTime.getId())) {
					ASN1Set values = Attribute.getInstance(value).getAttrValues();
					Enumeration en = values.getObjects();
					while (en.hasMoreElements()) {
						Object m = en.nextElement();
						Date d = null;
						// The signing time is read either as a CMS Time or as a UTCTime; a
						// ParseException from getDate is caught below.
						if (m instanceof Time) {
							d = ((Time) m).getDate();
						} else {
							d = ((ASN1UTCTime) m).getDate();
						}
						ret += "Data si ora semnarii:  "
								+ formatter.format(d);
						ret+=timeValidation;
					}
				}
			}
			ret += "\n";
		} catch (ParseException | NullPointerException e) {
			MyLog.get().fine("No SignedAttributes in signature");
			MyLog.get().fine(e.getMessage() + "\n" + e.getStackTrace());
		}

		if (isValidSignature()) {
			ret += "Semnatura este valida.";
		} else {
			ret += "Semnatura NU este valida!";
		}
		return ret;
	}

	/**
	 * Builds all the info from the signer info
	 */
	public String getInfo(SignatureFile file) {
		// getSignatureDetails runs before getTimeStampDetails and refreshes validSignature on the
		// way.
		return "Detalii certificat\n==================" + getCertificateDetails() + "\n"
				+ "Detalii semnatura\n" + "=================\n"
				+ getSignatureDetails(file) + "\n"
				+ "\nDetalii Marca Temporala" + "\n=======================\n" + getTimeStampDetails();
	}

}
