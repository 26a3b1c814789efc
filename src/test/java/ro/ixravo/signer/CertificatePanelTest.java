/*
 * Checks CustomCheckboxDialog, the removal dialog for the encrypt panel's recipient list.
 * recipients builds a three-entry list from two address-book certificates plus the test CA
 * certificate added twice. remove opens the dialog while a background thread ticks one row and
 * clicks a button. The dialog is modal, so its constructor returns only after the button closes
 * it, and the thread is stopped afterwards.
 */
package ro.ixravo.signer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.SwingUtilities;

import org.junit.Test;

import ro.dalrofen.jnitools.Registry;
import standin.services.TestCa;

public class CertificatePanelTest {

	/** The encrypt panel's list after adding two "Other People" certificates and the CA's twice (kept once). */
	ArrayList<BasicInfoHolder> recipients() throws Exception {
		CertificatePanel panel = new CertificatePanel();
		CertificateFactory cf = CertificateFactory.getInstance("X.509");
		// Arrays.copyOf takes the first two address-book entries.
		for (Object der : Arrays.copyOf(Registry.getCertificates("ADDRESSBOOK"), 2))
			panel.addCertificate(new BasicInfoHolder((X509Certificate) cf.generateCertificate(new ByteArrayInputStream((byte[]) der))));
		panel.addCertificate(new BasicInfoHolder(TestCa.caCert()));
		panel.addCertificate(new BasicInfoHolder(TestCa.caCert()));
		// Three, not four: the second add of the same certificate is kept only once.
		assertEquals(3, panel.getCertificatesCount());
		return panel.getCertificatesList();
	}

	/** Opens the removal dialog as showRecipientRemoveWindow does, ticks row `row` and clicks `button`. */
	ArrayList<BasicInfoHolder> remove(ArrayList<BasicInfoHolder> list, int row, String button) {
		Thread t = new Thread(() -> {
			try {
				while (true) {
					Thread.sleep(200);
					SwingUtilities.invokeAndWait(() -> {
						// Each row of the dialog's panel takes three components with the check box
						// first, so row r's box is component r*3. The thread keeps clicking every
						// 200 ms for as long as a dialog is showing.
						for (Window w : Window.getWindows())
							if (w instanceof CustomCheckboxDialog && w.isShowing()) {
								((JCheckBox) DialogAnswerer.find(w, CertificatePanel.class).getComponent(row * 3)).doClick();
								click(w, button);
							}
					});
				}
			} catch (Exception e) {
			}
		});
		// Daemon so that a thread still polling cannot keep the JVM alive.
		t.setDaemon(true);
		t.start();
		ArrayList<BasicInfoHolder> remaining = new CustomCheckboxDialog(null, "Stergere recipient", list).getRemainingCertificates();
		// The interrupt ends the sleep with an exception; the catch swallows it, which ends the
		// loop.
		t.interrupt();
		return remaining;
	}

	static void click(Container c, String text) {
		for (Component k : c.getComponents())
			if (k instanceof JButton && text.equals(((JButton) k).getText()))
				((JButton) k).doClick();
			else if (k instanceof Container)
				click((Container) k, text);
	}

	@Test
	public void eliminaRemovesTheCheckedRecipientFromTheList() throws Exception {
		ArrayList<BasicInfoHolder> list = recipients();
		BasicInfoHolder second = list.get(1);
		ArrayList<BasicInfoHolder> remaining = remove(list, 1, "Elimina");
		// The dialog edits the passed list in place and returns that same list.
		assertSame(list, remaining);
		assertEquals(2, remaining.size());
		assertFalse(remaining.contains(second));
	}

	@Test
	public void inapoiKeepsEveryRecipient() throws Exception {
		// Inapoi leaves the list whole even though a row was ticked.
		assertEquals(3, remove(recipients(), 0, "Inapoi").size());
	}
}
