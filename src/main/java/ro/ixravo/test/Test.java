/*
 * Reads two CMS signed-data files and one CMS enveloped-data file with Bouncy Castle and prints
 * the content-type OID of each outer ASN.1 structure. Any failure, such as a missing file or a
 * parse error, prints a stack trace and ends main.
 */
package ro.ixravo.test;

import java.io.File;
import java.io.FileInputStream;

import org.bouncycastle.cms.CMSEnvelopedData;
import org.bouncycastle.cms.CMSSignedData;

public class Test {
	public static void main(String[] args) {
		try {
			CMSSignedData signata = new CMSSignedData(
					new FileInputStream(new File("C:\\Users\\alex\\Desktop\\asdc.cer.p7s")));
			CMSSignedData signata2 = new CMSSignedData(
					new FileInputStream(new File("C:\\Users\\alex\\Desktop\\asdc.cer.p7m")));

			CMSEnvelopedData criptata = new CMSEnvelopedData(
					new FileInputStream(new File("C:\\Users\\alex\\Desktop\\sample_codesigning.p12.p7e")));
			System.out.println(signata.toASN1Structure().getContentType());
			System.out.println(signata2.toASN1Structure().getContentType());
			System.out.println(criptata.toASN1Structure().getContentType());
		} catch (Exception ex) {
			// One catch covers all three parses, so the first failure skips every later parse and
			// print.
			ex.printStackTrace();
		}
	}
}
