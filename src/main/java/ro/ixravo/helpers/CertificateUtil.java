/*
 * Extracts one attribute value from a distinguished-name string. It looks for NAME= at the start
 * or after a space or comma, then takes the text up to the next comma.
 */
package ro.ixravo.helpers;

public class CertificateUtil {

	public static String CN = "CN";
	public static String T = "T";
	public static String OU = "OU";
	public static String O = "O";
	public static String C = "C";
	public static String SERIALNUMBER = "SERIALNUMBER";
	
	public static String getFieldFromPrincipal(String field, String principal){
		// Empty means the field was not found; e.g. field O in "CN=Ann, O=X" matches at index 8,
		// after a space, and with no comma left yields "X".
		String result = "";
		int index = principal.indexOf(field+"=");
		// the name must start the principal or follow a separator, so T does not match ST
		while (index > 0 && principal.charAt(index - 1) != ' ' && principal.charAt(index - 1) != ',') {
			index = principal.indexOf(field+"=", index + 1);
		}
		if (index >= 0){
			if (principal.indexOf(",", index)>=0){
				result = principal.substring(principal.indexOf("=", index)+1, principal.indexOf(",", index));
			} else {
				result = principal.substring(principal.indexOf("=", index)+1);
			}
		}		
		return result;
	}
}
