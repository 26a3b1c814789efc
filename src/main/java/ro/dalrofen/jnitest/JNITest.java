/*
 * Calls the native OS type query and prints the integer, or prints the error message when the
 * native call cannot be bound.
 */
package ro.dalrofen.jnitest;

import ro.dalrofen.jnitools.Os;

public class JNITest {	
	public static void main(String[] args) {
		try {
			int bits = Os.getOSType();			
			System.out.println("bits: |" + bits + "|");
		} catch (UnsatisfiedLinkError e) { 
            System.out.println("UPDATE: createKey ERROR: " + e.getMessage());
        } 
	}
}
