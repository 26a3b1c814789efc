/*
 * Answers the program's modal dialogs in the background and keeps their texts for tests. start
 * launches at most one daemon thread that checks the windows on the event thread every 300 ms. A
 * dialog is answered on the second round in which it is seen showing: answer records its title and
 * labels, then fills in the PIN and confirms it. saw searches the recorded texts, and blockExit
 * lets a test catch System.exit.
 */
package ro.ixravo.signer;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.SwingUtilities;

/** Test helper: answers the program's modal dialogs (PIN 1234, OK/Yes, save chooser) and records their texts. */
public class DialogAnswerer {
	/**
	 * Synchronized: it is filled on the event thread and read from test threads through saw.
	 */
	public static final List<String> seen = Collections.synchronizedList(new ArrayList<String>());
	/**
	 * Used only inside invokeAndWait, so only the event thread touches it.
	 */
	private static final Set<Window> waiting = new HashSet<Window>();
	private static Thread thread;

	public static synchronized void start() {
		// Later calls return here, so any test may call start.
		if (thread != null)
			return;
		thread = new Thread(() -> {
			while (true) {
				try {
					Thread.sleep(300);
					// Runs on the event thread because it reads Swing windows; the catch below
					// drops an exception from any round so polling continues.
					SwingUtilities.invokeAndWait(() -> {
						for (Window w : Window.getWindows())
							// a dialog is answered on the round after it shows, once it is fully up
							if (w instanceof JDialog && w.isShowing() && !waiting.add(w))
								answer((JDialog) w);
					});
				} catch (Exception e) {
				}
			}
		});
		thread.setDaemon(true);
		thread.start();
	}

	static void answer(JDialog d) {
		// Removed so that a dialog still showing afterwards is answered again two rounds later.
		waiting.remove(d);
		JFileChooser fc = find(d, JFileChooser.class);
		JOptionPane op = find(d, JOptionPane.class);
		JPasswordField pf = find(d, JPasswordField.class);
		seen.add(d.getTitle() + ": " + texts(d));
		if (pf != null)
			pf.setText("1234");
		// A file chooser is approved; failing that, an option pane gets OK; failing both, the
		// first button in depth-first order is clicked, so such a dialog must have one.
		if (fc != null)
			fc.approveSelection();
		else if (op != null)
			op.setValue(JOptionPane.OK_OPTION);
		else
			find(d, JButton.class).doClick();
	}

	static String texts(Container c) {
		String s = "";
		for (Component k : c.getComponents())
			s += (k instanceof JLabel && ((JLabel) k).getText() != null ? ((JLabel) k).getText() + " " : "")
					+ (k instanceof Container ? texts((Container) k) : "");
		return s;
	}

	static <T> T find(Container c, Class<T> type) {
		for (Component k : c.getComponents()) {
			if (type.isInstance(k))
				return type.cast(k);
			T t = k instanceof Container ? find((Container) k, type) : null;
			if (t != null)
				return t;
		}
		return null;
	}

	/** Whether a recorded dialog text contains s. */
	/** Turns System.exit into a SecurityException, for code whose last step exits. */
	public static void blockExit() {
		System.setSecurityManager(new SecurityManager() {
			// Allows every permission, including the later removal of this manager with
			// setSecurityManager(null).
			public void checkPermission(java.security.Permission p) {
			}

			public void checkExit(int status) {
				throw new SecurityException("exit " + status);
			}
		});
	}

	public static boolean saw(String s) {
		// Iterating a synchronized list requires holding its lock.
		synchronized (seen) {
			for (String t : seen)
				if (t.contains(s))
					return true;
		}
		return false;
	}
}
