/*
 * Runs each test in a private profile copy through PrivateProfile, so it may write to HKLM. It
 * opens the hidden settings window with Ctrl+Alt+Shift+Scroll Lock on a main window and checks
 * that the main window is disabled while it is open. It then saves a padded update URL and a blank
 * certificate URL. HKLM must end up with the trimmed update URL, and the certificate URL must be
 * unchanged.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;

import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;

import ro.dalrofen.jnitools.Registry;

@RunWith(PrivateProfile.class)
public class HiddenSettingsWindowTest {
	DigiSignerUI ui;
	HiddenSettingsWindow w;

	static String hklm(String name) {
		return Registry.getValue("HKLM", "Software\\DigiSigner", name);
	}

	@Test
	public void ctrlAltShiftScrollLockOpensItAndNonBlankUrlsGoToHklm() throws Exception {
		// This is read before saving so the final assertion can prove that the blank field left
		// the value as it was.
		String cert = hklm("cert_download_url");
		SwingUtilities.invokeAndWait(() -> {
			ui = new DigiSignerUI("file.txt");
			ui.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_SCROLL_LOCK,
					InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK)).actionPerformed(null);
			// The key action returns nothing, so the window is found by scanning every showing
			// window.
			for (Window x : Window.getWindows())
				if (x instanceof HiddenSettingsWindow && x.isShowing())
					w = (HiddenSettingsWindow) x;
		});
		assertFalse(ui.isEnabled());
		assertEquals(hklm("update_server_url"), w.updateURLText.getText());
		SwingUtilities.invokeAndWait(() -> {
			w.updateURLText.setText(" http://localhost:18080/update/v2/ ");
			w.certDownloadURLText.setText(" ");
			w.save.doClick();
		});
		// This empty task runs after anything save queued on the event thread, such as closing the
		// window and re-enabling the main one, so the assertions below see that work done.
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(ui.isEnabled());
		assertEquals("http://localhost:18080/update/v2/", hklm("update_server_url"));
		assertEquals(cert, hklm("cert_download_url"));
	}
}
