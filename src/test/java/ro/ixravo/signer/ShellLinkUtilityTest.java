/*
 * Checks ShellLinkUtility.updateShortcuts with a properties file that describes one shortcut.
 * INSTALL_DIR and START_MENU_DIR must be replaced in the shortcut's name, target and icon but stay
 * literal in its parameters. The stale.desktop file already in the menu folder must be removed, so
 * only the new shortcut remains.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ShellLinkUtilityTest {
	@Test
	public void placeholdersAreReplacedInTargetIconAndNameButNotInParameters() throws Exception {
		File dir = Files.createTempDirectory("links").toFile(), menu = new File(dir, "DigiSigner"), props = new File(dir, "shlink.properties");
		assertTrue(menu.mkdir() && new File(menu, "stale.desktop").createNewFile());
		// The numeric suffix 0 groups the keys of one shortcut.
		Files.writeString(props.toPath(), "shName0=START_MENU_DIR/Renew.desktop\nshTarget0=INSTALL_DIR/DigiSigner\n"
				+ "shParam0=-renew INSTALL_DIR\nshImage0=INSTALL_DIR/icon.ico\nshImageIndex0=2\n");
		assertTrue(ShellLinkUtility.updateShortcuts(props.getPath(), "/opt/ds/4.1.0", menu.getPath()));
		assertArrayEquals(new String[] { "Renew.desktop" }, menu.list());
		String link = Files.readString(new File(menu, "Renew.desktop").toPath());
		// The target is quoted and followed by its parameters. The icon path and index are joined
		// by a comma, for example "/opt/ds/4.1.0/icon.ico,2".
		assertTrue(link, link.contains("/opt/ds/4.1.0/DigiSigner\" -renew INSTALL_DIR") && link.contains("/opt/ds/4.1.0/icon.ico,2"));
	}
}
