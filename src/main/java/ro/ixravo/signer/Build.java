/*
 * Compile-time feature switches, all off; as constants they are inlined where read.
 */
package ro.ixravo.signer;

public interface Build {
	
	public static final boolean debug = false;
	public static final boolean development = false;
	public static final boolean enableTransfondCa = false;
	public static final boolean enableFolderSignature = false;
	public static final boolean pdf = false;
}
