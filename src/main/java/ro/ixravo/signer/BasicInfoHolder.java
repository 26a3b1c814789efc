/*
 * Wraps an X.509 certificate and renders its details as Romanian display text. It reads the
 * subject and issuer from the string form of their X.500 principals and scans that text for
 * attribute prefixes. The static helpers work on plain strings, and `prefix` lets callers indent
 * each line when nesting the output.
 */
package ro.ixravo.signer;

import java.security.cert.X509Certificate;
import java.text.Format;
import java.text.SimpleDateFormat;

public class BasicInfoHolder {
	protected X509Certificate cert;

	public X509Certificate getCert() {
		return cert;
	}

	
	public BasicInfoHolder(X509Certificate cert) {
		super();
		this.cert = cert;
	}

	public String getCertificateDetails() {
		return formatCertificateDetails(cert, "");
	}

	public String formatCertificateDetails(X509Certificate certificate, String prefix) {
		// A pattern such as "05 Mar 2024 - 14:07:09"; month names follow the default locale.
		Format formatter = new SimpleDateFormat("dd MMM yyyy - HH:mm:ss");
		String s = "";
		// A null certificate yields a fixed message rather than an exception.
		if (certificate == null) { // a signer whose certificate the signature does not carry
			return "\n" + prefix + "Semnatura nu contine certificatul semnatar\n";
		}

		// Serial in hexadecimal, for example serial 255 prints as "ff".
		s = s + "\n" + prefix + "Serial:            " + certificate.getSerialNumber().toString(16);
		s = s + "\n" + prefix + "Emis in numele:    " + getSubjectFromPrincipal(certificate.getSubjectX500Principal().toString());
		s = s + getDeptOrgAndPosition(prefix, certificate.getSubjectX500Principal().toString());
		s = s + "\n" + prefix + "De catre:          " + getSubjectFromPrincipal(certificate.getIssuerX500Principal().toString());
		s = s + "\n" + prefix + "Valid de la data:  " + formatter.format(certificate.getNotBefore());
		s = s + "\n" + prefix + "Expira la data:    " + formatter.format(certificate.getNotAfter());

		s = s + "\n";

		return s;
	}
	
	/**
	 * Matches " OU=", " O=" and " T=" including the leading space, so an attribute at the very
	 * start of the string is not found. Each value runs from its '=' to the next comma or to the
	 * end. For example, in "CN=Ana, OU=IT, O=Firma", " OU=" is at index 7, '=' at 10 and the comma
	 * at 13, so the value is "IT".
	 */
	public static String getDeptOrgAndPosition(String prefix,String subject) {
		String ret = "";
		String ou = "";
		String o = "";
		String t = "";
		
		int oui = subject.indexOf(" OU=");
		int oi = subject.indexOf(" O=");
		int ti = subject.indexOf(" T=");
		
		if(oui >= 0){
			if(subject.indexOf(",",oui) >= 0){
				ou = subject.substring(subject.indexOf("=",oui) + 1,subject.indexOf(",",oui));
			} else {
				ou = subject.substring(subject.indexOf("=",oui) + 1);
			}
			ret = ret + "\n" + prefix + "Departament:       "+ou;
		}
		
		if(oi >= 0){
			if(subject.indexOf(",",oi) >= 0){
				o = subject.substring(subject.indexOf("=",oi) + 1,subject.indexOf(",",oi));
			} else {
				o = subject.substring(subject.indexOf("=",oi) + 1);
			}
			ret = ret + "\n" + prefix + "Organizatie:       "+o;
		}
		
		if(ti >= 0){
			if(subject.indexOf(",",ti) >= 0){
				t = subject.substring(subject.indexOf("=",ti) + 1,subject.indexOf(",",ti));
			} else {
				t = subject.substring(subject.indexOf("=",ti) + 1);
			}
			ret = ret + "\n" + prefix + "Functie:           "+t;
		}
		
		return ret;
	}

	public static String getSubjectFromPrincipal(String subject) {
		String cn = "";
		String email = "";

		int ci = subject.indexOf("CN=");
		int ei = subject.indexOf("EMAILADDRESS=");

		if (ci >= 0) {
			if (subject.indexOf(",", ci) >= 0) {
				cn = subject.substring(subject.indexOf("=", ci) + 1, subject.indexOf(",", ci));
			} else {
				cn = subject.substring(subject.indexOf("=", ci) + 1);
			}
		}

		// Falls back to the short " E=" form when no EMAILADDRESS attribute is present.
		if (ei < 0) {
			ei = subject.indexOf(" E=");
		}

		if (ei >= 0) {

			if (subject.indexOf(",", ei) >= 0) {
				email = subject.substring(subject.indexOf("=", ei) + 1, subject.indexOf(",", ei));
			} else {
				email = subject.substring(subject.indexOf("=", ei) + 1);
			}
			email = "<" + email + ">";
		}

		return cn + " " + email;
	}

	@Override
	public String toString() {
		// With no certificate, the holder prints as an empty string.
		return cert == null ? "" : getSubjectFromPrincipal(cert.getSubjectX500Principal().toString());
	}

	public String getInfo() {
		return "Detalii certificat\n==================" + getCertificateDetails() + "\n";
	}
}
