/*
 * Asks the user to pick one string from a list in a modal dialog and returns it to the caller.
 * showDialog builds the dialog and reads value only after setVisible returns, which for a modal
 * dialog happens once the dialog is disposed. A double-click on the list and the Alege button both
 * go through choose, which copies the selection into value and then disposes. Renunţă and the
 * window's close box dispose without touching value.
 */
package ro.ixravo.signer;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ListSelectionModel;

/**
 * Modal dialog that lets the user pick one value from a list.
 */
public class ListDialog extends JDialog {

	private static final long serialVersionUID = 1L;
	/**
	 * Starts empty so that a cancelled or closed dialog returns "" rather than null.
	 */
	private String value = "";
	private final JList<String> list;

	/**
	 * Shows the dialog and waits for the choice. Returns the chosen value, or "" when the dialog is
	 * cancelled or closed. longValue sizes the list's cells.
	 */
	public static String showDialog(Component frameComp, Component locationComp, String labelText, String title,
			String[] possibleValues, String initialValue, String longValue) {
		ListDialog dialog = new ListDialog(JOptionPane.getFrameForComponent(frameComp), labelText, title,
				possibleValues, initialValue, longValue);
		dialog.setLocationRelativeTo(locationComp);
		// Blocks here until choose, the cancel button or the close box disposes the modal dialog.
		dialog.setVisible(true);
		return dialog.value;
	}

	private ListDialog(java.awt.Frame frame, String labelText, String title, String[] possibleValues,
			String initialValue, String longValue) {
		super(frame, title, true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		list = new JList<String>(possibleValues);
		list.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		if (longValue != null) {
			// The list sizes every cell from this one string instead of measuring each value.
			list.setPrototypeCellValue(longValue);
		}
		// If initialValue is not among the values, nothing is selected, and choosing then keeps
		// "".
		list.setSelectedValue(initialValue, true);
		list.addMouseListener(new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				if (e.getClickCount() == 2) {
					choose();
				}
			}
		});

		JButton cancelButton = new JButton("Renunţă");
		cancelButton.addActionListener(e -> dispose());
		JButton setButton = new JButton("Alege");
		setButton.addActionListener(e -> choose());
		// Pressing Enter runs choose as well.
		getRootPane().setDefaultButton(setButton);

		JPanel listPane = new JPanel(new BorderLayout(0, 5));
		listPane.add(new JLabel(labelText), BorderLayout.NORTH);
		listPane.add(new JScrollPane(list), BorderLayout.CENTER);
		listPane.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));

		JPanel buttonPane = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttonPane.add(cancelButton);
		buttonPane.add(setButton);

		add(listPane, BorderLayout.CENTER);
		add(buttonPane, BorderLayout.SOUTH);
		pack();
	}

	private void choose() {
		// With nothing selected, the earlier value, "" by default, stays.
		if (list.getSelectedValue() != null) {
			value = list.getSelectedValue();
		}
		dispose();
	}
}
