/*
 * Collects a list of action records for the whole process and joins them into one string for error
 * reporting; PostUpdateSuper adds a message here when clean-up of an old version fails.
 */
package ro.ixravo.signer;

import java.util.ArrayList;

public class ErrorLoggingUtility {
    /**
     * Integer action identifiers; addAction accepts any object, so these are only one kind of
     * value that may be recorded.
     */
    public static final int SIGN = 1;
    public static final int ADD_RECIPIENT = 2;
    public static final int P7S = 3;
    public static final int P7M = 4;
    public static final int SIGN_SAVE = 5;
    public static final int ORIGINAL_FILE_SAVE = 6;
    public static final int CERT_VERIFY = 7;
    public static final int CERT_SAVE = 8;
    public static final int RM_RECIPIENT = 9;
    public static final int ENCRYPT = 10;
    public static final int DECRYPT = 11;
    public static final int ADD_TIMESTAMP = 12;  
    public static final int BUILD_SIGNER_INFO_TREE = 13;  
    
    
    /**
     * Raw, static and unsynchronized list shared by every caller; nothing here removes entries, so
     * it grows for the life of the process.
     */
    private static ArrayList actions = new ArrayList();
    
    public static void addAction (Object action) {
        actions.add(action);
    }
    
    /**
     * Gives null, not an empty string, when nothing was recorded; otherwise each entry's text
     * followed by a semicolon, so entries a and b give a;b; with a trailing separator.
     */
    public static String getActionDetails() {
        if (actions.size() == 0) {
            return null;
        }
        
        StringBuilder sb = new StringBuilder();
        
        for (Object o: actions) {
            sb.append(o).append(";");
        }
        
        return sb.toString();
    }
}
