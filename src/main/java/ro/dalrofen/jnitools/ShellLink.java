package ro.dalrofen.jnitools;

public class ShellLink {
    static {
        System.loadLibrary("jnitools");
    }
    
    /*
     * lnkPath: full path to the link
     * targetPath: full path to the target
     * args: arguments passed to target when executed
     * workingDir: the working dir
     * showCmd: defines how the process window will be shown
     */
    public static native int createLink(String lnkPath, String targetPath, String args, String workingDir, int showCmd);    
}
