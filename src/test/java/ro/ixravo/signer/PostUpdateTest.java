/*
 * Runs in a private profile copy, so it can change the install folder and HKLM. It sets up an
 * install folder with an old 4.0.8 folder and a 4.0.9.zip, with 4.0.8 as the current version. The
 * elevated executable is replaced by a shell script that records its arguments. The test starts
 * the main class with the post-update argument in a child JVM and checks that the elevated program
 * was started. It then runs PostUpdateSuper.doWork in this JVM with exit blocked and checks that
 * the old version was removed and the current version moved to 4.0.9.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.Test;
import org.junit.runner.RunWith;

import ro.dalrofen.jnitools.Registry;

@RunWith(PrivateProfile.class)
public class PostUpdateTest {
	static final String KEY = "Software\\DigiSigner";

	@Test
	public void postUpdateRestartsElevatedWhichRemovesTheOldVersion() throws Exception {
		// this version's zip was unzipped next to 4.0.8, which is still the current_version
		File install = new File(Registry.getValue("HKLM", KEY, "install_path"));
		File old = new File(install, "4.0.8"), zip = new File(install, "4.0.9.zip");
		assertTrue(old.mkdir() && zip.createNewFile());
		Registry.setValue("HKLM", KEY, "current_version", "4.0.8");
		Path started = Files.createTempFile("started", "");
		Path elevated = install.toPath().resolve("4.0.9/" + Registry.getValue("HKLM", KEY, "elevated_exe_name"));
		Files.writeString(elevated, "#!/bin/sh\necho \"$@\" > " + started + "\n");

		assertEquals(0, PrivateProfile.java(DigiSigner.class.getName(), PostUpdate.ARG_POST_UPDATE, ".").start().waitFor());
		// The script runs in its own process and may still be starting when the child JVM exits,
		// so this polls for up to 5 seconds (50 × 100 ms).
		for (int i = 0; i < 50 && Files.size(started) == 0; i++)
			Thread.sleep(100);
		// The elevated program must receive the same "." argument that was passed to the
		// post-update start.
		assertEquals("-postUpdateSuper .\n", Files.readString(started));

		// the elevated process's part; its closing System.exit is turned into an exception
		DialogAnswerer.start();
		DialogAnswerer.blockExit();
		try {
			PostUpdateSuper.doWork();
			fail();
		} catch (SecurityException e) {
			assertEquals("exit 0", e.getMessage());
		} finally {
			// Clearing the security manager lets later code in this JVM exit normally again,
			// including the System.exit in PrivateProfile.main.
			System.setSecurityManager(null);
		}
		assertTrue(DialogAnswerer.saw("Operatia de Update s-a terminat cu success."));
		assertFalse(old.exists() || zip.exists());
		assertEquals("4.0.9", Registry.getValue("HKLM", KEY, "current_version"));
	}
}
