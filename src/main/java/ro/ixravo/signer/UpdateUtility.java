/*
 * Updates the installed application from a server: it reads the check interval and server URL from
 * the Windows registry, fetches the newest version string, compares it with the built-in version
 * and, when the server's is higher, downloads the archive into the install directory, unzips it,
 * and rewrites registry values and shortcuts from property files in the new version's directory.
 * doUpdate is the entry point. It first runs a one-time move of registry values to a new key, then
 * checks admin rights and that only one instance is running, opens UpdateWindow and turns
 * updateApplication's result codes into dialogs. SERVER_URL and SERVER_VERSION_FILE are set only
 * by the constructor, so an instance must exist before any static method that builds server URLs
 * runs. Progress and status text reach UpdateWindow's static widgets through invokeAndWait on the
 * Swing event thread.
 */
package ro.ixravo.signer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Calendar;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import ro.dalrofen.jnitools.Registry;

public class UpdateUtility {
	// data location on the update server
	private static String SERVER_URL;
	/**
	 * The constructor builds this as SERVER_URL followed by "LATEST", so the registry value must
	 * already end with a path separator for the two to join into a file path.
	 */
	private static String SERVER_VERSION_FILE;
	/**
	 * Milliseconds used as both connect and read timeout by getLatestVersion and downloadFile;
	 * getUpdateArchiveFileSize does not apply it.
	 */
	private static int TIMEOUT = 5000;
	/**
	 * Names of property files expected inside each extracted version directory, resolved as
	 * installDir, then version, then file name.
	 */
	public static final String REGISTRY_PROPERTIES_FILE = "registry.properties";
	public static final String CONTEXT_REGISTRY_PROPERTIES_FILE = "cregistry.properties";
	public static final String SHELL_LINK_PROPERTIES_FILE = "shlink.properties";
	/**
	 * Created on the event thread by doUpdate; exit() and the dispose step after the result switch
	 * both use it, so they must run only after doUpdate has created the window.
	 */
	private static UpdateWindow updateWindow;
	
	/**
	 * Compared against the server's version, and also used as the directory name of the running
	 * installation when old registry values are restored.
	 */
	public static final String CURRENT_VERSION = "4.0.9";
	/**
	 * Number of whole days between server checks, filled in by the constructor.
	 */
	public static int UPDATE_DAYS_INTERVAL;
	/**
	 * All failure codes are negative and SUCCESS is 1, so doUpdate treats any result below zero as
	 * a failed update.
	 */
	final static int ERROR_UNZIP_FAILED = -2;
	final static int ERROR_SEVERE_REG_UPDATE_FAIL = -3;
	final static int ERROR_REG_UPDATE = -4;
	final static int ERROR_READING_REG_PROPERTIES = -5;
	final static int ERROR_CREATING_SHORTCUT = -6;
	final static int ERROR_READING_REG = -7;
	final static int ERROR_DOWNLOAD_FAILED = -8;
	final static int SUCCESS = 1;

