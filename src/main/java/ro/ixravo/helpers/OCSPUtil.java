/*
 * Checks a certificate's revocation status over OCSP. verify reads the OCSP responder locations
 * from the authority information access extension and builds a SHA-1 certificate ID against the
 * issuer at chain[1]. It posts the DER request through HttpUtil, then requires a successful,
 * correctly signed response for the same ID with a good status. Every other outcome, including
 * transport and parsing failures, surfaces as CertificateVerificationException, so a normal return
 * means the certificate was reported good. The signature check accepts either the issuer's own key
 * or a delegated responder certificate issued by it.
 */
package ro.ixravo.helpers;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.SecureRandom;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.bouncycastle.asn1.ASN1Object;
import org.bouncycastle.asn1.DEROctetString;
import org.bouncycastle.asn1.ocsp.OCSPObjectIdentifiers;
import org.bouncycastle.asn1.x509.AccessDescription;
import org.bouncycastle.asn1.x509.AuthorityInformationAccess;
import org.bouncycastle.asn1.x509.ExtendedKeyUsage;
import org.bouncycastle.asn1.x509.Extension;
import org.bouncycastle.asn1.x509.Extensions;
import org.bouncycastle.asn1.x509.GeneralName;
import org.bouncycastle.asn1.x509.KeyPurposeId;
import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cert.jcajce.JcaX509CertificateHolder;
import org.bouncycastle.cert.ocsp.BasicOCSPResp;
import org.bouncycastle.cert.ocsp.CertificateID;
import org.bouncycastle.cert.ocsp.OCSPReq;
import org.bouncycastle.cert.ocsp.OCSPReqBuilder;
import org.bouncycastle.cert.ocsp.OCSPResp;
import org.bouncycastle.cert.ocsp.RevokedStatus;
import org.bouncycastle.cert.ocsp.SingleResp;
import org.bouncycastle.cert.ocsp.UnknownStatus;
import org.bouncycastle.cert.ocsp.jcajce.JcaCertificateID;
import org.bouncycastle.operator.DigestCalculator;
import org.bouncycastle.operator.DigestCalculatorProvider;
import org.bouncycastle.operator.jcajce.JcaContentVerifierProviderBuilder;
import org.bouncycastle.operator.jcajce.JcaDigestCalculatorProviderBuilder;
import org.bouncycastle.util.io.Streams;
import org.bouncycastle.x509.extension.X509ExtensionUtil;

import ro.ixravo.signer.CertificateVerificationException;
import ro.ixravo.signer.MyLog;

public class OCSPUtil {
	
	/**
	 * Used as the exception message when the responder reports the certificate revoked.
	 */
	public final static String ERROR_REVOKED = "Revoked Certificate/Certificat Revocat"; 

	/**
	 * Returns only the access locations of OCSP entries, in certificate order, skipping other
	 * access methods. Any exception while decoding is logged and gives an empty list, which verify
	 * then reports as no OCSP location.
	 */
	public static List<GeneralName> getOcspGeneralNames(X509Certificate cert){
		byte[] extenstionValue = cert.getExtensionValue(Extension.authorityInfoAccess.getId());
		try {
			ASN1Object asn1Object = X509ExtensionUtil.fromExtensionValue(extenstionValue);
			AuthorityInformationAccess authorityInformationAccess = AuthorityInformationAccess.getInstance(asn1Object);
			AccessDescription[] accessDescriptions = authorityInformationAccess.getAccessDescriptions();
			ArrayList<GeneralName> urlList = new ArrayList<GeneralName>();
			for (AccessDescription desc : accessDescriptions){
				if (!desc.getAccessMethod().equals(AccessDescription.id_ad_ocsp)){
					continue;
				}
				GeneralName gn = desc.getAccessLocation();
				urlList.add(gn);
			}						
			return urlList;
		} catch (Exception e) {
			MyLog.get().severe(e.getMessage());
			return new ArrayList<GeneralName>();
		}		
	}
	
