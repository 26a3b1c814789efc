/*
 * Stand-in for the spinner library's WaitIndicator (not served by any package registry): it
 * covers a frame with a glass pane that swallows mouse and key input until dispose() is called.
 */
package net.sourceforge.furbelow.spinner;

import java.awt.Component;
import java.awt.Cursor;
import java.awt.event.KeyAdapter;
import java.awt.event.MouseAdapter;

import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

public class WaitIndicator {

	protected final JFrame frame;
	protected final JComponent pane;
	private final Component oldGlassPane;

	public WaitIndicator(JFrame frame, JComponent pane) {
		this.frame = frame;
		this.pane = pane;
		this.oldGlassPane = frame.getGlassPane();
		pane.setOpaque(false);
		pane.addMouseListener(new MouseAdapter() { });
		pane.addMouseMotionListener(new MouseAdapter() { });
		pane.addKeyListener(new KeyAdapter() { });
		pane.setCursor(Cursor.getPredefinedCursor(Cursor.WAIT_CURSOR));
		onEventThread(() -> {
			frame.setGlassPane(pane);
			pane.setVisible(true);
			pane.requestFocusInWindow();
		});
	}

	/** Removes the indicator and gives the frame its input back. */
	public void dispose() {
		onEventThread(() -> {
			pane.setVisible(false);
			frame.setGlassPane(oldGlassPane);
			frame.repaint();
		});
	}

	private static void onEventThread(Runnable r) {
		if (SwingUtilities.isEventDispatchThread()) {
			r.run();
		} else {
			SwingUtilities.invokeLater(r);
		}
	}
}
