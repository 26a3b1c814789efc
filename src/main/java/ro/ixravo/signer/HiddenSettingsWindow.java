/*
 * Small admin window that edits two URLs kept under HKLM Software\DigiSigner in the Windows
 * registry: the update server URL and the certificate download URL. The constructor builds the
 * whole window, loads the current values from the registry and disables the parent frame until
 * this window closes. Save writes each non-blank trimmed field back and disposes the window; Enter
 * in either field clicks Save, and Escape disposes without saving. A window listener re-enables
 * and restores the parent on close, however the window was closed.
 */
package ro.ixravo.signer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.net.URL;

import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.KeyStroke;

import ro.dalrofen.jnitools.Registry;

public class HiddenSettingsWindow extends JFrame {

    JLabel updateLabel;
    JTextField updateURLText;
    JLabel certDownloadURLLabel;
    JTextField certDownloadURLText;
    JButton save;
    /**
     * The frame kept disabled while this one is open; it must be non-null because the constructor
     * uses it at once.
     */
    JFrame parent;
    
    public HiddenSettingsWindow(JFrame parent) {
        super("Setări Admin");
        this.parent = parent;
        // Disabling the parent makes this JFrame act like a modal dialog; only the windowClosed
        // listener below enables it again, so every way of closing ends in dispose.
        this.parent.setEnabled(false);

        // The icon is loaded from the program's resources through the system class loader.
        URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        setIconImage(img);  
        
        Point loc = parent.getLocation();
        // Placed 50 pixels right of and 100 below the parent's top-left corner, so a parent at
        // (200, 150) puts this window at (250, 250).
        loc.translate(50, 100);
        this.setLocation(loc);
        
        
        updateLabel = new JLabel("Update URL:");
        updateLabel.setFont(updateLabel.getFont().deriveFont(Font.BOLD));
        
        updateURLText = new JTextField();
        updateURLText.setColumns(35);        
        // save is still null here, but it is assigned before any key event can arrive, since the
        // window only becomes visible at the end of the constructor.
        updateURLText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    save.doClick();
                }
            }
        });
        
        certDownloadURLLabel = new JLabel("Certificate download URL:");
        certDownloadURLLabel.setFont(certDownloadURLLabel.getFont().deriveFont(Font.BOLD));
        
        certDownloadURLText = new JTextField();
        certDownloadURLText.setColumns(35);        
        certDownloadURLText.addKeyListener(new KeyAdapter() {
            @Override
            public void keyPressed(KeyEvent e) {
                if (e.getKeyCode() == KeyEvent.VK_ENTER) {
                    save.doClick();
                }
            }
        });
        
        // A null result leaves the field empty; the certificate URL below is loaded the same way.
        String urlString = Registry.getValue("HKLM", "Software\\DigiSigner", "update_server_url");
        if (urlString != null) {
            updateURLText.setText(urlString);
        }
        
        urlString = Registry.getValue("HKLM", "Software\\DigiSigner", "cert_download_url");
        if (urlString != null) {
            certDownloadURLText.setText(urlString);
        }
        
        save = new JButton("Salvează");
        save.addActionListener(new ActionListener() {
            @Override
            public void actionPerformed(ActionEvent e) {
                
               // Blank or whitespace-only fields are skipped, so this window can change a stored
               // URL but cannot clear one.
               if (!updateURLText.getText().trim().equals("")){
                   
                   Registry.setValue("HKLM", "Software\\DigiSigner", "update_server_url", updateURLText.getText().trim());
               }
               if (!certDownloadURLText.getText().trim().equals("")){
                   
                   Registry.setValue("HKLM", "Software\\DigiSigner", "cert_download_url", certDownloadURLText.getText().trim());
               }
               

               // dispose fires windowClosed, which hands control back to the parent.
               dispose();               
            }
        });
        
        // Five rows, one per panel added below in this order: update label, update field,
        // certificate label, certificate field, buttons.
        setLayout(new GridLayout(5, 1));

        // One FlowLayout is reused by four panels; it holds only alignment and gap settings, so
        // each panel still lays out on its own.
        FlowLayout flow = new FlowLayout(FlowLayout.LEFT);
        JPanel updateLabelPanel = new JPanel(flow);
        updateLabelPanel.add(updateLabel);
        
        JPanel updateURLPanel = new JPanel(flow);
        updateURLPanel.add(updateURLText);
                    
        JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.RIGHT));
        buttonPanel.add(save);

        
        
        JPanel certDownloadLabelPanel = new JPanel(flow);
        certDownloadLabelPanel.add(certDownloadURLLabel);
        
        JPanel certDownloadURLPanel = new JPanel(flow);
        certDownloadURLPanel.add(certDownloadURLText);
        
        
        
        
        add(updateLabelPanel);
        add(updateURLPanel);
        
        add(certDownloadLabelPanel);
        add(certDownloadURLPanel);
        
        add(buttonPanel);
        
        setVisible(true);
        setResizable(false);
        setSize(new Dimension(310, 190));
        // Closing from the title bar also disposes, so it triggers the same parent restore as Save
        // and Escape.
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);

        ActionListener actionListener = new ActionListener() {

            public void actionPerformed(ActionEvent actionEvent) {
                dispose();

            }
        };

        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_ESCAPE, 0);
        rootPane = getRootPane();
        // Bound on the root pane for the focused window, so Escape works whichever field has focus
        // and closes without writing anything.
        rootPane.registerKeyboardAction(actionListener, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);

        // Restores the parent in one place: enabled again, brought back from iconified with
        // Frame.NORMAL, and given focus.
        this.addWindowListener(new WindowAdapter() {
            public void windowClosed(WindowEvent e) {
                HiddenSettingsWindow.this.parent.setEnabled(true);
                HiddenSettingsWindow.this.parent.setState(Frame.NORMAL);
                HiddenSettingsWindow.this.parent.requestFocus();
            }
        });
        
        

    }

}
