package ro.ixravo.signer;

import java.awt.Dimension;
import java.awt.Frame;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.net.URL;
import java.util.ArrayList;

import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;

/**
 * Modal list of certificates with checkboxes; "Elimina" keeps only the unchecked ones, while
 * "Inapoi" or closing the window keeps the full list.
 */
public class CustomCheckboxDialog extends JDialog implements PropertyChangeListener {
	private String typedText = null;
	JOptionPane optionPane;
	private CertificatePanel certificatePanel;
	String[] buttonNames = { "Elimina", "Inapoi" };
	int returnOption;

	public String getValidatedText() {
		return typedText;
	}

	public CustomCheckboxDialog(Frame aFrame, String title, ArrayList<BasicInfoHolder> items) {
		super(aFrame, true);
		this.setTitle(title);
		setResizable(false);
		if (aFrame != null) {
			setLocation(aFrame.getLocation().x + aFrame.getWidth() / 4, aFrame.getLocation().y + aFrame.getHeight() / 4);
		}
		setSize(new Dimension(500, 200));
		URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");

		Image img = Toolkit.getDefaultToolkit().createImage(url);
		this.setIconImage(img);
		optionPane = new JOptionPane(null, JOptionPane.PLAIN_MESSAGE, JOptionPane.YES_NO_OPTION, null, buttonNames, buttonNames[0]);

		certificatePanel = CertificatePanel.getPanelWithCheckboxes(items);
		JScrollPane jsp = new JScrollPane(certificatePanel);
		jsp.setPreferredSize(new Dimension(500, 180));
		optionPane.add(jsp, 0);

		setContentPane(optionPane);
		// Handle window closing correctly.
		setDefaultCloseOperation(JDialog.DO_NOTHING_ON_CLOSE);
		addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent we) {
				/*
				 * Instead of directly closing the window, we're going to change the
				 * JOptionPane's value property.
				 */
				optionPane.setValue(new Integer(JOptionPane.CLOSED_OPTION));
			}
		});

		// Register an event handler that reacts to option pane state changes.
		optionPane.addPropertyChangeListener(this);
		// A modal dialog blocks here until hidden, so the constructor returns only after a choice
		// and getRemainingCertificates can be called right away.
		setVisible(true);
	}

	/** This method reacts to state changes in the option pane. */
	@Override
	public void propertyChange(PropertyChangeEvent e) {
		String prop = e.getPropertyName();

		if (this.isVisible() && (e.getSource() == optionPane) && (JOptionPane.VALUE_PROPERTY.equals(prop) || JOptionPane.INPUT_VALUE_PROPERTY.equals(prop))) {
			Object value = optionPane.getValue();

			if (value == JOptionPane.UNINITIALIZED_VALUE) {
				// ignore reset
				return;
			}

			// Reset the JOptionPane's value.
			// If you don't do this, then if the user
			// presses the same button next time, no
			// property change event will be fired.
			optionPane.setValue(JOptionPane.UNINITIALIZED_VALUE);

			// The value is the clicked button name, or CLOSED_OPTION set by the window listener;
			// only "Elimina" selects removal.
			if (value.equals(buttonNames[0])) {
				// User wants to remove selected values
				returnOption = JOptionPane.YES_OPTION;
			} else { // user closed dialog or clicked cancel
				returnOption = JOptionPane.CANCEL_OPTION;
			}

			clearAndHide();
		}
	}

	/** This method hides the dialog. */
	public void clearAndHide() {
		setVisible(false);
	}

	public ArrayList<BasicInfoHolder> getRemainingCertificates() {
		// returnOption is YES_OPTION only after "Elimina" was clicked; CANCEL_OPTION means the
		// list is returned unchanged.
		if (JOptionPane.YES_OPTION == returnOption) {
			return certificatePanel.getRemainingCertificates();
		} else {
			return certificatePanel.getCertificatesList();
		}
	}
}