	public static void verify(X509Certificate cert, Certificate[] chain) throws CertificateVerificationException {
		X509Certificate issuer;		
		try {
			// Needs the BC provider registered; SHA-1 is the hash the CertificateID applies to the
			// issuer name and key.
			DigestCalculatorProvider dcp = new JcaDigestCalculatorProviderBuilder().setProvider("BC").build();
			DigestCalculator dc = dcp.get(CertificateID.HASH_SHA1);
			// The chain must hold the issuer at index 1; a shorter chain throws, and the generic
			// catch turns that into CertificateVerificationException.
			issuer = (X509Certificate) chain[1];			
			JcaCertificateID certId = new JcaCertificateID(dc, issuer, cert.getSerialNumber());			
			OCSPReqBuilder builder = new OCSPReqBuilder();
			// A random 64-bit nonce goes into a non-critical request extension, so each encoded
			// request differs.
			BigInteger nonce = new BigInteger(64, new SecureRandom());
			Extension ext = new Extension(OCSPObjectIdentifiers.id_pkix_ocsp_nonce, false, new DEROctetString(nonce.toByteArray()));
			builder.addRequest(certId);
			builder.setRequestExtensions(new Extensions(ext));
			List<GeneralName> ocspURLList = getOcspGeneralNames(cert);
			// only the first OCSP location is queried
			for (GeneralName gn: ocspURLList){
				// The requestor name is set before build, so it becomes part of the encoded
				// request bytes.
				builder.setRequestorName(gn);				
				OCSPReq ocspReq = builder.build();
				byte[] array = ocspReq.getEncoded();
				MyLog.get().info("Verifiing OCSP: "+gn.getName().toString());
				URL url = new URL(gn.getName().toString());
				
				// For a location that is neither http nor https, getConnection returns null; the
				// next call then throws, and the generic catch converts that.
				HttpURLConnection con = HttpUtil.getConnection(url);
				con.setRequestProperty("Content-Type", "application/ocsp-request");
				con.setRequestProperty("Accept", "application/ocsp-response");
				con.setDoOutput(true);
				con.setDoInput(true);
				OutputStream out = con.getOutputStream();
				DataOutputStream dataOut = new DataOutputStream(new BufferedOutputStream(out));
				dataOut.write(array);
				dataOut.flush();
				// Closing the stream completes the request body before the response code is read.
				dataOut.close();
				if (con.getResponseCode() != HttpURLConnection.HTTP_OK){
					MyLog.get().info("Http Error: "+con.getResponseCode());
					throw new CertificateVerificationException("Http Error: "+con.getResponseCode());
				}
				InputStream in = (InputStream) con.getContent();
				ByteArrayOutputStream bos = new ByteArrayOutputStream();
				Streams.pipeAll(in, bos);
				byte[] respBytes =  bos.toByteArray();
				OCSPResp ocspResponse = new OCSPResp(respBytes);							
				in.close();
				// SUCCESSFUL is the only status that can leave the switch without throwing; each
				// other status is logged and thrown under its name.
				switch(ocspResponse.getStatus()){
				case OCSPResp.SUCCESSFUL:
					MyLog.get().info("OCSP response:  SUCCESSFUL");
					BasicOCSPResp basicResponse = (BasicOCSPResp) ocspResponse.getResponseObject();
					if (basicResponse != null){
						// The signature is checked before any entry is read, so content not signed
						// by the issuer or its delegated responder is rejected first.
						if (!isResponseSignatureValid(basicResponse, issuer)){
							throw new CertificateVerificationException("Invalid OCSP Response Signature");
						}
						SingleResp[] responses = basicResponse.getResponses();
						// Only the first SingleResp is read; its CertID must equal the request's,
						// meaning the same hash, issuer and serial.
						SingleResp resp = responses[0];
						if (!resp.getCertID().equals(certId)){
							throw new CertificateVerificationException("OCSP Response for another Certificate");
						}
						MyLog.get().info("Cert Status: "+resp.getCertStatus());
						MyLog.get().info("Cert SN: "+resp.getCertID().getSerialNumber());
						MyLog.get().info("This Update: "+resp.getThisUpdate());
						MyLog.get().info("Next Update: "+resp.getNextUpdate());						
						// In Bouncy Castle a null certificate status means good; any non-null
						// status, whether revoked, unknown or another type, throws.
						if (resp.getCertStatus() != null){
							if (resp.getCertStatus() instanceof UnknownStatus) {
								throw new CertificateVerificationException("Unknown Certificate Status");
							} else if (resp.getCertStatus() instanceof RevokedStatus) {
								throw new CertificateVerificationException(ERROR_REVOKED);
							} else {								
								throw new CertificateVerificationException("Unknown Certificate Status Type");
							}
						} 											
					} else {
						throw new CertificateVerificationException("Null OCSP Response");
					}
					break;
				case OCSPResp.MALFORMED_REQUEST:
					MyLog.get().info("OCSP response:  MALFORMED_REQUEST");
					throw new CertificateVerificationException("OCSP response:  MALFORMED_REQUEST");
				case OCSPResp.INTERNAL_ERROR:
					MyLog.get().info("OCSP response:  INTERNAL_ERROR");
					throw new CertificateVerificationException("OCSP response:  INTERNAL_ERROR");
				case OCSPResp.TRY_LATER:
					MyLog.get().info("OCSP response:  TRY_LATER");
					throw new CertificateVerificationException("OCSP response:  TRY_LATER");
				case OCSPResp.SIG_REQUIRED:
					MyLog.get().info("OCSP response:  SIGREQUIRED");
					throw new CertificateVerificationException("OCSP response:  SIGREQUIRED");
				case OCSPResp.UNAUTHORIZED:
					MyLog.get().info("OCSP response:  UNAUTHORIZED");
					throw new CertificateVerificationException("OCSP response:  UNAUTHORIZED");
				default:
					MyLog.get().info("Unknown OCSP response");
					throw new CertificateVerificationException("Unknown OCSP response");
				}				
				// A good status from the first location returns normally.
				return;
			}
			// Reached only when the certificate lists no OCSP location.
			throw new CertificateVerificationException("No OCSP location in Certificate");
		} catch (IOException e){
			MyLog.exception(e);
			throw new CertificateVerificationException("IO Connection Error");
		} catch (CertificateVerificationException e) {
			throw e;
		} catch (Exception e){
			MyLog.exception(e);
			throw new CertificateVerificationException(e.getMessage());
		}
	}
	