	public UpdateUtility() {
		// If the value is missing or not a number, Integer.parseInt throws NumberFormatException
		// (null included), and the interval falls back to 7 days.
		String interval = Registry.getValue("HKCU", "Software\\DigiSigner", "update_interval");
		try {
			UPDATE_DAYS_INTERVAL = Integer.parseInt(interval);
		} catch(NumberFormatException nfe) {
			UPDATE_DAYS_INTERVAL = 7; // in case of registry problems
		}
		// The interval is read per user (HKCU), while the server URL comes from the machine-wide
		// key (HKLM).
		SERVER_URL = Registry.getValue("HKLM", "Software\\DigiSigner", "update_server_url");
		SERVER_VERSION_FILE = SERVER_URL + "LATEST";
	}
	/**
	 * Reads the whole content of the stream and returns it
	 * without a trailing newline
	 * @param is The stream from which the version is read
	 * @return A string representing the version of the new 
	 * DigiSigner, or null if reading fails
	 */
	public static String readVersionFromStream(InputStream is) {
		// Each byte read becomes one char, so the version text is expected to be single-byte
		// characters such as digits and dots.
		StringBuilder sb = new StringBuilder();
		try {
			int val;
			while ((val=is.read()) != -1)
				sb.append((char)val);
			// Only one trailing "\n" is removed: "4.1.0\r\n" becomes "4.1.0\r". checkVersions
			// trims each part it parses, which strips such a leftover "\r".
			if (sb.length() > 0 && sb.lastIndexOf("\n")==sb.length()-1)
				return sb.toString().substring(0, sb.length()-1);
			return sb.toString();
		} catch (IOException e) {
			MyLog.exception(e);
			// A null result is turned into "0" by getLatestVersion.
			return null;
		}
	}
	/**
	 * gets the latest version from the update server
	 * @return The version string or "0" if an error occurs
	 */
	public static String getLatestVersion(String urlString) {
		try {
			// Any failure, including a malformed URL, an I/O error or a null read, ends in "0".
			// Because of that, checkVersions("4.0.9", "0") compares 4 with 0 and returns 1, so a
			// failed lookup never looks like a newer version.
			URL url = new URL(urlString);
			URLConnection connection = url.openConnection();
			connection.setReadTimeout(TIMEOUT);
			connection.setConnectTimeout(TIMEOUT);
			InputStream is = connection.getInputStream();
			String version = readVersionFromStream(is);
			is.close();
			if (version != null)
				return version;
		} catch (MalformedURLException e) {
			MyLog.exception(e);
		} catch (IOException e) {
			MyLog.exception(e);
		} catch (ClassCastException e) {
			MyLog.exception(e);
		}
		return "0";
	}

	public static int getUpdateArchiveFileSize() {
		try {
			// Asks the server for the latest version again, then reads the Content-Length of that
			// version's zip. Both a missing header and any exception give -1. The result becomes
			// the progress bar's maximum in UpdateWindow.
			URL url = new URL(SERVER_URL + getLatestVersion(SERVER_VERSION_FILE) + ".zip");
			URLConnection conn = url.openConnection();
			int size = conn.getContentLength();
			// Closing the input stream releases the connection opened to read the header.
			conn.getInputStream().close();
			return size;
		} catch(Exception e) {
			return -1;
		}
	}
	/**
	 * Uses the URL to download the file from the server and writes them in
	 * the file on the system
	 * @param fileUrl The URL
	 * @param destPath The absolute address of the destination file on the system
	 * @return true if succesfull, false otherwise
	 */
	public static boolean downloadFile(String fileUrl, String destPath) {
		try{
			// The file is copied in 1 KB chunks. After each write, the chunk's byte count is added
			// to the progress bar, so the bar counts bytes against the Content-Length maximum.
			final int CHUNK_SIZE = 1024;
			byte[] buffer = new byte[CHUNK_SIZE];
			URL url = new URL(fileUrl);
			URLConnection connection = url.openConnection();
			connection.setReadTimeout(TIMEOUT);
			connection.setConnectTimeout(TIMEOUT);
			File outFile = new File(destPath);
			try (InputStream is = connection.getInputStream(); FileOutputStream fos = new FileOutputStream(outFile)) {
				int val;
				while ((val=is.read(buffer))!=-1) {
					fos.write(buffer, 0, val);
					// The anonymous Runnable can only capture effectively final locals, so each
					// chunk size is copied into a new final variable.
					final int tmpVal = val;
					try {
						// invokeAndWait blocks the download until the event thread has applied the
						// increment, so progress updates never pile up behind it.
						SwingUtilities.invokeAndWait(new Runnable(){
							@Override
							public void run() {
								UpdateWindow.incrementProgressBarValue(tmpVal);
							}
						});
					} catch (InterruptedException e) {
						MyLog.get().severe("Error updating GUI");
					} catch (InvocationTargetException e) {
						MyLog.get().severe("Error updating GUI");
					}
				}
			}
			// Reached only after try-with-resources has closed both streams without an I/O error.
			return true;
		} catch (MalformedURLException e) {
			MyLog.exception(e);
		} catch (IOException e) {
			MyLog.exception(e);
		}
		return false;
	}
	/**
	 * Checks if an update needs to be performed on
	 * the average every UPDATE_INTERVAL days
	 * @return true if the update server must be checked, false otherwise
	 */
	public static boolean mustCheckServerForUpdate() {
		try {
			// The value holds epoch milliseconds written by setLastUpdateCheck. "0" means no check
			// has been recorded yet: the current time is then stored and false returned, so the
			// first server check comes one full interval later.
			String lastUpdateRegValue = Registry.getValue("HKCU", "Software\\DigiSigner", "last_update_check");
			MyLog.get().fine("Last Update Check REGISTER Value: " + lastUpdateRegValue);
			if (!(lastUpdateRegValue.equals("0"))) {
				long current = Calendar.getInstance().getTimeInMillis();
				long lastUpdate = Long.parseLong(lastUpdateRegValue);
				// Integer division cuts the gap down to whole days. With an interval of 7, a gap
				// of 6.9 days gives 165 hours, then 6 days, and 6 < 7 means no check. A gap of
				// exactly 7 days triggers a check.
				if ((current - lastUpdate)/ 1000 / 3600 / 24 < UPDATE_DAYS_INTERVAL)
					return false;
				else return true;
			} else {
				setLastUpdateCheck();
				return false;
			}
		} catch (NumberFormatException e) {
			// An unparsable timestamp suppresses the check instead of forcing one.
			MyLog.get().severe(e.getMessage());
			ErrorLoggingUtility.addAction(e.getMessage());
			return false;
		}
	}

