/*
 * First stage run after an update: it waits for the previous instance to exit, then either starts
 * an elevated process with the -postUpdateSuper argument or reports that the update is complete.
 * Every path through doWork ends in System.exit, and waitForOldAppToFinish returns only once just
 * one instance is left.
 */
package ro.ixravo.signer;

import javax.swing.JOptionPane;

public class PostUpdate {
    /**
     * Public and mutable; doWork reads it to choose the elevated path, which is the default.
     */
    public static boolean adminRequired = true;
    public static String ARG_POST_UPDATE = "-postUpdate";
    public static String ARG_POST_UPDATE_SUPER = "-postUpdateSuper";
    public static final long SLEEP_TIME = 1000L;
    /**
     * With the other instance still running, the loop sleeps 1000 ms ten times, reaching 10000,
     * then on the eleventh check shows UpdateApplicationFailedToClose and exits, about ten seconds
     * in.
     */
    public static final long SLEEP_TIME_MAX_VALUE = 10000L;
    
    public static void waitForOldAppToFinish() {
        MyLog.get().finest("waitForOldAppToFinish");
        long time = 0;
        while (UpdateUtility.isOnlyOneAppRunning() == false) {
            if (time >= SLEEP_TIME_MAX_VALUE){
                 JOptionPane.showMessageDialog(null, ErrorCode.UpdateApplicationFailedToClose.getMessage());
                 System.exit(0);
             }

            try {
                MyLog.get().finest("Sleeping ");
                Thread.sleep(SLEEP_TIME);
                MyLog.get().finest("Slept " + time);
                time += SLEEP_TIME;
            } catch (InterruptedException ex) {
                MyLog.exception(ex);
                    JOptionPane.showMessageDialog(null, ErrorCode.UpdateApplicationFailedToClose.getMessage());
                    System.exit(0);
            }
         }
        
    }
    
    public static void doWork() {
        MyLog.get().info("Post Update");  
        
        waitForOldAppToFinish();
        MyLog.get().finest("Finished witing. Old app finished");
        
        MyLog.get().finest("Do non admin work");
        
        MyLog.get().finest("Non admin work done");
        
        if (adminRequired) {
            MyLog.get().finest("Starting admin process");
            // This process exits right after launching the elevated one, leaving the rest of the
            // update to it.
            UACServices.startNewDigisignerProcessAsAdmin(".", ARG_POST_UPDATE_SUPER);
            System.exit(0);
        } else {
            MyLog.get().finest("Admin work not required. End of update.");
            JOptionPane.showMessageDialog(null, ErrorCode.UpdateComplete.getMessage());
            System.exit(0);
        }
    }
    

}
