/*
 * Shows a settings frame for proxy host and port, the update interval and the visual signature
 * options used when signing PDF files. It stores these values under a Windows current-user
 * registry key and reads them back to fill the controls. The constructor builds every control,
 * wires the buttons and lays out the panels, then calls setValuesFromRegistry, which needs all
 * controls to exist because it writes into them. While the frame is open the parent frame is
 * disabled. Save, Escape and the close button all end in dispose, which fires the window-closed
 * listener that re-enables and refocuses the parent.
 */
package ro.ixravo.signer;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.Box;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ro.dalrofen.jnitools.Registry;

@SuppressWarnings("serial")
public class SettingsWindow extends JFrame{
	
	JLabel proxyLabel;
	JLabel updateLabel;
	
	JTextField hostText;
	JTextField portText;
	
	JComboBox updateInterval;
	JButton updateNow;
	
	JButton save;
	
	JFrame parent;
	
	/**
	 * Order matters: save maps the first item to registry value 1, the second to 3 and anything
	 * else to 7, and setValuesFromRegistry maps those values back to indices.
	 */
	String[] intervals = {"Zilnic","3 Zile","Saptamanal"};
	/**
	 * Six entries, so a stored pdf_box_page index from 0 to 5 is accepted when reading; any other
	 * number falls back to 0.
	 */
	String[] pagePositions = {"Stanga sus","Mijloc sus","Dreapta sus","Stanga jos" , 
			"Mijloc jos", "Dreapta jos"};
	/**
	 * Two entries, so a stored pdf_box_doc must be 0 or 1; otherwise the first item is selected.
	 */
	String[] docPositions = {"Prima pagina", "Ultima Pagina"};
	
