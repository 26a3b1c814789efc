/*
 * Tests the update and registry helpers against values in the registry. One end-to-end run serves
 * a newer version over a local HTTP server and checks that the program installs and launches it.
 * The other tests call the version comparison, the check interval, the version reader and the
 * registry-properties writer directly.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;

import com.sun.net.httpserver.HttpServer;

import ro.dalrofen.jnitools.Registry;
import standin.services.Update;

@RunWith(PrivateProfile.class)
public class UpdateUtilityTest {
	static final String KEY = "Software\\DigiSigner";

	/** Writes the named files (name, content, ...) into a zip. */
	static void zip(File zip, String... files) throws Exception {
		try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(zip))) {
			// Arguments come in name-content pairs, so an odd count fails on files[i + 1]. A name
			// ending in "/" with empty content becomes a folder entry.
			for (int i = 0; i < files.length; i += 2) {
				z.putNextEntry(new ZipEntry(files[i]));
				z.write(files[i + 1].getBytes());
			}
		}
	}

	static String hklm(String name) {
		return Registry.getValue("HKLM", KEY, name);
	}

	static void lastCheckDaysAgo(double days) {
		// Stores the check time as decimal epoch milliseconds, days * 86,400,000 before now; 2.5
		// days means 216,000,000 ms back.
		Registry.setValue("HKCU", KEY, "last_update_check", "" + (System.currentTimeMillis() - (long) (days * 86400000)));
	}

	@Test
	public void startFindsANewerVersionAndInstallsIt() throws Exception {
		Path server = Files.createTempDirectory("update");
		Files.writeString(server.resolve("LATEST"), "4.1.0\n");
		// The script writes its own arguments to a file named started beside itself, so the test
		// can see that the new version ran and how.
		zip(server.resolve("4.1.0.zip").toFile(), "4.1.0/", "",
				"4.1.0/DigiSigner", "#!/bin/sh\necho \"$@\" > \"$(dirname \"$0\")/started\"\n",
				"4.1.0/registry.properties", "hive0=HKCR\nkey0=*\\shell\\DigiSigner\\command\nvalueName0=\nvalue0=INSTALL_DIR/4.1.0/DigiSigner \"%1\"\n",
				"4.1.0/shlink.properties", "shName0=START_MENU_DIR/Renew.desktop\nshTarget0=INSTALL_DIR/DigiSigner\nshParam0=-renew\nshImage0=INSTALL_DIR/DigiSigner\nshImageIndex0=0\n");
		// Port 0 lets the system pick a free port, which getAddress() reads back for the update
		// URL.
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", 0), 0);
		http.createContext("/update/", new Update(server.toFile()));
		http.start();
		Registry.setValue("HKLM", KEY, "update_server_url", "http://localhost:" + http.getAddress().getPort() + "/update/");
		Registry.setValue("HKCU", KEY, "update_interval", "7");
		// Eight days since the last check, against an interval of seven, makes the check due at
		// start.
		lastCheckDaysAgo(8);

		assertEquals(0, PrivateProfile.java(DigiSigner.class.getName(), "file.txt").start().waitFor());
		File version = new File(hklm("install_path"), "4.1.0");
		// The new version starts asynchronously, so this polls up to 50 times 100 ms, about five
		// seconds, for its marker file.
		for (int i = 0; i < 50 && !new File(version, "started").exists(); i++)
			Thread.sleep(100);
		assertEquals("-postUpdate .\n", Files.readString(version.toPath().resolve("started")));
		// The HKCR command entry is expected under HKCU Software\\Classes, with INSTALL_DIR
		// replaced by the install path.
		assertEquals(version + "/DigiSigner \"%1\"", Registry.getValue("HKCU", "Software\\Classes\\*\\shell\\DigiSigner\\command", ""));
		assertTrue(new File(hklm("start_menu"), "Renew.desktop").exists());
		http.stop(0);
	}

	@Test
	public void versionsCompareNumberByNumberAndAPrefixIsLower() {
		assertEquals(0, UpdateUtility.checkVersions("4.0.9", "4.0.9"));
		assertEquals(-1, UpdateUtility.checkVersions("4.0.9", "4.1.0"));
		// Parts compare as integers, so 10 is above 9, unlike a string comparison.
		assertEquals(-1, UpdateUtility.checkVersions("4.0.9", "4.0.10"));
		assertEquals(1, UpdateUtility.checkVersions("4.1.0", "4.0.9"));
		assertEquals(-1, UpdateUtility.checkVersions("4.0", "4.0.9"));
		assertEquals(1, UpdateUtility.checkVersions("4.0.9", "4.0"));
	}

	@Test
	public void serverIsAskedOnceTheIntervalHasPassed() {
		Registry.setValue("HKCU", KEY, "update_interval", "3");
		new UpdateUtility();
		lastCheckDaysAgo(2.5);
		assertFalse(UpdateUtility.mustCheckServerForUpdate());
		lastCheckDaysAgo(3.5);
		assertTrue(UpdateUtility.mustCheckServerForUpdate());
		// never checked: the check starts counting now
		Registry.setValue("HKCU", KEY, "last_update_check", "0");
		assertFalse(UpdateUtility.mustCheckServerForUpdate());
		// The check replaces the zero with the current time.
		assertNotEquals("0", Registry.getValue("HKCU", KEY, "last_update_check"));
	}

	@Test
	public void versionFromTheServerLosesItsTrailingNewline() {
		assertEquals("4.1.0", UpdateUtility.readVersionFromStream(new ByteArrayInputStream("4.1.0\n".getBytes())));
		assertEquals("4.1.0", UpdateUtility.readVersionFromStream(new ByteArrayInputStream("4.1.0".getBytes())));
		assertEquals("", UpdateUtility.readVersionFromStream(new ByteArrayInputStream(new byte[0])));
	}

	static File properties(String text) throws Exception {
		File f = File.createTempFile("registry", ".properties");
		Files.writeString(f.toPath(), text);
		return f;
	}

	@Test
	public void registryPropertiesKeepBackslashesAndPutHkcrUnderTheContextHive() throws Exception {
		// The file text holds single backslashes. java.util.Properties.load would drop them as
		// escape characters, so these assertions require a reader that keeps them.
		File f = properties("hive0=HKLM\nkey0=Software\\DigiSigner\\Test\nvalueName0=path\nvalue0=INSTALL_DIR\\bin\n"
				+ "hive1=HKCR\nkey1=.p7m\nvalueName1=\nvalue1=DigiSigner.p7m\n");
		assertTrue(RegistryUtility.updateWindowsRegistry(f.getPath(), "C:\\Program Files\\DigiSigner"));
		assertEquals("C:\\Program Files\\DigiSigner\\bin", Registry.getValue("HKLM", "Software\\DigiSigner\\Test", "path"));
		// An empty valueName addresses the key's default value. The HKCR key lands under
		// Software\\Classes of the hive named by the context_name value in HKLM.
		assertEquals("DigiSigner.p7m", Registry.getValue(hklm("context_name"), "Software\\Classes\\.p7m", ""));
	}

	@Test
	public void aGapInTheNumberingEndsTheList() throws Exception {
		File f = properties("hive0=HKCU\nkey0=Software\\Test\nvalueName0=a\nvalue0=1\n"
				+ "hive2=HKCU\nkey2=Software\\Test\nvalueName2=c\nvalue2=3\n");
		// Index 1 is missing, so reading stops after index 0 and index 2 is never written, yet the
		// call reports success.
		assertTrue(RegistryUtility.updateWindowsRegistry(f.getPath(), ""));
		assertEquals("1", Registry.getValue("HKCU", "Software\\Test", "a"));
		assertNull(Registry.getValue("HKCU", "Software\\Test", "c"));
	}

	@Test
	public void aFailedWriteStopsTheRegistryUpdate() throws Exception {
		File f = properties("hive0=HKCU\nkey0=Software\\Test\nvalueName0=a\nvalue0=1\n"
				+ "hive1=HKXX\nkey1=Software\\Test\nvalueName1=b\nvalue1=2\n"
				+ "hive2=HKCU\nkey2=Software\\Test\nvalueName2=c\nvalue2=3\n");
		// an unknown hive fails, as on Windows
		assertFalse(RegistryUtility.updateWindowsRegistry(f.getPath(), ""));
		// The entry before the failing one stays written; the one after it is never applied.
		assertEquals("1", Registry.getValue("HKCU", "Software\\Test", "a"));
		assertNull(Registry.getValue("HKCU", "Software\\Test", "c"));
	}
}