	public static void setLastUpdateCheck() {
		// Stores the current time as a decimal string of epoch milliseconds, the format
		// mustCheckServerForUpdate parses.
		Registry.setValue("HKCU", "Software\\DigiSigner",
																	"last_update_check", 
															Calendar.getInstance().getTimeInMillis()+"");
	}

	/**
	 * Compares two string type versions, number by number between the dots,
	 * and see if the first version is higher than the second
	 * @param version1 The first version
	 * @param version2 The second version
	 * @return -1 if version1 < version 2, 0 if they are equal and 1 if
	 * version1 > version2
	 */
	public static int checkVersions(String version1, String version2) {
		// Parts are compared as numbers. "4.0.9" against "4.0.10" matches "4" and "0", then
		// compares 9 with 10 and returns -1, where plain string order would put "9" after "10".
		if (version1.equals(version2))
			return 0;
		String[] v1Parts = version1.split("\\.");
		String[] v2Parts = version2.split("\\.");
		int i=0;
		int n=v1Parts.length;
		int m=v2Parts.length;
		try {
			// The loop has no bounds check. It stops at the first differing part, or throws
			// ArrayIndexOutOfBoundsException when either array runs out. For "4.0" against
			// "4.0.1", index 2 is out of range for the first array, i equals n = 2, and the result
			// is -1.
			for (;v1Parts[i].equals(v2Parts[i]); i++)
				;
			// A part that is not a number throws NumberFormatException to the caller; mustUpdate
			// catches it.
			if (Integer.parseInt(v1Parts[i].trim()) < Integer.parseInt(v2Parts[i].trim()))
				return -1;
			return 1;
		} catch(ArrayIndexOutOfBoundsException e) {
			// one version is a prefix of the other one,
			// the shorter one is considered the lower version
			if (i==n)
				return -1;
			else return 1;
		}
	}
	/*
	 * Here is our update logic
	*/
	public static boolean mustUpdate(String serverVersionFileURL, boolean forceCheck) {
		try {
			// forceCheck skips the interval test and also leaves the stored last-check time
			// unchanged, so a forced check does not postpone the next scheduled one.
			if (mustCheckServerForUpdate() || forceCheck) {
				// Fetches the server version here; a failed fetch yields "0", which compares lower
				// than CURRENT_VERSION, so no update is reported.
				if (checkVersions(CURRENT_VERSION,getLatestVersion(serverVersionFileURL)) < 0) {
					if (!forceCheck)	
						setLastUpdateCheck();
					return true;
				} else {
					if (!forceCheck)
						setLastUpdateCheck();
					return false;
				}
			}
			return false;
		} catch(NumberFormatException e) {
			// Text that checkVersions cannot parse ends up here, and is logged as a server
			// timeout.
			ErrorLoggingUtility.addAction("Update server Timed Out");
			MyLog.get().severe("Update server Timed Out");
			return false;
		}
	}
	
