/*
 * Hashes a string or byte array with a named MessageDigest algorithm and returns the digest as
 * lowercase hex or as raw bytes, or null when the algorithm is unavailable.
 */
package ro.ixravo.signer;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class DigestUtils {
	public static final String MD5 = "MD5";
	public static final String SHA1 = "SHA-1";
	public static final String SHA256 = "SHA-256";

	public static String getDigestedString(String arg, String algorithm) {
		String digest = "";
		byte[] thedigest;
		// getBytes uses the platform default charset, so the same text can hash differently on
		// different systems.
		byte[] bytes = arg.getBytes();
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);

			thedigest = md.digest(bytes);

			for (int i = 0; i < thedigest.length; i++) {
				// Adding 0x100 forces three hex digits and substring(1) drops the leading 1,
				// giving two zero-padded digits: 0x0a becomes 266, then "10a", then "0a".
				digest += Integer.toString((thedigest[i] & 0xff) + 0x100, 16).substring(1);
			}
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return null;
		}
		return digest;
	}

	public static String getDigestedString(byte[] bytes, String algorithm) {
		String digest = "";
		byte[] thedigest;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);

			thedigest = md.digest(bytes);

			for (int i = 0; i < thedigest.length; i++) {
				digest += Integer.toString((thedigest[i] & 0xff) + 0x100, 16).substring(1);
			}
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return null;
		}
		return digest;
	}

	public static byte[] getDigestedByteArray(byte[] bytes, String algorithm) {
		byte[] thedigest;
		try {
			MessageDigest md = MessageDigest.getInstance(algorithm);

			thedigest = md.digest(bytes);
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return null;
		}

		return thedigest;
	}
}
