/*
 * Starts the program: main logs the arguments, registers BouncyCastle, finds the directory the
 * program runs from, applies the system look and feel, prepares user registry values and runs an
 * update check. Then, on the Swing event thread, it points the SSL trust store at that directory
 * and opens the window chosen by the first argument. Setup failures show a message and exit with
 * the matching error code. absolutePath is set once in main and read later on the event thread.
 */
package ro.ixravo.signer;

import java.awt.Dimension;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;
import java.util.Arrays;
import java.util.logging.Level;

import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

public class DigiSigner {

	/**
	 * Directory that holds the program's code source, without a trailing slash; the trust store
	 * path is built from it.
	 */
	public static String absolutePath;
	private static DigiSignerUI digiSignerUI;

	/**
	 * Create the GUI and show it. For thread safety, this method should be invoked from the event-dispatching thread.
	 */
	private static void createAndShowRenewGUI() {
		// Create and set up the window.
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			MyLog.exception(e);
		}
		Renew renew = new Renew();
		JFrame frame = new JFrame("DigiSigner Reinnoire Certificat");
		URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		frame.setIconImage(img);

		// EXIT_ON_CLOSE ends the process when the renew window is closed; the listener below only
		// logs, and it runs before that exit.
		frame.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		frame.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				System.out.println("windowClosing!");
				MyLog.get().info("windowClosing!");
			}
		});
		frame.add(renew);
		// make frame visible
		frame.pack();
		frame.setVisible(true);
		// Called after pack, so this fixed 400 by 200 size replaces the packed size.
		frame.setSize(new Dimension(400, 200));
	}

	public static void main(final String[] args) {
		MyLog.get().setLevel(Level.FINE);
		MyLog.get().fine("\n\n");
		MyLog.get().fine("Arguments:");
		int i = 1;
		for (String arg : args) {
			MyLog.get().fine(i++ + "\t" + arg);
		}
		// args[0] is read later to pick the mode, so at least one argument is required.
		if (args.length == 0) {
			MyLog.get().info("Usage: java " + DigiSigner.class.getCanonicalName() + " filename");
			System.exit(1);
		}

		try {
			Security.addProvider(new BouncyCastleProvider());
		} catch (SecurityException e) {
			MyLog.get().fine("Cannot add provider");
			MyLog.get().fine("Cannot add provider. Exception: " + e.getMessage());
			JOptionPane.showMessageDialog(null, ErrorCode.SecurityAddBCProvider.toString());
			System.exit(ErrorCode.SecurityAddBCProvider.getCode());
		}
		MyLog.get().fine("Bouncy Castle provider added.");
		String path = DigiSigner.class.getProtectionDomain().getCodeSource().getLocation().getPath();
		try {
			path = URLDecoder.decode(path.replace("+", "%2B"), "UTF-8"); // a '+' in the path stays one
		} catch (UnsupportedEncodingException e) {
			MyLog.get().fine("Cannot build program path");
			MyLog.get().fine(e.getMessage() + "\n" + Arrays.toString(e.getStackTrace()));
			JOptionPane.showMessageDialog(null, ErrorCode.CannotBuildProgrammPath.toString());
			System.exit(ErrorCode.CannotBuildProgrammPath.getCode());
		}
		// Keeps everything before the last slash; for example, "/opt/app/DigiSigner.jar" becomes
		// "/opt/app".
		absolutePath = path.substring(0, path.lastIndexOf("/"));
		try {
			UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
		} catch (Exception e) {
			MyLog.exception(e);
			JOptionPane.showMessageDialog(null, ErrorCode.SetLookAndFeel.toString());
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.SetLookAndFeel.toString(), ErrorLoggingUtility.getActionDetails());
			System.exit(ErrorCode.SetLookAndFeel.getCode());
		}

		// Registry values are initialized only when the check returns true; a nonzero result shows
		// an error, but startup continues.
		if (RegistryUtility.checkUserSpecificValues()) {
			if (RegistryUtility.initializeUserSpecificValues() != 0) {
				MyLog.get().severe("ERROR UDATING USER SPECIFIC REGISTRY SETTING");
				JOptionPane.showMessageDialog(null, ErrorCode.CannotSetRegistryValues.toString());
			}
		}

		// The update check is skipped in both post-update modes.
		if (!args[0].equals(PostUpdate.ARG_POST_UPDATE) && !args[0].equals(PostUpdate.ARG_POST_UPDATE_SUPER)) {
			UpdateUtility uu = new UpdateUtility();
			int res = uu.doUpdate(false);
			if (res < 0) {
				MyLog.get().severe("Error Updating;");
			}
		}

		// schedule this for the event dispatching thread (for swing / safety)
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				MyLog.get().info("absolute path = " + absolutePath);
				// set trust store
				System.setProperty("javax.net.ssl.trustStoreType", "JKS");
				System.setProperty("javax.net.ssl.trustStorePassword", "TRUSTSTORE_PASSWORD");
				System.setProperty("javax.net.ssl.trustStore", absolutePath + "/p12/truststore.jks");

				// -renew, -certDownload and the two post-update arguments pick special modes; any
				// other first argument goes to DigiSignerUI, as the filename in the usage line.
				if (args[0].equals("-renew")) {
					createAndShowRenewGUI();
				} else if (args[0].equals("-certDownload")) {
					createAndShowCertDownloadGUI();
				} else if (args[0].equals(PostUpdate.ARG_POST_UPDATE)) {
					PostUpdate.doWork();
				} else if (args[0].equals(PostUpdate.ARG_POST_UPDATE_SUPER)) {
					PostUpdateSuper.doWork();
				} else {
					digiSignerUI = new DigiSignerUI(args[0]);
				}
			}
		});

	}

	public static void createAndShowCertDownloadGUI() {
		// Queues the window on the event thread again; when called from main this already runs
		// there, so the window opens after the current task ends.
		SwingUtilities.invokeLater(new Runnable() {
			@Override
			public void run() {
				CertificateDonwloadUI ui = new CertificateDonwloadUI();
				ui.setVisible(true);
			}
		});

	}
}
