/*
 * Writes installer registry entries listed in a properties file, and creates missing per-user
 * settings under HKCU. updateWindowsRegistry reads the file, loads it as Properties, and reads the
 * context hive from HKLM. It then writes each numbered group hiveN/keyN/valueNameN/valueN through
 * Registry.setValue. checkUserSpecificValues reports whether any of ten per-user values is
 * missing. initializeUserSpecificValues writes defaults only for the missing ones, so running it
 * after the check fills gaps without overwriting the user's values.
 */
package ro.ixravo.signer;

import static ro.ixravo.signer.RegistryConfiguration.*;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ro.dalrofen.jnitools.Registry;

/**
 * The Class RegistryUtility.
 */
public class RegistryUtility {

	/**
	 * Update Windows registry with the values stored in the given properties
	 * file.
	 * 
	 * @param propertiesFilePath
	 *            the properties file path
	 * @param installationDir
	 *            the installation dir
	 * @return true, if successful
	 */
	public static boolean updateWindowsRegistry(String propertiesFilePath,
			String installationDir) {

		// context holds the hive name read from the context_name value.
		String hive, key, value, valueName, context;
		// Groups must be numbered contiguously from 0, since the first missing hiveN ends the
		// loop.
		int i = 0;
		int res;

		MyLog.get().finest("updateWindowsRegistry");

		try {
			StringBuilder sb = new StringBuilder();
			try (FileInputStream fis = new FileInputStream(propertiesFilePath)) {
				int c;
				while ((c = fis.read()) != -1) {
					// double backslashes so Properties.load keeps them literally
					if (c == '\\') {
						sb.append((char) c).append((char) c);
					} else
						sb.append((char) c);
				}
			}

			MyLog.get().finest("Loading Properties file");
			Properties properties = new Properties();
			// Properties.load(InputStream) reads ISO-8859-1, so each char maps back to its
			// original byte.
			properties.load(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
			MyLog.get().finest("Properties file loaded");
			// The context is read once, before any write, and only HKCR entries use it.
			context = Registry.getValue(DIGISIGNER_HIVE_NAME, DIGISIGNER_KEY_NAME,
					CONTEXT_VALUE_NAME);
				
			while ((hive = properties.getProperty("hive" + i)) != null) {
				key = properties.getProperty("key" + i);
				valueName = properties.getProperty("valueName" + i);

				// Every group that has a hiveN must also have a valueN. Each occurrence of
				// INSTALL_DIR is replaced literally; for example, INSTALL_DIR\app.exe with
				// installationDir C:\DS gives C:\DS\app.exe.
				value = properties.getProperty("value" + i);
				value = value.replace("INSTALL_DIR", installationDir);
				i++;
				// HKCR entries are written under Software\Classes of the configured context hive
				if (hive.equals("HKCR")) {
					// Example: hive HKCR, key .pdf and context HKCU give hive HKCU and key
					// Software\Classes\.pdf.
					hive = context;
					key = "Software\\Classes\\" + key;
				}
				
				MyLog.get().finest(
						"Setting registry:  H:" + hive + " K:" + key + " VN:"
								+ valueName + " V:" + value);
				
				// Only a negative result stops the loop, and entries already written stay in
				// place. Any result of zero or more counts as success.
				res = Registry.setValue(hive, key, valueName, value);
				
				if (res < 0) {
							return false;
				}
			}
		} catch (IOException e) {
			// Reading and parsing the file finish before the first write, so a failure there
			// leaves the registry unchanged.
			MyLog.exception(e);
			return false;
		}
		return true;
	}
	
	/**
	 * Check user specific values if all propertie was found.
	 * @return true, if is not found
	 */
	public static boolean checkUserSpecificValues (){
		
		// The || chain stops at the first missing value. It returns true when at least one of the
		// ten values that initializeUserSpecificValues fills is absent.
		if (
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_HOST_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_PORT_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_UPDATE_DAYS_INTERVAL_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_LAST_UPDATE_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_WATERMARK_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_DOC_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_PAGE_VALUE_NAME)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_T)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_O)== null) ||
				(Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_OU)== null)
					
			){
				return true;
			}
		return false;
		
	}

	/**
	 * Initialize user specific values.
	 * @return int the return code (0 in case of success, something else in case it failed)
	 */
	public static int initializeUserSpecificValues(){
		// If no value is missing, no write happens and 0 is returned.
		int rv=0;
		MyLog.get().finest("initializing User Specific Values");
		
		MyLog.get().info("Updateing HKCU "+USER_DIGISIGNER_KEY_NAME);
	
		// A value is written only when getValue returns null. The proxy values default to an empty
		// string, update_interval to "7", and the rest to "0". The first nonzero setValue result
		// is returned at once, leaving later values unwritten; a later call writes only those
		// still missing.
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_HOST_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_HOST_VALUE_NAME, "");
			if (rv!=0){
				return rv;
			} 
		} 
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_PORT_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PROXY_PORT_VALUE_NAME, "");
			if (rv!=0){
				return rv;
			} 
		} 
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_UPDATE_DAYS_INTERVAL_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_UPDATE_DAYS_INTERVAL_VALUE_NAME, "7");
			if (rv!=0){
				return rv;
			} 
		} 
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_LAST_UPDATE_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_LAST_UPDATE_VALUE_NAME, "0");
			if (rv!=0){
				return rv;
			} 
		} 
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_WATERMARK_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_WATERMARK_VALUE_NAME, "0");
			if (rv!=0){
				return rv;
			} 
		}
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_PAGE_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_PAGE_VALUE_NAME, "0");
			if (rv!=0){
				return rv;
			} 
		}
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_DOC_VALUE_NAME)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_BOX_DOC_VALUE_NAME, "0");
			if (rv!=0){
				return rv;
			} 
		}
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_T)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_T, "0");
			if (rv!=0){
				return rv;
			} 
		}
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_OU)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_OU, "0");
			if (rv!=0){
				return rv;
			} 
		}
		if (Registry.getValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_O)== null){ 
			rv = Registry.setValue(USER_DIGISIGNER_HIVE_NAME, USER_DIGISIGNER_KEY_NAME, USER_PDF_O, "0");
			if (rv!=0){
				return rv;
			} 
		}
		// Reaching here means every write performed returned 0.
		return rv;
	}
}
