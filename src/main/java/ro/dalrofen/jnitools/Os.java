/*
 * Exposes one native query from the jnitools library, which is loaded when the class initializes.
 */
package ro.dalrofen.jnitools;

public class Os {
    static {
        System.loadLibrary("jnitools");
    }
    
    public static native int getOSType();
}
