package ro.ixravo.digisigner.jnitools;

public class JNITools {	
	static {
		System.loadLibrary("jnitools");
	}
		
	private native int rCreateKey(String key);
	
	private native int rDeleteKey(String key);
	
	private native int rSetValue(String key, String val);
	
	public int registrySetValue(String hKey, String key, String val){
		JNITools reg = new JNITools();
		return reg.rSetValue(key, val);
	}
	
	public int registryCreateKey(String hKey, String key){
		JNITools reg = new JNITools();
		return reg.rCreateKey(key);
	}
	
	public int registryDeleteKey(String hKey, String key){
		JNITools reg = new JNITools();
		return reg.rDeleteKey(key);
	}
	
}
