/*
 * Shows a modal error dialog with a wrapped message, an Ok button and, when details are given, a
 * Detalii button that shows or hides a text area holding them. The constructor is private, so
 * showMessageDialog is the only way in; it wraps the message with parseMessage first. The items
 * panel is shared state: its component count tells actionPerformed whether the details are
 * showing.
 */
package ro.ixravo.signer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.TextArea;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.UIManager;

public class CustomDialog extends JDialog implements ActionListener {
	/**
	 * Holds the message row and the button row; actionPerformed adds the text area as a third row,
	 * so a count of 2 means the details are hidden.
	 */
	JPanel items = new JPanel(new GridLayout(2, 1));

	TextArea textArea;

	private CustomDialog(Frame frame, String title, String message, String details) {
		super(frame, title, true);
		JLabel iconLabel = new JLabel(UIManager.getIcon("OptionPane.errorIcon"));

		Container content = getContentPane();

		JPanel textPanel = new JPanel(new FlowLayout(FlowLayout.LEFT));
		textPanel.add(iconLabel);
		JLabel text = new JLabel();
		text.setText(message);
		text.setBackground(new Color(0, 0, 0, 0));
		text.setOpaque(true);
		textPanel.add(text);
		items.add(textPanel);

		JPanel buttonPanel = new JPanel();
		final JButton okButton = new JButton("Ok");
		okButton.setActionCommand("ok");
		okButton.addActionListener(this);
		final JButton detailsButton = new JButton("Detalii");
		detailsButton.setActionCommand("showDetails");
		detailsButton.addActionListener(this);

		buttonPanel.add(okButton);
		// Without details the toggle button is left out, so the text area can never be shown.
		if (details != null)
			buttonPanel.add(detailsButton);
		items.add(buttonPanel);

		textArea = new TextArea(details, 20, 40, TextArea.SCROLLBARS_VERTICAL_ONLY);

		content.add(items);
		Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
		setLocation((int) screenSize.getWidth() / 4, (int) screenSize.getHeight() / 4);
		setPreferredSize(new Dimension(400, 100));
		setResizable(false);
		pack();
		setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
	}

	/**
	 * Splits on single spaces and puts a <br/> before any word that would push the running length
	 * past 50; for example, with len at 48 a five-letter word gives 53 and starts a new line.
	 */
	public static String parseMessage(String source) {
		// Wrap the message into HTML lines of about 50 characters
		String[] words = source.split(" ");

		String res = "<html>";
		int len = 0;
		for (String word : words) {
			if (len + word.length() > 50) {
				res += "<br/>";
				res += word + " ";
				len = 0;
			} else {
				res += word + " ";
				len += word.length();
			}
		}
		res = res + "</html>";
		return res;
	}

	public static void showMessageDialog(Component frameComp, String title, String message, String details) {
		Frame frame = JOptionPane.getFrameForComponent(frameComp);
		CustomDialog customDialog = new CustomDialog(frame, title, parseMessage(message), details);
		customDialog.setVisible(true);

	}

	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getActionCommand().equals("ok"))
			dispose();
		if (e.getActionCommand().equals("showDetails")) {
			// The preferred height grows from 100 to 140 when the area is added and goes back to
			// 100 when it is removed; pack applies each size.
			if (items.getComponentCount() == 2) {
				items.setLayout(new GridLayout(3, 1));
				items.add(textArea);
				setPreferredSize(new Dimension(400, 140));
				pack();
			} else {
				items.setLayout(new GridLayout(2, 1));
				items.remove(textArea);
				setPreferredSize(new Dimension(400, 100));
				pack();
			}
		}
	}
}
