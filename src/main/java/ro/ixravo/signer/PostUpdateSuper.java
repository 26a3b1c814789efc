/*
 * Elevated second stage of an update: it waits for other instances to exit, removes the old
 * installation based on the version stored in the registry and records the new version. It then
 * tells the user the update is complete and exits, even when clean-up failed.
 */
package ro.ixravo.signer;

import javax.swing.JOptionPane;

import ro.dalrofen.jnitools.Registry;

public class PostUpdateSuper {

    
    
    
    /**
     * Returns 1 on success and -1 when the stored version cannot be read or the new one cannot be
     * written; a failed clean-up of the old application is only logged and recorded in
     * ErrorLoggingUtility, and the registry is still updated.
     */
    public static int cleanUp () {
        MyLog.get().finest("PostUpdateSuper. Cleaning Up Function");
        
        String lastVersion = Registry.getValue("HKLM", "Software\\DigiSigner", "current_version");
        // Without the old version nothing is removed and current_version is left as it was.
        if (lastVersion == null) {
            MyLog.get().severe("Could not read Last Version from Registry");
            return -1;
        }
        
        MyLog.get().finest("Cleaning Up Old Application < 4.0.4");
        if (UpdateUtility.cleanOldApplication(lastVersion) < 0) {
            MyLog.get().severe("Eroare curatare versiune anterioara!");
            ErrorLoggingUtility.addAction("Eroare curatare versiune anterioara!");
        }
        
            
        MyLog.get().finest("Update Registry");
        // Writing UpdateUtility.CURRENT_VERSION marks this version as installed; a negative result
        // from setValue counts as failure.
        if (Registry.setValue("HKLM", "Software\\DigiSigner", "current_version", UpdateUtility.CURRENT_VERSION) < 0) {
            JOptionPane.showMessageDialog(null, "Eroare curatare versiune anterioara!. Nu s-a putut scrie in Windows Registry.", 
                "Update Error",  JOptionPane.ERROR_MESSAGE);
            MyLog.get().severe("Error writing current version to registry "  );
            return -1;
        }
        
        return 1;
    }
    
    
    
    
    public static void doWork () {
        MyLog.get().info("Post Update Super");
         
        PostUpdate.waitForOldAppToFinish();

        // The result only affects logging; the success dialog below is shown either way.
        if (cleanUp() < 0) {
            MyLog.get().severe("Error cleaning old version");
        }
        
        
        MyLog.get().finest("Update Complete.");
         JOptionPane.showMessageDialog(null, ErrorCode.UpdateComplete.getMessage());
         System.exit(0);
        
    }
    
}
