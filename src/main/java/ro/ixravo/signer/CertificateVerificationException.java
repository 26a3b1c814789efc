package ro.ixravo.signer;

/**
 * Raised when a certificate cannot be validated: chain, OCSP or CRL failure, revocation, or an
 * issuer that is not trusted. The message is shown to the user.
 */
public class CertificateVerificationException extends Exception {

	private static final long serialVersionUID = 1L;

	public CertificateVerificationException(String message) {
		super(message);
	}
}