	/**
	 * Accepts the response when the issuer's key verifies it directly. Otherwise it needs an
	 * embedded responder certificate that meets every check in order: its issuer name matches the
	 * issuer's subject, the issuer's key verifies its signature, it is valid now, it carries OCSP
	 * signing usage, and it verifies the response. Returns false when none qualifies.
	 */
	private static boolean isResponseSignatureValid(BasicOCSPResp basicResponse, X509Certificate issuer) throws Exception {
		JcaContentVerifierProviderBuilder verifierBuilder = new JcaContentVerifierProviderBuilder().setProvider("BC");
		if (basicResponse.isSignatureValid(verifierBuilder.build(issuer.getPublicKey()))){
			return true;
		}
		X509CertificateHolder issuerHolder = new JcaX509CertificateHolder(issuer);
		for (X509CertificateHolder responderCert : basicResponse.getCerts()){
			if (responderCert.getIssuer().equals(issuerHolder.getSubject())
					&& responderCert.isSignatureValid(verifierBuilder.build(issuerHolder))
					&& responderCert.isValidOn(new Date())
					&& hasOcspSigningUsage(responderCert)
					&& basicResponse.isSignatureValid(verifierBuilder.build(responderCert))){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * True only when an extended key usage extension exists and lists OCSP signing; a certificate
	 * without the extension is rejected.
	 */
	private static boolean hasOcspSigningUsage(X509CertificateHolder cert){
		Extension eku = cert.getExtension(Extension.extendedKeyUsage);
		if (eku == null){
			return false;
		}
		return ExtendedKeyUsage.getInstance(eku.getParsedValue()).hasKeyPurposeId(KeyPurposeId.id_kp_OCSPSigning);
	}
}
