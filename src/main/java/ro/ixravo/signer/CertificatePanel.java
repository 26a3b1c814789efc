/*
 * Shows a list of certificate holders as a SpringLayout grid, one row per holder, with a bold
 * label and a Detalii button that opens a dialog with the holder's details. addCertificate and
 * refresh rebuild every row from certHolders, two components per row. getPanelWithCheckboxes
 * builds a three-column variant with a checkbox per row, and getRemainingCertificates then drops
 * the checked holders. The list passed in or handed out is the panel's own reference, so callers
 * see these removals.
 */
package ro.ixravo.signer;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.security.cert.X509Certificate;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SpringLayout;

public class CertificatePanel extends JPanel {

	/**
	 * Row i of the grid shows element i. getRemainingCertificates relies on this order to pair
	 * checkBoxes[i] with certHolders.get(i).
	 */
	private ArrayList<BasicInfoHolder> certHolders;
	/**
	 * setBackgroundColor only stores the value; it reaches the labels at the next refresh, and the
	 * panel's own background is set once, in the constructor.
	 */
	public Color backgroundColor = Color.WHITE;
	/**
	 * Set only by getPanelWithCheckboxes; it stays null for panels built any other way.
	 */
	private JCheckBox[] checkBoxes;
	
	public CertificatePanel()
	{
		this.certHolders = new ArrayList<BasicInfoHolder>();
		
		this.setLayout(new SpringLayout());
		this.setBackground(backgroundColor);
	}
	
	
	
	public Color getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(Color backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	public void showDetails(BasicInfoHolder certificate)
	{
		JOptionPane.showMessageDialog(null, certificate.getCertificateDetails(), "Detalii", JOptionPane.INFORMATION_MESSAGE);
	}
	
	/**
	 * Ignores a holder whose certificate equals one already listed; otherwise it appends the
	 * holder and rebuilds all rows from scratch.
	 */
	public void addCertificate(BasicInfoHolder holder)
	{
		for (BasicInfoHolder h : certHolders)
		{
			if(h.getCert().equals(holder.getCert())) return;
		}
		certHolders.add(holder);
		
		this.removeAll();
		for (int i = 0; i < certHolders.size(); i++)
		{
		
		
			final BasicInfoHolder certificate = certHolders.get(i);
			JLabel certLabel = new JLabel();
			certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
			certLabel.setText(certificate.toString());

			this.add(certLabel);
			
			JButton detailsButton = new JButton("Detalii");
			detailsButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					showDetails(certificate);
				}
			});
			
			this.add(detailsButton);
		}

		// Each row adds exactly two components, so the component count divided by 2 is the row
		// count. For example, three certificates give six components and a 3x2 grid.
		SpringUtilities.makeCompactGrid(this, this.getComponentCount() / 2, 2,
				//initX, initY, xPad, yPad);
				20,    6,     6,        6);
		this.validate();
		this.repaint();
	}
	
	public void refresh()
	{
		this.removeAll();
		for (int i = 0; i < certHolders.size(); i++)
		{
		
		
			final BasicInfoHolder certificate = certHolders.get(i);
			JLabel certLabel = new JLabel();
			certLabel.setText(certificate.toString());
			certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
			certLabel.setBackground(backgroundColor);

			this.add(certLabel);
			
			JButton detailsButton = new JButton("Detalii");
			detailsButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					showDetails(certificate);
				}
			});
			this.add(detailsButton);

		}

		SpringUtilities.makeCompactGrid(this, this.getComponentCount() / 2, 2,
				//initX, initY, xPad, yPad);
				20,    6,     6,        6);
		this.validate();
		this.repaint();
	}
	
	
	public void clearCerts()
	{
		certHolders.clear();
		this.removeAll();
		this.revalidate();
		repaint();
		
	}
	
	/**
	 * Copies the certificates into a new array in list order; an empty list gives a zero-length
	 * array.
	 */
	public X509Certificate[] getCertificates()
	{
		X509Certificate[] res = new X509Certificate[certHolders.size()];
		for (int i = 0; i < certHolders.size(); i++)
		{
			res[i] = certHolders.get(i).getCert();
		}
		return res;
	}

	public ArrayList<BasicInfoHolder> getCertificatesList() {
		return certHolders;
	}

	public void setCertificatesList(ArrayList<BasicInfoHolder> certHolders) {
		this.certHolders = certHolders;
	}
	
	public int getCertificatesCount(){
		return certHolders.size();
	}
	
	/**
	 * Removes every checked holder from the panel's own list and returns that same list, or null
	 * when the panel has no checkboxes. Because removeAll matches by equals, a holder equal to a
	 * checked one is removed wherever it appears.
	 */
	public ArrayList<BasicInfoHolder> getRemainingCertificates(){
		ArrayList<BasicInfoHolder> toRemove = new ArrayList<BasicInfoHolder>();
		if(this.checkBoxes == null) return null;
		for(int i=0;i<this.certHolders.size();i++){
			if(this.checkBoxes[i].isSelected()) toRemove.add(this.certHolders.get(i));
		}
		this.certHolders.removeAll(toRemove);
		return this.certHolders;
	}
	
	public static CertificatePanel getPanelWithCheckboxes(ArrayList<BasicInfoHolder> certHolders)
	{
		final CertificatePanel cp = new CertificatePanel();
		cp.setSize(new Dimension(500,180));
		cp.setCertificatesList(certHolders);
		
		cp.removeAll();
		
		
		cp.checkBoxes = new JCheckBox[certHolders.size()];
		
		for (int i = 0; i < certHolders.size(); i++)
		{
		
			// Captured per row so each label's listener toggles its own checkbox, not the last one
			// built.
			final int index = i;
			final BasicInfoHolder certificate = certHolders.get(i);
			cp.checkBoxes[i] = new JCheckBox();
			cp.checkBoxes[i].setBackground(Color.WHITE);
			
			JLabel certLabel = new JLabel();
			// clicking the label toggles the matching checkbox
			certLabel.addMouseListener(new MouseAdapter() {
				@Override
				public void mousePressed(MouseEvent e) {
					cp.checkBoxes[index].setSelected(!cp.checkBoxes[index].isSelected());
				}
				
			});
			certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
			certLabel.setText(certificate.toString());
			
			cp.add(cp.checkBoxes[i]);
			cp.add(certLabel);
			
			JButton detailsButton = new JButton("Detalii");
			detailsButton.addActionListener(new ActionListener() {
				
				@Override
				public void actionPerformed(ActionEvent e) {
					cp.showDetails(certificate);
				}
			});
			cp.add(detailsButton);
		}
		// Three components per row (checkbox, label, button), so the count divided by 3 gives the
		// rows. The 20-pixel horizontal padding spaces the columns.
		SpringUtilities.makeCompactGrid(cp, cp.getComponentCount() / 3, 3,
				//initX, initY, xPad, yPad);
				20,    6,     20,        6);
		
		return cp;
	}
}
