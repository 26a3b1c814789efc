package ro.dalrofen.jnitools;

public class Registry {
    static {
        System.loadLibrary("jnitools");
    }
    
    //String createKey(string base, string path)
    public static native String createKey(String base, String path);
    
    public static native int deleteKey(String base, String path);
    
    public static native int setValue(String base, String path, String key, String value);
    
    //String getValue(string base, string path, string key)
    public static native String getValue(String base, String path, String key);
    
    //Object[] getCertificates(String path)
    public static native Object[] getCertificates(String path);
}
