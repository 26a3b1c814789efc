/*
 * Wraps three private native registry calls in public instance methods. Each wrapper ignores its
 * hKey argument and passes only key to the native call, plus val for set.
 */
package ro.ixravo.digisigner.jnitools;

public class JNITools {	
	static {
		System.loadLibrary("jnitools");
	}
		
	private native int rCreateKey(String key);
	
	private native int rDeleteKey(String key);
	
	private native int rSetValue(String key, String val);
	
	public int registrySetValue(String hKey, String key, String val){
		return rSetValue(key, val);
	}
	
	public int registryCreateKey(String hKey, String key){
		return rCreateKey(key);
	}
	
	public int registryDeleteKey(String hKey, String key){
		return rDeleteKey(key);
	}
	
}
