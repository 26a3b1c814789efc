/*
 * Windows helpers around privileges and launching the application's executable. isAdmin tests
 * elevation through a registry query. The two start methods read the install directory and
 * executable names from the application's HKLM key through the Registry JNI wrapper and launch a
 * new process. A temp-file probe tests write access, and a dialog reports its failure.
 */
package ro.ixravo.signer;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

import javax.swing.JOptionPane;

import ro.dalrofen.jnitools.Registry;

public class UACServices {

	/**
	 * The query on HKU\S-1-5-19 exits with 0 only when that hive is readable, which normally
	 * requires an elevated process. waitFor blocks until reg finishes, and any exception shows a
	 * dialog and counts as not admin.
	 */
	public static boolean isAdmin() {
		MyLog.get().finest("checking if App is started as Admin");
		try {
			MyLog.get()
					.finest("Attempting to read from reg: reg query \"HKU\\S-1-5-19\"");
			String command = "reg query \"HKU\\S-1-5-19\"";
			Process p = Runtime.getRuntime().exec(command);
			p.waitFor();
			int exitValue = p.exitValue();
			if (0 != exitValue) {
				return false;
			}
			return true;
		} catch (Exception e) {
			e.printStackTrace();
			JOptionPane.showMessageDialog(null, "not admin: exception");
			return false;
		}
	}

	/**
	 * Builds installDir + separator + CURRENT_VERSION + separator + elevated executable name, and
	 * passes it with args and then file as separate array elements, so paths containing spaces
	 * stay single arguments. It returns false if either registry value is missing or exec fails.
	 * True only means the process was started, not that it finished.
	 */
	public static boolean startNewDigisignerProcessAsAdmin(String file,String args) {
		MyLog.get().info("Starting process as Admin");
		MyLog.get().finest("Getting InstallDir from Registry.");
		String installDir = Registry.getValue("HKLM",
				"Software\\DigiSigner", "install_path");
		if (installDir == null) {
			MyLog.get().finest("InstallDir is null");
			return false;
		}

		MyLog.get().finest("InstallDir: " + installDir);

		MyLog.get().finest("Getting exeName from Registry.");
		String exe = Registry.getValue("HKLM",
				"Software\\DigiSigner", "elevated_exe_name");
		if (exe == null) {
			MyLog.get().finest("exeName is null");
			return false;
		}
		MyLog.get().finest("exeName: " + exe);
		String command = installDir + File.separator + UpdateUtility.CURRENT_VERSION + File.separator
				+ exe;
		MyLog.get().finest("command: " + command);
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(new String[] { command, args, file });
			MyLog.get().info("Process started as Admin. Exiting non Admin process.");
			return true;
		} catch (IOException e) {
			MyLog.exception(e);
			return false;
		}
	}

	/**
	 * Same as the elevated launch, but it uses the exe_name value and a caller-supplied version
	 * directory instead of CURRENT_VERSION.
	 */
	public static boolean startNewDigisignerProcess(String version, String file,String args) {
		MyLog.get().info("Starting process as Normal User");
		MyLog.get().finest("Getting InstallDir from Registry.");
		String installDir = Registry.getValue("HKLM",
				"Software\\DigiSigner", "install_path");
		if (installDir == null) {
			MyLog.get().finest("InstallDir is null");
			return false;
		}
		MyLog.get().finest("InstallDir: " + installDir);
		MyLog.get().finest("Getting exeName from Registry.");
		String exe = Registry.getValue("HKLM",
				"Software\\DigiSigner", "exe_name");
		if (exe == null) {
			MyLog.get().finest("exeName is null");
			return false;
		}
		String command = installDir + File.separator + version + File.separator
				+ exe;
		MyLog.get().finest("command: " + command);
		Runtime runtime = Runtime.getRuntime();
		try {
			runtime.exec(new String[] { command, args, file });
			MyLog.get().info("Process started . Exiting ...");
			return true;
		} catch (IOException e) {
			MyLog.exception(e);
			return false;
		}
	}
	/**
	 * Tests writability by creating and deleting a temp file, in the directory itself or in a
	 * plain file's parent, so a plain file's own permissions are not tested. Per
	 * File.createTempFile, a bare relative name whose parent is null makes the probe use the
	 * default temp directory. Any IOException returns false.
	 */
	public static boolean hasWritePermission(File f){
		MyLog.get().finest("Checking wirte permission for file: "+f.getAbsolutePath());
	    try {
	        if(f.isDirectory()){
	        	MyLog.get().finest("File is Directory");
	        	 File tmp = File.createTempFile("temptest", "write.tmp",f);
	 	        tmp.delete();
	        }else{
	        	MyLog.get().finest("File is normal file");
	        	MyLog.get().finest("checking by creating a temp file");
	        	File tmp = File.createTempFile("temptest", "write.tmp",f.getParentFile());
	        	tmp.delete();
	        }
	        
	        return true;
	    } catch (FileNotFoundException e) {
	    	MyLog.get().severe("No Write Permission for file/folder: "+f.getAbsolutePath());
	        return false;
	    } catch (IOException e) {
	    	MyLog.get().severe("Error checking Write Permission for file/folder: "+f.getAbsolutePath());
	    	MyLog.exception(e);
	    	return false;
		}
	}
	public static void showWriteFailDialog(){
		JOptionPane.showMessageDialog(null,"Nu aveti drepturi de scriere in folderul respectiv!\nSelectati alta cale de salvare sau rulati aplicatia ca Administrator");
	}
}