	JTextField topX;
	JTextField topY;
	JTextField downX;
	JTextField downY;
	/**
	 * Width in pixels of the rigid spacer that indents each PDF option row under its heading.
	 */
	final int H_PADDING=15;
	JCheckBox watermarkCb;
	JCheckBox tCb;
	JCheckBox ouCb;
	JCheckBox oCb;
	JComboBox watermarkPagePos;
	JComboBox watermarkDocPos;
	
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public SettingsWindow(JFrame parentFrame) {
		super("Setări");
		parent = parentFrame;
		// Blocks input to the parent until this window closes; the windowClosed listener below
		// undoes it.
		parent.setEnabled(false);
		URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		setIconImage(img);
		
		// Places this window 20 px right of and below the parent's top-left corner.
		Point loc = parent.getLocation();
		loc.translate(20, 20);		
		setLocation(loc);
		
		proxyLabel=new JLabel("Proxy:");
		proxyLabel.setFont(proxyLabel.getFont().deriveFont(java.awt.Font.BOLD));
		updateLabel=new JLabel("Update:");
		updateLabel.setFont(updateLabel.getFont().deriveFont(java.awt.Font.BOLD));
		
		hostText=new JTextField();
		hostText.setColumns(12); // host and port fit on one row of the 410 px window
		portText=new JTextField();
		portText.setColumns(10);
		
		updateInterval = new JComboBox(intervals);
		updateNow = new JButton("Update acum");
		// Captured so the anonymous listeners can reach this frame, since this inside them refers
		// to the listener.
		final SettingsWindow currentWindow=this;
		updateNow.addActionListener(new ActionListener() {			
			public void actionPerformed(ActionEvent e) {
				// Both frames are hidden while the update runs and are shown again afterwards,
				// whatever the result.
				parent.setVisible(false);
				currentWindow.setVisible(false);
				// The update runs on a new thread so the event thread is not held while doUpdate
				// works.
				new Thread(new Runnable() {
					public void run() {
						UpdateUtility uu = new UpdateUtility();
						int res = uu.doUpdate(true);
						// A negative result is only logged; zero or more shows the message that no
						// update is available.
						if(res < 0) {
							MyLog.get().severe("Error Updating;");
						}
						else {
							JOptionPane.showConfirmDialog(null, "Nici un update disponibil. Aplicatia este la ultima versiune.",
									"Update", JOptionPane.DEFAULT_OPTION);
						}
						parent.setVisible(true);
						currentWindow.setVisible(true);
					}
				}).start();
			}
		});
		
		save = new JButton("Salvează");
		save.addActionListener(new ActionListener() {
			
			@Override
			public void actionPerformed(ActionEvent e) {
				
				// The combo always has one of the three items selected, so exactly one interval
				// value is written.
				if(updateInterval.getSelectedItem().equals(intervals[0])) {
					Registry.setValue("HKCU", "Software\\DigiSigner", "update_interval", "1");
				}
				else
					if(updateInterval.getSelectedItem().equals(intervals[1]))
						Registry.setValue("HKCU", "Software\\DigiSigner", "update_interval", "3");
					else
						Registry.setValue("HKCU", "Software\\DigiSigner", "update_interval", "7");
				
				Registry.setValue("HKCU", "Software\\DigiSigner", "proxy_host", hostText.getText());
				Registry.setValue("HKCU", "Software\\DigiSigner", "proxy_port", portText.getText());
				
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_watermark", (watermarkCb.isSelected()? "1" : "0" ));
				// Positions are stored as their combo index in text, e.g. the fifth page position
				// is written as 4 and is read back by setValuesFromRegistry.
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_box_page", watermarkPagePos.getSelectedIndex() + "");
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_box_doc", watermarkDocPos.getSelectedIndex() + "");
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_t", (tCb.isSelected()? "1" : "0" ));
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_o", (oCb.isSelected() ? "1" : "0"));
				Registry.setValue("HKCU", "Software\\DigiSigner", "pdf_ou", (ouCb.isSelected() ? "1" : "0"));
				
				// Dispose fires windowClosed, which re-enables the parent.
				dispose();
			}
		});
		
		FlowLayout f = new FlowLayout(FlowLayout.LEFT);
		JPanel p1 = new JPanel(f);
		p1.add(proxyLabel);
		
		JPanel p2 = new JPanel(f);		
		JLabel h = new JLabel("Host:");
		JPanel p21 = new JPanel(f);
		JLabel p = new JLabel("Port:");
		JPanel p22 = new JPanel(f);
		p21.add(h);
		p21.add(hostText);
		p22.add(p);
		p22.add(portText);
		
		p2.add(p21);
		p2.add(p22);
		
		JPanel p3 = new JPanel(f);
		p3.add(updateLabel);
		
		// The interval combo sits in the left half and the update button is right-aligned in the
		// right half.
		JPanel p4 = new JPanel(new GridLayout(1,2));
		updateInterval.setPreferredSize(new Dimension(180,20));
		JPanel temp = new JPanel();
		temp.add(updateInterval);
		p4.add(temp);
		temp = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		temp.add(updateNow);
		p4.add(temp);
		
		JPanel p5 = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		save.setFont(save.getFont().deriveFont(java.awt.Font.BOLD));
		p5.add(save);
		
		// SETTINGS PDF
		JPanel watermarkCbPanel=new JPanel(new GridLayout(2,1));
		watermarkCb=new JCheckBox("Adaugare Semnatură Vizuală");		
		watermarkCb.setFont(watermarkCb.getFont().deriveFont(java.awt.Font.BOLD));
		JLabel pdfSignLabel = new JLabel("Semnare fişier PDF:");
		pdfSignLabel.setFont(pdfSignLabel.getFont().deriveFont(java.awt.Font.BOLD));
		JPanel t=new JPanel(f);
		t.add(pdfSignLabel);
		watermarkCbPanel.add(t);
		t=new JPanel(f);
		t.add(Box.createRigidArea(new Dimension(H_PADDING,0)));
		t.add(watermarkCb);
		watermarkCbPanel.add(t);
		JPanel watermarkPagePanel = new JPanel(f);
		JLabel watermarkPageLabel = new JLabel("Aşezare chenar: ");
		watermarkPageLabel.setFont(watermarkPageLabel.getFont().deriveFont(java.awt.Font.BOLD));
		watermarkPagePos = new JComboBox(pagePositions);
		watermarkPagePanel.add(Box.createRigidArea(new Dimension(H_PADDING,0)));
		watermarkPagePanel.add(watermarkPageLabel);
		watermarkPagePanel.add(Box.createRigidArea(new Dimension(50, 10)));
		watermarkPagePanel.add(watermarkPagePos);
		watermarkPagePos.setPreferredSize(new Dimension(150, 20));
		
		JPanel watermarkDocPanel = new JPanel(f);
		JLabel watermarkDocLabel = new JLabel("Aşezare semnatură:");
		watermarkDocLabel.setFont(watermarkDocLabel.getFont().deriveFont(java.awt.Font.BOLD));
		watermarkDocPos = new JComboBox(docPositions);
		watermarkDocPanel.add(Box.createRigidArea(new Dimension(H_PADDING,0)));
		watermarkDocPanel.add(watermarkDocLabel);
		watermarkDocPanel.add(Box.createRigidArea(new Dimension(30, 10)));
		watermarkDocPanel.add(watermarkDocPos);
		watermarkDocPos.setPreferredSize(new Dimension(150, 20));
		
		JPanel fieldsPanel = new JPanel();
		fieldsPanel.setLayout(new GridLayout(4,1));
		JPanel fieldsLabelPanel = new JPanel(f);
		JLabel fieldsLabel = new JLabel("Câmpuri în chenar: ");
		fieldsLabel.setFont(fieldsLabel.getFont().deriveFont(java.awt.Font.BOLD));
		fieldsLabelPanel.add(Box.createRigidArea(new Dimension(H_PADDING, 0)));
		fieldsLabelPanel.add(fieldsLabel);
		tCb = new JCheckBox("Titlu");
		ouCb = new JCheckBox("Departament");
		oCb = new JCheckBox("Organizatie");
		fieldsPanel.add(fieldsLabelPanel);
		JPanel tmp = new JPanel(f);
		tmp.add(Box.createRigidArea(new Dimension(H_PADDING, 0)));
		tmp.add(tCb);
		fieldsPanel.add(tmp);
		tmp = new JPanel(f);
		tmp.add(Box.createRigidArea(new Dimension(H_PADDING, 0)));
		tmp.add(ouCb);
		fieldsPanel.add(tmp);
		tmp = new JPanel(f);
		tmp.add(Box.createRigidArea(new Dimension(H_PADDING, 0)));
		tmp.add(oCb);
		fieldsPanel.add(tmp);
		
		JPanel p12 = new JPanel(new BorderLayout());
		p12.add(p1, BorderLayout.NORTH);
		p12.add(p2, BorderLayout.CENTER);
		JPanel p34 = new JPanel(new BorderLayout());
		p34.add(p3, BorderLayout.NORTH);
		p34.add(p4, BorderLayout.CENTER);
		JPanel watermarkPanel = new JPanel(new GridLayout(3,1));
		watermarkPanel.add(watermarkPagePanel);
		watermarkPanel.add(watermarkDocPanel);
		watermarkPanel.add(p5);
		JPanel upperPanel = new JPanel(new GridLayout(3,1));
		upperPanel.add(p12);
		upperPanel.add(p34);
		upperPanel.add(watermarkCbPanel);
		JPanel downPanel = new JPanel(new GridLayout(2,1));
		downPanel.add(fieldsPanel);
		downPanel.add(watermarkPanel);
		
		// Two equal rows: proxy, update and the PDF heading on top; box fields, positions and save
		// below.
		GridLayout layout = new GridLayout(2,1);
		setLayout(layout);

		add(upperPanel);
		add(downPanel);
		
		// Runs after all controls are built because it writes into each of them.
		setValuesFromRegistry();
		setVisible(true);
		setResizable(false);
		setSize(new Dimension(410,400));
		setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		// Escape closes the window
		ActionListener actionListener = new ActionListener() {
		    public void actionPerformed(ActionEvent actionEvent) {
		       dispose();
		    }
		}; 
		KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
		rootPane = getRootPane();                              
		// WHEN_IN_FOCUSED_WINDOW makes Escape work whichever control has focus.
		rootPane.registerKeyboardAction(actionListener, stroke,  JComponent.WHEN_IN_FOCUSED_WINDOW);
		
		addWindowListener(new WindowAdapter()
		{
			public void windowClosed(WindowEvent e) {
				parent.setEnabled(true);
				// Restores the parent if it was minimised.
				parent.setState(JFrame.NORMAL);
				parent.requestFocus();
			}
		});
	}
	