	/**
	 * Recursively deletes a directory along with its contents
	 * @param dir The directory to delete
	 * @return true on success, false on failure
	 */
	public static boolean deleteDir(File dir) {
		// A directory that does not exist counts as already deleted.
		if (!dir.exists())
			return true;
		File[]files = dir.listFiles();
		// Subdirectories are emptied by recursion, then removed by the delete below. Inner results
		// are not checked; only the final dir.delete() decides the return value.
		for (File f:files) {
			if (f.isDirectory()) {
				deleteDir(f);
			}
			f.delete();
		}
		return dir.delete();
	}
	
	public static void killOtherInstances() {
		try {
			// The runtime bean's name usually has the form "pid@host", so the part before "@" is
			// taken as this process's id.
			long processId = Long.valueOf(java.lang.management.ManagementFactory.getRuntimeMXBean().getName().split("@")[0]);
			// Forcibly ends javaw.exe or DigiSigner* processes whose PID differs from this one and
			// whose window title equals DigiSigner. A non-zero exit code or an exception is only
			// logged.
			Process p = Runtime.getRuntime().exec("taskkill /f /fi \"PID ne " +
							processId + " \" "
							+ "/fi \"WINDOWTITLE eq DigiSigner \" "
							+ "/im javaw.exe /im DigiSigner*");
			if (p.waitFor()!=0)
				MyLog.get().severe("Could not kill other instances of the program. KILLALL exited with != 0");
		} catch (Exception e) {
			MyLog.get().severe("Could not kill other instances of the program. EXEC threw exception: "+ e.getMessage());
		}
	}
	
