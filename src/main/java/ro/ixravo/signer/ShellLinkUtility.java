/*
 * Rebuilds a Start menu folder of shortcuts from a properties file that lists them as numbered
 * groups of keys. updateShortcuts reads the file, escapes backslashes and loads it, deletes and
 * recreates the folder, then creates one shortcut per index with placeholders replaced by the
 * given directories. It returns false when the file cannot be read, the folder cannot be created
 * or a shortcut fails, and true otherwise.
 */
package ro.ixravo.signer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Properties;

import ro.dalrofen.jnitools.ShellLink;

public class ShellLinkUtility {
	public static boolean updateShortcuts(String propertiesFilePath, String installationDir, String startMenuDir) {
		try {
			FileInputStream fis = new FileInputStream(propertiesFilePath);
			
			StringBuilder sb = new StringBuilder();
			int c;
			
			// Double backslashes so Properties.load keeps Windows paths intact
			while((c = fis.read()) != -1) {
				// Properties.load treats a backslash as an escape, so a path such as C:\dir would
				// lose its separator; doubling each backslash keeps the path. Each byte becomes
				// one char, which the ISO-8859-1 encoding below turns back into the same byte.
				if(c == '\\') sb.append((char)c).append((char)c);
				else sb.append((char)c);
			}
			fis.close();
			
			MyLog.get().finest("Loading properties file");
			Properties properties = new Properties();
			// ISO-8859-1 is the encoding Properties.load(InputStream) reads, so the doubled text
			// reaches it byte for byte.
			properties.load(new ByteArrayInputStream(sb.toString().getBytes(StandardCharsets.ISO_8859_1)));
			MyLog.get().finest("Properties file loaded");
			
			String shName, shTarget, shParam, shImage, shImageIndex;
			int res;
			int i = 0;
			
			// A failed delete is only logged; the mkdir after it decides whether to go on.
			if(!UpdateUtility.deleteDir(new File(startMenuDir))) {
				MyLog.get().severe("Could not delete old shortcuts from the StartMenu");
			}
			
			if(!(new File(startMenuDir)).mkdir()) {
				MyLog.get().severe("Could not create StartMenu DigiSigner folder");
				return false;
			}
			
			// Indices are read from 0 upward until shNameN is missing, so a gap ends the list:
			// with shName0, shName1 and shName3, only two shortcuts are made.
			do {
				if((shName = properties.getProperty("shName" + i)) == null) break;
				
				shTarget = properties.getProperty("shTarget" + i);
				shParam = properties.getProperty("shParam" + i);
				shImage = properties.getProperty("shImage" + i);
				shImageIndex = properties.getProperty("shImageIndex" + i);
				
				// INSTALL_DIR is replaced in the target and icon paths, and START_MENU_DIR in the
				// shortcut path.
				shTarget = shTarget.replace("INSTALL_DIR", installationDir);
				shImage = shImage.replace("INSTALL_DIR", installationDir);

				shName = shName.replace("START_MENU_DIR", startMenuDir);
				
				i++;
				
				MyLog.get().finest("Creting shortcut: Target:" + shTarget + " Param:" + shParam + " Name:" + shName + 
						" Img:" + shImage);
				
				res = ShellLink.createLink(shTarget, shParam, shName, shImage, Integer.parseInt(shImageIndex));
				// A negative result stops the loop and returns false, leaving the shortcuts made
				// so far in place.
				if(res < 0) {
					MyLog.get().severe("Error creating shortcut file: " + shName);
					return false;
				}
			} while (true);
			
		} catch (IOException e) {
			MyLog.get().severe("Error reading shellLink.properties file");
			return false;
		}
		return true;
	}
}