	/**
	 * Fills the controls from the registry values written by save. Missing or non-numeric values
	 * fall back to defaults: the proxy fields keep their text, the interval goes to the last item,
	 * positions go to the first item and checkboxes are unchecked.
	 */
	public void setValuesFromRegistry(){
		String pdf_cb = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_watermark");
		String pdf_box_page = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_box_page");
		String pdf_box_doc = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_box_doc");
		String pdf_t = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_t");
		String pdf_o = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_o");
		String pdf_ou = Registry.getValue("HKCU", "Software\\DigiSigner", "pdf_ou");
		String host = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_host");
		String port = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_port");
		String interval = Registry.getValue("HKCU", "Software\\DigiSigner", "update_interval");
		if((host!= null)) hostText.setText(host);
		if(port != null) portText.setText(port);
		// Any value other than 1 or 3, including a missing one, selects the last interval,
		// matching save, which writes 7 for that item.
		if("1".equals(interval))
			updateInterval.setSelectedIndex(0);
		else 
			if("3".equals(interval)) updateInterval.setSelectedIndex(1);
			else updateInterval.setSelectedIndex(2);
		
		if("1".equals(pdf_cb))
			watermarkCb.setSelected(true);
		else watermarkCb.setSelected(false);
		// These defaults apply when a value is missing or is not a number; Integer.parseInt throws
		// NumberFormatException for null, which is caught and logged.
		int page = 0;
		int doc = 0;
		int t = 0;
		int o = 0;
		int ou = 0;
		try {
			page = Integer.parseInt(pdf_box_page);			
		} catch(Exception e) {
			MyLog.get().severe("Error reading pdf_box_page from registry");
		}
		try {			
			doc = Integer.parseInt(pdf_box_doc);
		} catch(Exception e) {
			MyLog.get().severe("Error reading pdf_box_doc from registry");
		}
		try {
			t = Integer.parseInt(pdf_t);
		} catch(Exception e) {
			MyLog.get().severe("Error reading pdf_t from registry");
		}
		try {
			o = Integer.parseInt(pdf_o);
		} catch(Exception e) {
			MyLog.get().severe("Error reading pdf_o from registry");
		}
		try {
			ou = Integer.parseInt(pdf_ou);
		} catch(Exception e) {
			MyLog.get().severe("Error reading pdf_ou from registry");
		}
		
		// The range check keeps setSelectedIndex from throwing on an out-of-range stored index;
		// for example, 9 selects the first position.
		if(0<=page && page<=5) watermarkPagePos.setSelectedIndex(page);
		else watermarkPagePos.setSelectedIndex(0);
		if(0<=doc && doc <2) watermarkDocPos.setSelectedIndex(doc);
		else watermarkDocPos.setSelectedIndex(0);
		// Only the exact value 1 checks a box, so 0, 2 or a missing value leave it unchecked.
		if(t==1) tCb.setSelected(true);
		else tCb.setSelected(false);
		
		if(ou==1) ouCb.setSelected(true);
		else ouCb.setSelected(false);
		
		if(o==1) oCb.setSelected(true);
		else oCb.setSelected(false);
	}
}