	public static boolean isOnlyOneAppRunning() {
		try {
			// Counts the lines tasklist prints for DigiSigner* image names, header lines included.
			String command = "tasklist /fi \"imagename eq DigiSigner*\" ";
			MyLog.get().fine("Executing command: " + command);
			Process p = Runtime.getRuntime().exec(command);
			if (p.waitFor()!=0)
				MyLog.get().severe("EXEC ended with error");
			BufferedReader in = new BufferedReader(new InputStreamReader(p.getInputStream()));
			int lines = 0;
			try {
				while (in.readLine() != null)
					lines++;
			} catch (IOException e) {
				// A read error is treated as a single running instance, so it does not block the
				// update.
				return true;
			}
			// The count is one more than the lines read, so with the threshold of 5, up to four
			// output lines still count as one instance, and five or more count as several.
			lines++;
			MyLog.get().fine("TASKLIST has outputed " + lines + " lines");
			if (lines>5)
				return false;
		} catch (Exception e) {
			MyLog.get().severe("EXEC threw exception: "+e.getMessage());
			// Any failure to run tasklist also reports a single instance.
			return true;
		}
		return true;
	}
	/**
	 * Copies a fixed list of values from HKLM Software\Classes\DigiSigner to HKLM
	 * Software\DigiSigner and returns the first non-zero code from Registry.setValue. A null read
	 * is only logged and still passed to setValue. The old key is deleted last, so a failure
	 * partway leaves it in place, and doUpdate, which detects the migration from that key, tries
	 * again on the next start.
	 */
	public static int copyRegistryValuesFromOldLocation() {
		//get all the information from the old location, and create the keys in the 
		// new one
		String tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "current_version");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		int rv = Registry.setValue("HKLM", "Software\\DigiSigner", "current_version", tmp);
		if (rv != 0)
			return rv;
		
		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "proxy_port");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "proxy_port", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "proxy_host");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "proxy_host", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "update_interval");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "update_interval", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "last_update_check");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "last_update_check", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "install_path");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "install_path", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "start_menu");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "start_menu", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "install_path");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "install_path", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "cert_download_url");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "cert_download_url", tmp);
		if (rv != 0)
			return rv;

		tmp = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "update_server_url");
		if (tmp == null) {
			MyLog.get().severe("Error getting registry value for current_version");
		}
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "update_server_url", tmp);
		if (rv != 0)
			return rv;
		
		//set context_name
		rv = Registry.setValue("HKLM", "Software\\DigiSigner", "context_name", "HKCU");
		if (rv != 0)
			return rv;
		//delete the old one from HKLM
		rv = Registry.deleteKey("HKLM", "Software\\Classes\\DigiSigner");
		if (rv != 0)
			return rv;
		else return 0;
	}
	public static int doUpdate(boolean forceUpdate) {
		MyLog.get().severe("DoUpdate");
		// This value is read from the old key, which still exists only before migration.
		String lastVersion = Registry.getValue("HKLM", "Software\\Classes\\DigiSigner", "current_version");
		if (lastVersion == null) {
			MyLog.get().severe("Could not read Last Version from Registry.");
		}
		// Migration runs only for versions up to 4.0.3 that are also older than CURRENT_VERSION:
		// "4.0.3" gives 0 and -1 and migrates, while "4.0.5" gives 1 and skips it.
		if (lastVersion != null && UpdateUtility.checkVersions(lastVersion, "4.0.3") <= 0 && 
				UpdateUtility.checkVersions(lastVersion, UpdateUtility.CURRENT_VERSION) < 0) {
			// this is the migration from old to new registers
			// we need to check for administrator rights and execute
			// a post-update action for the migration
			if (!UACServices.isAdmin()) {
				JOptionPane.showMessageDialog(null, ErrorCode.UpdateNeedsAdminRights.getMessage());
				// Without admin rights the process ends here rather than continuing with
				// unmigrated registry values.
				System.exit(0);
			}
			if (copyRegistryValuesFromOldLocation() != 0) {
				MyLog.get().severe("Could not copy the Digisigner Registry values");
				JOptionPane.showMessageDialog(null, ErrorCode.CannotSetRegistryValues.toString());
				return -1;
			}
			MyLog.get().severe("Copied new Digisigner Registry values");
			// After migrating, a new process is started with the post-update argument and this one
			// exits, so the server check never runs on this path.
			UACServices.startNewDigisignerProcess(UpdateUtility.CURRENT_VERSION, ".", PostUpdate.ARG_POST_UPDATE);
			System.exit(0);
		}
		// The interval decides whether the server is asked, unless forceUpdate is set.
		if (UpdateUtility.mustUpdate(SERVER_VERSION_FILE, forceUpdate)) { 

			/*
			 * If we are not administrators, the program cannot continue
			 * Post-update actions also need administrator rights so again
			 * no program progress
			 */
			if (!UACServices.isAdmin()) {
				JOptionPane.showMessageDialog(null, "Exista o versiune mai noua a aplicatiei!\nRulati aplicatia cu drepturi de Administrator si faceti update.");
				// Records the check time so the admin-rights prompt is not repeated until the next
				// interval.
				UpdateUtility.setLastUpdateCheck();
				return -1;
			}
			if (!UpdateUtility.isOnlyOneAppRunning()) {
				JOptionPane.showMessageDialog(null,"Inchideti alte instante deschise ale programului pentru a se face update.");
				return -1;
			}
			try {
				// The window is built on the event thread and waited for; its constructor also
				// queries the server for the archive size.
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						updateWindow = new UpdateWindow();
					}
				});
			} catch (InterruptedException e) {
					MyLog.get().severe("Error updating GUI");
			} catch (InvocationTargetException e) {
				MyLog.get().severe("Error updating GUI");
			}
			String version = UpdateUtility.getLatestVersion(SERVER_VERSION_FILE);
			// A failed lookup only shows a dialog; updateApplication still runs and fetches the
			// version on its own.
			if (version.equals("0")) {
				MyLog.get().severe("Error reading version from server");
				JOptionPane.showMessageDialog(null,"Eroare conectare server Update.");
			}
			int res = updateApplication();
			// Only SUCCESS and ERROR_SEVERE_REG_UPDATE_FAIL end the process through exit(); every
			// other code shows a dialog and falls through to closing the window.
			switch (res) {
			case ERROR_REG_UPDATE:
				JOptionPane.showMessageDialog(null, 
						"CRITICAL: Eroare scriere registrii Windows.\nS-a revenit la versiunea initiala !", 
						"Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			case ERROR_SEVERE_REG_UPDATE_FAIL:
				JOptionPane.showMessageDialog(null,
						"CRITICAL: Eroare scriere registrii Windows.\nRefacerea programului a esuat.\nVa rugam contactati administratorul !", 
						"CRITICAL ERROR !", JOptionPane.ERROR_MESSAGE);
				exit();
				break;
			case ERROR_UNZIP_FAILED:
				JOptionPane.showMessageDialog(null, "Dezarhivarea a esuat", "Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			case ERROR_READING_REG_PROPERTIES:
				JOptionPane.showMessageDialog(null, "Eroare citire fisier registry.properties", 
												"Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			case ERROR_CREATING_SHORTCUT:
				JOptionPane.showMessageDialog(null, "Eroare creare scurtaturi", 
						"Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			case ERROR_READING_REG:
				JOptionPane.showMessageDialog(null, "Registrii nu au putut fii cititi", 
						"Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			case SUCCESS:
				// Starts the new version with the post-update argument before this process exits.
				UACServices.startNewDigisignerProcess(version, ".", PostUpdate.ARG_POST_UPDATE);
				exit();
				break;
			case ERROR_DOWNLOAD_FAILED:
				JOptionPane.showMessageDialog(null, "Downloadul a esuat", 
						"Eroare la Update-ul Aplicatiei!", JOptionPane.ERROR_MESSAGE);
				break;
			}
			try {
				// Closes the progress window on the event thread for every result that did not
				// already exit.
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						updateWindow.dispose();
					}
				});
			} catch (InterruptedException e) {
				MyLog.get().severe("Error updating GUI");
			} catch (InvocationTargetException e) {
				MyLog.get().severe("Error updating GUI");
			}
			if (res<0)
				return -1;
		}
		return 0;
	}
	/**
	 * Disposes the progress window and terminates the JVM, so it returns only if disposal throws
	 * something other than the two exceptions caught here.
	 */
	public static void exit() {
		try {
			SwingUtilities.invokeAndWait(new Runnable(){
				public void run(){
					updateWindow.dispose();
				}
			});
		} catch (InterruptedException e) {
			MyLog.get().severe("Error updating GUI");
		} catch (InvocationTargetException e) {
			MyLog.get().severe("Error updating GUI");
		}
		System.exit(0);
	}
	/**
	 * Deletes the old version's directory, then the zip named after CURRENT_VERSION. It returns 1
	 * when both succeed, -1 when the install path is missing or the zip cannot be deleted, and -2
	 * when the directory cannot be deleted. The zip is tried only after the directory is gone.
	 */
	public static int cleanOldApplication(String oldVersion) {
		MyLog.get().fine("Cleaning Old Version");
		String installDir = Registry.getValue("HKLM", "Software\\DigiSigner", "install_path");
		if (installDir == null) {
			MyLog.get().severe("Could not read Installation Directory from Registry");
			return -1;
		}
		File lastVersionDir = new File(installDir+File.separatorChar+oldVersion);
		if (UpdateUtility.deleteDir(lastVersionDir)) {
			MyLog.get().fine("Succesfully deleted Last Version Directory: "+lastVersionDir);
			String zipFile = installDir + File.separatorChar + CURRENT_VERSION + ".zip";
			if (new File(zipFile).delete()) {
				MyLog.get().fine("Succesfully deleted downloaded zip file: "+zipFile);
				return 1;
			}
			else {
				MyLog.get().fine("Error deleting downloaded zip file: "+zipFile);
				return -1;
			}
		}
		MyLog.get().severe("Error cleaning up Old version: "+oldVersion);
		return -2;
	}
	/**
	 * Removes the new version's directory and its downloaded zip. The codes match
	 * cleanOldApplication, except that a missing install path returns ERROR_READING_REG; callers
	 * only test for a value below zero.
	 */
	public static int cleanNewOnError(String newVersion) {
		MyLog.get().fine("Cleaning New Version");
		String installDir = Registry.getValue("HKLM", "Software\\DigiSigner", "install_path");
		if (installDir == null) {
			MyLog.get().severe("Could not read Installation Directory from Registry");
			return ERROR_READING_REG;
		}
		File newVersionDir = new File(installDir+File.separatorChar+newVersion);
		if (UpdateUtility.deleteDir(newVersionDir)) {
			MyLog.get().fine("Succesfully deleted newly created Version Directory: "+newVersionDir);
			String zipFile = installDir + File.separatorChar + newVersion + ".zip";
			if (new File(zipFile).delete()) {
				MyLog.get().fine("Succesfully deleted downloaded zip file: "+zipFile);
				return 1;
			} else {
				MyLog.get().fine("Error deleting downloaded zip file: "+zipFile);
				return -1;
			}
		}
		MyLog.get().severe("Error cleaning up new version files for : "+newVersion);
		return -2;
	}
	/**
	 * Checks that the given name denotes an entry placed directly
	 * inside the given directory
	 * @param baseDir The directory
	 * @param name The name of the entry
	 * @return true if the entry lies directly inside baseDir, false otherwise
	 */
	private static boolean isDirectChild(String baseDir, String name) {
		try {
			File base = new File(baseDir).getCanonicalFile();
			File child = new File(base, name).getCanonicalFile();
			return base.equals(child.getParentFile());
		} catch (IOException e) {
			MyLog.exception(e);
			return false;
		}
	}
	/**
	 * Returns one of the class's result codes. It downloads, unzips, applies the new
	 * registry.properties and then shlink.properties, stopping at the first failing step. A
	 * registry failure triggers a restore from the current version's registry.properties.
	 */
	public static int updateApplication() {
		MyLog.get().fine("Starting Update Process");
		String newerVersion = getLatestVersion(SERVER_VERSION_FILE);
		/*
		 * Reading the installation directory from registry
		 */
		String installDir = Registry.getValue("HKLM", "Software\\DigiSigner", "install_path");
		if (installDir == null) {
			MyLog.get().severe("Could not read Installation Directory from Registry");
			return ERROR_READING_REG;
		}
		// The server's text is used as a file and directory name under installDir, so it must name
		// an entry directly inside that directory.
		if (newerVersion == null || !isDirectChild(installDir, newerVersion)) {
			MyLog.get().severe("Invalid version received from update server: " + newerVersion);
			return ERROR_DOWNLOAD_FAILED;
		}
		//Download newerVersion zip archive and put it in the installation dir 
		MyLog.get().severe("Start downloading new version archive");
		// The zip is saved as installDir followed by the version and ".zip", the same path that
		// unzip and cleanNewOnError use.
		if (UpdateUtility.downloadFile(SERVER_URL+newerVersion+".zip", installDir + File.separatorChar + newerVersion + ".zip")) { 
			//Extract newer application version
			MyLog.get().severe("Start unziping new version");
			try {
				SwingUtilities.invokeAndWait(new Runnable(){
					public void run(){
						// label is a static field of UpdateWindow, so it must have been created by
						// doUpdate before this runs.
						UpdateWindow.label.setText("Extragere Arhiva... Va rugam asteptati!");
					}
				});
			} catch (InterruptedException e) {
				MyLog.get().severe("Error updating GUI");
			} catch (InvocationTargetException e) {
				MyLog.get().severe("Error updating GUI");
			}
			if (ZipUtility.unzip(installDir + File.separatorChar + newerVersion + ".zip",installDir,updateWindow)) {
				//Update Windows Registry
				MyLog.get().severe("Start modifying registers for new version");
				if (RegistryUtility.updateWindowsRegistry(
						installDir+File.separatorChar+newerVersion+File.separatorChar+UpdateUtility.REGISTRY_PROPERTIES_FILE,
																															installDir)) {
					//Update Shortcuts
					String startMenuDir = Registry.getValue("HKLM", "Software\\DigiSigner", "start_menu");
					// At this point the registry already points to the new version. Returning here
					// does not undo that, and it does not remove the new files.
					if (startMenuDir == null) {
						MyLog.get().severe("Could not read Start Menu Directory from Registry");
						return ERROR_READING_REG;
					}
					try {
						SwingUtilities.invokeAndWait(new Runnable(){
							public void run(){
								UpdateWindow.label.setText("Creare scurtaturi ...");
							}
						});
					} catch (InterruptedException e) {
						MyLog.get().severe("Error updating GUI");
					} catch (InvocationTargetException e) {
						MyLog.get().severe("Error updating GUI");
					}
					String propertiesFilePath = installDir + File.separatorChar +
												newerVersion +  File.separatorChar + 
												UpdateUtility.SHELL_LINK_PROPERTIES_FILE;
					String installationDir = installDir + File.separatorChar  + newerVersion;
					// Shortcuts target the new version's directory. If they fail, the new files
					// and registry values stay and ERROR_CREATING_SHORTCUT is returned.
					if (ShellLinkUtility.updateShortcuts(propertiesFilePath,
															installationDir, 
															startMenuDir))
						return SUCCESS; // full success
					return ERROR_CREATING_SHORTCUT;
				} else {
					MyLog.get().severe("Registry update failed");
					MyLog.get().severe("Rewriting old registry values");
					try {
						SwingUtilities.invokeAndWait(new Runnable(){
							public void run(){
								UpdateWindow.label.setText("Recreare Windows Registry ...");
							}
						});
					} catch (InterruptedException e) {
						MyLog.get().severe("Error updating GUI");
					} catch (InvocationTargetException e) {
						MyLog.get().severe("Error updating GUI");
					}
					// If we reach this point then the update has failed to update windows
					// registry information so it's best (and possible) to rewrite
					// the old values of the registry
					if (RegistryUtility.updateWindowsRegistry(installDir + File.separatorChar + CURRENT_VERSION + 
							File.separatorChar + UpdateUtility.REGISTRY_PROPERTIES_FILE,installDir)) {
						
						// In case of failure to update the registry and to proceed with a successful
						// switch to the older version and keeping it the same, we try cleaning
						// the files of the new version (moving back to previous = no new files)
						if (cleanNewOnError(newerVersion)<0)
							MyLog.get().severe("Error Cleaning update files after registry error, failed.");
						
						MyLog.get().severe("ERROR : COULD NOT UPDATE to new version. Mentaining old version");
						return ERROR_REG_UPDATE;
					}
					else { // No possible recovery. Some applications may not work anymore
						// Neither the new nor the old registry values could be written, so the
						// registry is left partly updated and doUpdate exits after its dialog.
						MyLog.get().severe("CRITICAL ERROR : Could not rewrite old registry values. Program may malfunction");
						return ERROR_SEVERE_REG_UPDATE_FAIL;
					}
				}
			}
			else { //unzip failed
				MyLog.get().severe("Error unzipping Update Archive");
				// A failed unzip still removes whatever was extracted, plus the downloaded zip.
				if (cleanNewOnError(newerVersion)<0)
					MyLog.get().severe("Cleaning update files after unzip error, failed.");
				return ERROR_UNZIP_FAILED;
			}
		} else {
			MyLog.get().severe("Could not download Newer Version Zip file");
			return ERROR_DOWNLOAD_FAILED;
		}
	}
}
