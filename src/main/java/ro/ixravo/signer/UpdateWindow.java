/*
 * Shows a small update progress frame that cannot be closed, with a status label above a
 * byte-count progress bar. Both widgets are static fields, so UpdateUtility updates them without
 * holding the window. The bar's maximum is the archive size from the server, and downloadFile adds
 * each chunk's byte count to the current value.
 */
package ro.ixravo.signer;

import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JProgressBar;

public class UpdateWindow extends JFrame {
	
	public static JProgressBar progressBar;
	public static JLabel label;
	
	static void incrementProgressBarValue(int value) {
		// Must run on the event thread; callers reach it through SwingUtilities.invokeAndWait.
		progressBar.setValue(progressBar.getValue()+value);
	}
	
	public UpdateWindow() {
		super ("DigiSigner - Update");
		setLayout(new GridLayout(2,1));
		label = new JLabel("Updating... Please wait !");
		add(label);
		URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		setIconImage(img);
		setLocation(400, 200);
		progressBar  = new JProgressBar();
		// Makes a network request during construction; it returns -1 when the size is unknown.
		progressBar.setMaximum(UpdateUtility.getUpdateArchiveFileSize());
		progressBar.setMinimum(0);
		progressBar.setOrientation(JProgressBar.HORIZONTAL);
		add(progressBar);
		pack();
		setSize(200,60);
		setVisible(true);
		// Closing does nothing except show the message below, so the frame stays open until
		// UpdateUtility disposes it.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);
		addWindowListener(new WindowAdapter() {
			
			@Override
			public void windowClosing(WindowEvent e) {
				JOptionPane.showMessageDialog(null, "Nu puteti inchide in mijlocul update-ului!\nVa rugam asteptati sa se termine!", "Closing", JOptionPane.INFORMATION_MESSAGE);
			}
		});
	}
}
