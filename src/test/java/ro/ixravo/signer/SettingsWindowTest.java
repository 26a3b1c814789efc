/*
 * Runs in a private profile copy, so saving settings can write HKCU freely. open builds a
 * SettingsWindow over a parent frame on the event thread and checks that the parent is disabled.
 * closedBy runs an action on the event thread, lets queued events finish, and checks that the
 * parent is enabled again. The single test saves values and reads them back from HKCU and from a
 * reopened window. It closes the window by the close event and by Escape, then presses update now
 * and waits for the answer dialog.
 */
package ro.ixravo.signer;

import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;

import org.junit.Test;
import org.junit.runner.RunWith;

import ro.dalrofen.jnitools.Registry;

@RunWith(PrivateProfile.class)
public class SettingsWindowTest {
	JFrame parent = new JFrame("DigiSigner");
	SettingsWindow w;

	void open() throws Exception {
		SwingUtilities.invokeAndWait(() -> w = new SettingsWindow(parent));
		assertFalse(parent.isEnabled());
	}

	void closedBy(Runnable r) throws Exception {
		SwingUtilities.invokeAndWait(r);
		SwingUtilities.invokeAndWait(() -> {
		});
		assertTrue(parent.isEnabled());
	}

	/**
	 * The values are joined by single spaces and the trailing space is trimmed, so the expected
	 * string lists them in the order of the arguments.
	 */
	static String hkcu(String... names) {
		String s = "";
		for (String n : names)
			s += Registry.getValue("HKCU", "Software\\DigiSigner", n) + " ";
		return s.trim();
	}

	@Test
	public void savedSettingsAreShownAgainAndUpdateNowAsksTheServer() throws Exception {
		open();
		// This empty task lets the events queued while the window was being shown finish before
		// screen positions are read.
		SwingUtilities.invokeAndWait(() -> {
		});
		// host and port on one row
		assertTrue(Math.abs(w.hostText.getLocationOnScreen().y - w.portText.getLocationOnScreen().y) < w.hostText.getHeight());
		closedBy(() -> {
			w.hostText.setText("proxy.local");
			w.portText.setText("3128");
			w.updateInterval.setSelectedIndex(1);
			w.watermarkCb.setSelected(true);
			w.tCb.setSelected(true);
			w.ouCb.setSelected(true);
			w.oCb.setSelected(true);
			w.watermarkPagePos.setSelectedIndex(4);
			w.watermarkDocPos.setSelectedIndex(1);
			w.save.doClick();
		});
		// Traced: interval index 1 is stored as "3" and shown again as "3 Zile". Each checked box
		// is stored as "1", and the two position combos store their indexes 4 and 1.
		assertEquals("proxy.local 3128 3 1 4 1 1 1 1",
				hkcu("proxy_host", "proxy_port", "update_interval", "pdf_watermark", "pdf_box_page", "pdf_box_doc", "pdf_t", "pdf_ou", "pdf_o"));
		open();
		assertEquals("proxy.local 3128 3 Zile true 4 1 true true true", w.hostText.getText() + " " + w.portText.getText() + " "
				+ w.updateInterval.getSelectedItem() + " " + w.watermarkCb.isSelected() + " " + w.watermarkPagePos.getSelectedIndex()
				+ " " + w.watermarkDocPos.getSelectedIndex() + " " + w.tCb.isSelected() + " " + w.ouCb.isSelected() + " " + w.oCb.isSelected());
		// Dispatching WINDOW_CLOSING directly tests the close path without the window system, just
		// as the Escape action tests the key binding.
		closedBy(() -> w.dispatchEvent(new WindowEvent(w, WindowEvent.WINDOW_CLOSING)));
		open();
		closedBy(() -> w.getRootPane().getActionForKeyStroke(KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0)).actionPerformed(null));

		// the update server's LATEST is this version
		DialogAnswerer.start();
		open();
		SwingUtilities.invokeAndWait(() -> w.updateNow.doClick());
		// The answer arrives some time after the click, so this polls for up to 10 seconds (100 ×
		// 100 ms).
		for (int i = 0; i < 100 && !DialogAnswerer.saw("Nici un update disponibil"); i++)
			Thread.sleep(100);
		assertTrue(DialogAnswerer.saw("Nici un update disponibil"));
	}
}
