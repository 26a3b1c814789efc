/*
 * Pairs a certificate's hexadecimal serial number with its subject DN, and compares serials by
 * numeric value.
 */
package ro.ixravo.token;

import java.math.BigInteger;

class CertificateId {
	String serialNumber;	// hex form
	String subjectDN;

	public CertificateId(String serialNumber, String subjectDN) {
		this.serialNumber = serialNumber;
		this.subjectDN = subjectDN;
	}

	@Override
	public boolean equals(Object o) {
		CertificateId cid = (CertificateId) o;

		// The serials are parsed as base-16 numbers, so "0A" and "a" count as equal, while the DNs
		// must match exactly as strings.
		return new BigInteger(serialNumber, 16).compareTo(new BigInteger(cid.serialNumber, 16)) == 0
				&& subjectDN.equals(cid.subjectDN);
	}

	@Override
	public String toString() {
		return "Serial: " + serialNumber + ", SubjectDN: " + subjectDN;
	}
}
