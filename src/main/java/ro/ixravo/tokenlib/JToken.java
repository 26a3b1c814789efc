/*
 * Java binding to a native library named JToken, which is loaded once when the class initializes.
 * If loading fails, the stack trace is shown in a dialog and the JVM exits. Every operation is a
 * native method whose behaviour lives in that library; most take a slot id and a PIN, and
 * key-related ones also take a key id.
 */
package ro.ixravo.tokenlib;

import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;

import ro.ixravo.signer.MyLog;

public class JToken {

    static {
        try {
            // The name is mapped to the platform file, for example JToken.dll on Windows or
            // libJToken.so on Linux, and searched for on java.library.path.
            System.loadLibrary("JToken");
        } catch (Exception | UnsatisfiedLinkError e) {
            MyLog.exception(e);
            // here is code for print exception 
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);

            e.printStackTrace(pw);
            JOptionPane.showMessageDialog(null, "Eroare Incarcare dll: " + sw.toString());
            // Exits with status 0 even though loading failed.
            System.exit(0);
        }
    }
    /**
     * Key sizes in bits; nothing in this class uses them itself.
     */
    public static final int KEY_SIZE_2048 = 2048;
    public static final int KEY_SIZE_1024 = 1024;

    public native String[] tokenInfo(int pSlotId);
    
    public native int refreshSlots();

    public native int getSlotCount();

    public native int loadLibrary(String libName);

    public native int initToken( 
    		int pSlotId, 
    		int pPinMinLength, 
    		int pPinMaxLength, 
    		String pSoPin, 
    		String pTokenLabel);

    public native byte[] genRSAKeyPair(
            int pSlotId,
            String conversionNumber,
            int modulusBits,
            String pPin,
            String pKeyId,
            String pKeyLabel);

    /**
     * Each array is passed with a separate length, which the native side receives alongside it.
     */
    public native int putCertificate(
            byte[] certificate,
            int certificateLength,
            byte[] certificateId,
            int certificateIdLength,
            int pSlotId,
            String pPin,
            byte[] pKeyId,
            int pKeyIdLength) ;

    public native int getError();

    public native byte[] getRSAPubKey(
            int pSlotId,
            int bits,
            String pPin,
            String pKeyId);

    public native byte[] signWithPrivateKey(
            int pSlotId,
            String pHash,
            String pPin,
            String pKeyId);
}
