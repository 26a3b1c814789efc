/*
 * Checks that unzip writes regular entries and creates the lib folder, which has no entry of its
 * own. It must skip both entries whose paths climb out of the target and still return true.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.TreeSet;

import org.junit.Test;

public class ZipUtilityTest {
	@Test
	public void entriesThatLeaveTheTargetAreSkippedAndFoldersWithoutEntriesMade() throws Exception {
		File dir = Files.createTempDirectory("zip").toFile(), target = new File(dir, "install"), zip = new File(dir, "u.zip");
		UpdateUtilityTest.zip(zip, "4.1.0/", "", "4.1.0/a.txt", "a", "../out.txt", "x", "4.1.0/../../out2.txt", "x", "4.1.0/lib/b.txt", "b");
		assertTrue(ZipUtility.unzip(zip.getPath(), target.getPath(), null));
		assertEquals("a", Files.readString(new File(target, "4.1.0/a.txt").toPath()));
		assertEquals("b", Files.readString(new File(target, "4.1.0/lib/b.txt").toPath()));
		// Nothing else appeared in dir, so neither escaping entry was written.
		assertEquals("[install, u.zip]", new TreeSet<String>(Arrays.asList(dir.list())).toString());
	}
}
