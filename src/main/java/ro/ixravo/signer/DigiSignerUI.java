/*
 * Builds the program's single Swing window. A main menu offers five actions: sign, verify,
 * encrypt, decrypt and sign PDF. Each action opens a form panel that is built on first use, kept
 * in a static field and swapped into the middle row of a GridBagLayout content pane, between a
 * shared logo and a bottom button row. Browse handlers write the chosen path into the shared
 * `file` field. For signing and verifying they also create the static SignatureFile `sf` and widen
 * the window to show either a tree-and-details split pane or a recipient certificate panel. Most
 * buttons carry action command strings and pass their clicks to the shared
 * DigiSignerActionListener. Static and public helpers here then save signatures and certificates,
 * verify certificates, pick recipients and encrypt files. The constructor must build the menu and
 * bottom row before it attaches that listener.
 */
package ro.ixravo.signer;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;

import javax.swing.Box;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JEditorPane;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.SwingWorker;
import javax.swing.ToolTipManager;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

import net.sourceforge.furbelow.spinner.SpinningDialWaitIndicator;
import net.sourceforge.furbelow.spinner.WaitIndicator;

import org.bouncycastle.asn1.ASN1ObjectIdentifier;
import org.bouncycastle.asn1.oiw.OIWObjectIdentifiers;
import org.bouncycastle.cms.CMSAlgorithm;
import org.bouncycastle.cms.CMSException;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.signer.SignatureFile.FileType;
import ro.ixravo.token.Token;

/**
 * Most panels and several controls are static fields, so they outlive a single screen visit. Each
 * getXPanel method builds its panel only when the field is still null and afterwards returns the
 * same instance, which is why cleanChanges has to reset the state they keep.
 */
public class DigiSignerUI extends JFrame {
    //immutable size constants
    final int SCREEN_WIDTH;
    /**
     * SCREEN_WIDTH and SCREEN_HEIGHT are blank finals set once in the constructor from the default
     * toolkit's screen size. They are used only to place the window at a quarter of each
     * dimension, for example (480, 270) on a 1920×1080 screen.
     */
    final int SCREEN_HEIGHT;
    /**
     * The menu and form screens use this 410×410 size. The sign and verify screens widen the frame
     * to 940 and the encrypt screen to 820, always keeping the height at 410, and the back button
     * restores these values.
     */
    static final int FRAME_WIDTH = 410;
    static final int FRAME_HEIGTH = 410;
    /**
     * The three stacked rows add up to the frame height: 50 for the logo, 310 for the centre panel
     * and 50 for the bottom row, giving 410.
     */
    static final int CENTER_COMPONENT_HEIGHT = 310;
    static final int CENTER_COMPONENT_WIDTH = 410;
    static final int TOP_COMPONENT_HEIGHT = 50;
    static final int TOP_COMPONENT_WIDTH = 410;
    static final int BOTTOM_COMPONENT_HEIGHT = 50;
    static final int BOTTOM_COMPONENT_WIDTH = 410;
    static final int TEXT_FIELD_COLUMNS = 20; // a field and its button fit the 410 px window with Linux fonts
    static final int INITIAL_PADDING = 30;  //padding for components. Use with Box.createRigidArea(new Dimension(30,0))  to display side by side
    static final int SIDE_PANEL_WIDTH = 410; //for vertical components. Use with setPreferredSize(new Dimension(410,50)) for centering labels
    static final int MAIN_PANEL_BOX_DIMENSION = 50; //use with Box.createRigidArea(new Dimension(50,0)) to insert spaces between button and images
    /**
     * BUTTON_WIDTH and BUTTON_HEIGTH size the five main-menu buttons. The BOTTOM_ pair sizes the
     * back, exit and settings buttons in the bottom row.
     */
    final int BUTTON_WIDTH = 200;
    final int BUTTON_HEIGTH = 40;
    final int BOTTOM_BUTTON_WIDTH = 80;
    final int BOTTOM_BUTTON_HEIGHT = 35;
    /**
     * Passed to JTextFieldLimit, which becomes the document of the signing-reason and
     * signing-place fields in the PDF panel.
     */
    final int TEXT_FIELD_MAX_LIMIT = 40;  //used when introducing text
    /**
     * Set to true once the right-hand column (split pane or certificate panel) has been added to
     * the content pane, so the modify*GUI methods do not add it a second time. setMainPanelToMain
     * and changeMainPanel reset it because their removeAll also removes that column, so it must be
     * re-added on the next visit.
     */
    public boolean hasTabbedPanelsVisible = false; //to know if panel is updated with new text
    //gui
    Container frameContentPane;
    /**
     * Created in addListenerToButtons. The panel getters attach it to their buttons at build time,
     * so a panel must be built after the constructor has assigned it, or those buttons keep
     * whatever value the field had then.
     */
    DigiSignerActionListener myListener;
    /**
     * Shared by the sign panel and the PDF sign panel. The select-certificate workers set it, and
     * cleanChanges and the continue-signing button clear it. getTokenCertificate exposes it.
     */
    private X509Certificate certForSigning; //for signing from token
    /**
     * Set only by the decrypt panel's select-certificate worker. getDecryptCertificate exposes it,
     * and cleanChanges clears it when the decrypt panel exists.
     */
    private X509Certificate certForDecrypt; 
    GenericContentType contentType;    
    /**
     * Holds the path of the current file. It starts as the constructor argument, and browse
     * handlers replace it with a canonical path. File choosers open on it and cleanChanges copies
     * it back into the path fields. The getters pass it to new File, which throws on null, so it
     * must not be null.
     */
    String file; //luata din argumentele riga de comanda
    
    /**
     * Built once in createTreePanel from root. After that only the children of root change,
     * through cleanAndUpdateTree.
     */
    public JTree tree;
    public JScrollPane treeView;
    public JScrollPane htmlView;  //proprietati complete
    public JScrollPane htmlSimpleView; //proprietati certificat
    public JEditorPane htmlSimplePane;
    /**
     * Stays null until modifySignGUI or modifyVerifyGUI first needs it. cleanChanges checks it to
     * know whether the two HTML panes exist yet.
     */
    private JSplitPane hsplitPane;
    public JCheckBox addTSCheckbox;    
        
    public DefaultMutableTreeNode root;
    public JEditorPane htmlPane;  //holds complete properties
        
    /**
     * Static so the static saveSignatureFile can reach it. The sign and verify browse handlers
     * replace it, and cleanChanges sets it back to null, so every handler that uses it checks for
     * null first.
     */
    public static SignatureFile sf = null;
    /**
     * When non-null, saveSignatureFile moves its default output file into this directory.
     */
    private static String directoryPath = null; //TODO : ar trebui sters
        
    /**
     * In sigTypesCombo, index 0 means embedded and index 1 means detached. saveFormats starts with
     * "p7s" and "p7m"; its second item is removed while detached is selected and added back when
     * embedded is chosen again.
     */
    public JComboBox sigTypesCombo, saveFormats;
    public JButton signPdfButton, signButton, verifyButton, encryptButton, decryptButton,
            settingsButton;
    
    /**
     * Static and built once by createTabbedPanel, so every split pane created later shows the same
     * tabs on its right side.
     */
    public static JTabbedPane tabbedPane = null;
    
    /**
     * The same label is added again to the content pane on every layout switch. getLogo creates it
     * only once.
     */
    public static JLabel logoLabel = null; //Logo label appears on all pannels
    /**
     * Each of these panels stays null until its getter first runs. The getter then builds it and
     * returns that instance on every later call.
     */
    public static JPanel mainPanel = null;
    public static JPanel signPanel = null;
    public static JPanel verifyPanel = null;
    public static JPanel encryptPanel = null;
    public static JPanel decryptPanel = null;
    public static JPanel settingsPanel = null;
    public static JPanel navigatePanel = null;
    public static JPanel signPdfPanel = null;
    /**
     * Unlike the other path fields, this one is created when the class loads rather than inside
     * getSignPanel. The continue-signing handler can therefore fill it before the sign panel
     * exists.
     */
    public static JTextField pathTextField = new JTextField("");
    public static JTextField certTextField, pdfPathTextField; //for signing
    JTextField verifyPathTextField;
    JButton certExportButton, extractOrigFileButton, certVerButton;
    JComboBox algorithms;
    /**
     * Maps the labels shown in the algorithms combo to CMS or OIW object identifiers. encryptFile
     * looks up the selected label here, so each key must match a combo item exactly.
     */
    HashMap<String, ASN1ObjectIdentifier> algorithmsMap;
    JTextField encryptBrowsePath;    
    JButton addRecButton, delRecButton;    
    /**
     * Created by the first modifyEncryptGUI call and reused afterwards. It holds the recipient
     * certificates that encryptFile reads.
     */
    CertificatePanel certificatesPanel; //adds the whole body of certificates
    public JCheckBox pdfTimestampCb;
    public JButton semneazaPdf;
    public JTextField pdfCertTextField, scopeTextField, placeTextField; //motivul si locul semnarii   
    JTextField decryptPathTextField, decryptCertTextField;
    
        
    /**
     * Returns whichever signing certificate the sign panel or the PDF panel chose last. It is null
     * before any choice and after cleanChanges.
     */
    public X509Certificate getTokenCertificate() {
        return certForSigning;
    }    
    
    public X509Certificate getDecryptCertificate() {
        return certForDecrypt;
    }
    

    /**
     * Wraps the icon in a label whose tooltip appears at a fixed offset of 30 px to the right of
     * the label's top-left corner, wherever the mouse is inside it. The five main-menu rows each
     * use one of these labels as their help marker.
     */
    public JLabel createNewQuestionMarkButton(ImageIcon icon, String toolTipText) {        
        JLabel tmp = new JLabel(icon){            
            @Override
            public Point getToolTipLocation(MouseEvent event) {//adjust tooltip so that sits aside mouse cursor
                return new Point(30,0); 
            }            
        };  
        tmp.setToolTipText(toolTipText);  
        return tmp;
    }    
    
    /**
     * Loads the logo resource on first call and scales it to FRAME_WIDTH. The height of -1 keeps
     * the aspect ratio. Later calls return the cached label.
     */
    public JLabel getLogo() {        
        if (logoLabel == null) {
            URL url = ClassLoader.getSystemResource("ro/ixravo/resources/digicenter_logo_50.jpg");
            Image img = Toolkit.getDefaultToolkit().createImage(url).getScaledInstance(FRAME_WIDTH, -1, Image.SCALE_SMOOTH);
            ImageIcon logoIcon = new ImageIcon(img);
            logoLabel = new JLabel(logoIcon);  //single point where logoLabel is created
            return logoLabel;
        }        
        return logoLabel;
    }    
    
    /**
     * Each block runs only when its panel has already been built, because the controls it touches
     * are created inside that panel's getter. Path fields are set back to `file` rather than
     * emptied. Both the sign block and the PDF block clear certForSigning, since the two panels
     * share it.
     */
    public void cleanChanges() {//shoud be called from 'back' button
        hasTabbedPanelsVisible = false;
        sf = null;
        if (signPanel != null) {
            certForSigning = null;
            addTSCheckbox.setSelected(false);
            if (hsplitPane != null) {
                // The two HTML panes are created together with the split pane (createSplitPanes
                // calls createTabbedPanel), so a non-null hsplitPane means they exist.
                htmlPane.setText(""); //cleaning properties
                htmlSimplePane.setText("");
            }
            pathTextField.setText(file);
        }
        if (verifyPanel != null) {
            certExportButton.setEnabled(false);
            extractOrigFileButton.setEnabled(false);
            certVerButton.setEnabled(false);
            verifyPathTextField.setText(file);
        }
        if (encryptPanel != null) {
            if (certificatesPanel != null)
                certificatesPanel.clearCerts(); //clearing the panel with certificates
            addRecButton.setEnabled(false);
            delRecButton.setEnabled(false);
            encryptBrowsePath.setText(file);
        }
        if (decryptPanel != null) {
            decryptCertTextField.setText("");
            certForDecrypt = null;
            decryptPathTextField.setText(file);
        }
        if (signPdfPanel != null) {
            pdfCertTextField.setText("");
            certForSigning = null;
            pdfPathTextField.setText(file);
        }
        
    }    
    
    /**
     * Called by the verify browse handler after a file has been loaded. cleanChanges disables the
     * three buttons again.
     */
    public void enableVerifyPanelButtons() {
        certExportButton.setEnabled(true);
        extractOrigFileButton.setEnabled(true);
        certVerButton.setEnabled(true);
    }
    
    /**
     * Builds the bottom row for the form screens once: back on the left and exit on the right, in
     * a 1×2 grid.
     */
    public JPanel getNavigateButtonPanel() {
        if (navigatePanel == null) {
            navigatePanel = new JPanel();
            navigatePanel.setLayout(new GridLayout(1, 2));
            JButton backButton = new JButton("Inapoi");
            JPanel p = new JPanel();
            p.setLayout(new FlowLayout(FlowLayout.LEFT));
            p.add(backButton);
            backButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Order matters here. State is cleared first, then the frame shrinks back to
                    // 410×410, then the menu layout is rebuilt. validate and repaint are needed
                    // because components changed in a window that is already showing.
                    cleanChanges();
                    setSize(FRAME_WIDTH, FRAME_HEIGTH);
                    setMainPanelToMain();
                    validate();
                    repaint();
                }
            });
            backButton.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, BOTTOM_BUTTON_HEIGHT));
            navigatePanel.add(p);

            p = new JPanel();
            p.setLayout(new FlowLayout(FlowLayout.RIGHT));
            JButton exitButton = new JButton("Ieşire");
            exitButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // Ends the JVM at once without any save prompt.
                    System.exit(0);
                }
            });
            exitButton.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, BOTTOM_BUTTON_HEIGHT));
            p.add(exitButton);
            navigatePanel.add(p);
            return navigatePanel;
        }
        return navigatePanel;
    }    
    
    /**
     * Builds the main menu's bottom row once. It also creates settingsButton, which
     * addListenerToButtons needs later.
     */
    public JPanel getSettingsButtonPanel() {        
        if (settingsPanel == null) {
            settingsPanel = new JPanel();
            URL url = ClassLoader.getSystemResource("ro/ixravo/resources/settings_icon_2.png");
            Image img = Toolkit.getDefaultToolkit().createImage(url).getScaledInstance(30, -1, Image.SCALE_SMOOTH);
            ImageIcon settingsIcon = new ImageIcon(img);
            settingsButton = new JButton() {

                @Override
                public Point getToolTipLocation(MouseEvent event) {
                    // Places the tooltip 30 px right of and 20 px above the button's top-left
                    // corner.
                    return new Point(30, -20);
                }
            };
            final JFrame fr = this;
            // addListenerToButtons also registers myListener on this button, so one click runs
            // both this handler and the shared listener.
            settingsButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    new SettingsWindow(fr);
                }
            });
            settingsButton.setIcon(settingsIcon);
            settingsButton.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, BOTTOM_BUTTON_HEIGHT));
            settingsButton.setToolTipText("Setări");
            JPanel tmp = new JPanel();
            tmp.setLayout(new FlowLayout(FlowLayout.LEFT));
            tmp.add(settingsButton);
            settingsPanel.add(tmp);
            tmp = new JPanel();
            tmp.setLayout(new FlowLayout(FlowLayout.RIGHT));
            JButton exitButton = new JButton("Ieşire");
            exitButton.setPreferredSize(new Dimension(BOTTOM_BUTTON_WIDTH, BOTTOM_BUTTON_HEIGHT));
            exitButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    System.exit(0);
                }
            });
            tmp.add(exitButton);

            // The layout is switched after the first child was added. GridLayout arranges all
            // children by insertion order when laying out, so settings fills the left cell and
            // exit the right cell.
            settingsPanel.setLayout(new GridLayout(1, 2));
            settingsPanel.add(tmp);

            return settingsPanel;
        }
        return settingsPanel;
    }    
            
    
    /**
     * Adds one main-menu row: the button, a 50 px spacer and a help icon. The button's command
     * string "sign_menu" reaches the shared listener attached later in addListenerToButtons.
     */
    private void createSignButton(JPanel signContainer, ImageIcon questionMarkIcon) {              
            signButton = new JButton("Semnează un fişier");
            signButton.setPreferredSize(new Dimension(BUTTON_WIDTH,BUTTON_HEIGTH));
            signButton.setActionCommand("sign_menu");
            signContainer.add(signButton);
            signContainer.add(Box.createRigidArea(new Dimension(MAIN_PANEL_BOX_DIMENSION,0)));
            signContainer.add(createNewQuestionMarkButton(questionMarkIcon, "<html>Autentificarea permite destinatarului unui mesaj digital sa se bazeze <br/>atat pe identitatea expeditorului cat si pe integritatea mesajului.<br/>Daca aveti un certificat digital emis de IxraVo prin intermediul <br/>acestei optiuni puteti semna orice tip de fisier. Pentru semnatura <br/>inglobata va rugam alegeti formatul .p7m , iar pentru semnatura <br/>detasata formatul .p7s. In cazul semnaturii detasate va rugam sa <br/>pastrati fisierul original nemodificat impreuna cu fisierul .p7s <br/>obtinut in urma procesului de semnare pentru verificari ulterioare.</html>"));
           
    }
    
    /**
     * Same row pattern as the sign row, with command "verify_menu".
     */
    private void createVerifyButton(JPanel verifyContainer, ImageIcon questionMarkIcon){        
            verifyButton = new JButton("Verifică un fişier semnat");
            verifyButton.setActionCommand("verify_menu");
            verifyButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGTH));            
            verifyContainer.add(verifyButton);
            verifyContainer.add(Box.createRigidArea(new Dimension(MAIN_PANEL_BOX_DIMENSION, 0)));
            verifyContainer.add(createNewQuestionMarkButton(questionMarkIcon, "<html>Pentru verificarea unui fisier semnat, prin intermediul acestei optiuni, <br/>puteti obtine informatii despre un document semnat anterior si despre semnatar.<br/>La verificarea unei semnaturi detasate va rugam sa copiati fisierul original <br/>nemodificat in directorul curent.</html>"));
    }
    
    /**
     * Same row pattern, with command "encrypt_menu".
     */
    private void createEncryptButton(JPanel encryptContainer, ImageIcon questionMarkIcon){        
            encryptButton = new JButton("Criptează un fişier");
            encryptButton.setActionCommand("encrypt_menu");
            encryptButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGTH));            
            encryptContainer.add(encryptButton);            
            encryptContainer.add(Box.createRigidArea(new Dimension(MAIN_PANEL_BOX_DIMENSION, 0)));
            encryptContainer.add(createNewQuestionMarkButton(questionMarkIcon, "<html>Pentru a oferi confidentialitate datelor dumneavoastra folositi aceasta optiune.<br/>Criptarea unui fisier personal cu certificat digital. <br/>Pentru criptarea unui fisier cu succes, asigurati-va ca sunteti in posesia <br/>cheii publice a destinatarului pentru care doriti criptarea fisierului.<html/>"));
    }
    
        /**
         * Same row pattern, with command "decrypt_menu".
         */
        private void createDecryptButton(JPanel decryptContainer, ImageIcon questionMarkIcon){                    
            decryptButton = new JButton("Decriptează un fişier");
            decryptButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGTH));
            decryptButton.setActionCommand("decrypt_menu");            
            decryptContainer.add(decryptButton);
            decryptContainer.add(Box.createRigidArea(new Dimension(MAIN_PANEL_BOX_DIMENSION, 0)));
            decryptContainer.add(createNewQuestionMarkButton(questionMarkIcon, "<html>Prin intermediul acestei optiuni puteti realiza decriptarea unui fisier criptat.<br/>Pentru decriptarea fisierului va rugam sa selectati un fisier compatibil PKCS#7, <br/>avand extensia .p7e<html/>"));
    }
    
        /**
         * Same row pattern, with command "sign_pdf_menu".
         */
        private void createSignPdfButton(JPanel signPdfContainer, ImageIcon questionMarkIcon){                    
            signPdfButton = new JButton("Semnează un fişier PDF");
            signPdfButton.setPreferredSize(new Dimension(BUTTON_WIDTH, BUTTON_HEIGTH));
            signPdfButton.setActionCommand("sign_pdf_menu");            
            signPdfContainer.add(signPdfButton);
            signPdfContainer.add(Box.createRigidArea(new Dimension(MAIN_PANEL_BOX_DIMENSION, 0)));
            signPdfContainer.add(createNewQuestionMarkButton(questionMarkIcon, "<html>Semnare Pdf</html>"));
    }
    
    
    /**
     * Builds the five-row main menu once. If anything throws, for example while loading the icon,
     * the error is logged and an empty panel takes its place so the constructor can still go on.
     */
    private void createMainPannel() {
        try{
        // get the icons
            URL url = ClassLoader.getSystemResource("ro/ixravo/resources/question_mark_1.png");                    
            // Scales the help icon to 40 px wide; the height of -1 keeps the aspect ratio.
            Image img = Toolkit.getDefaultToolkit().createImage(url).getScaledInstance(40, -1, Image.SCALE_SMOOTH);
            ImageIcon questionMarkIcon = new ImageIcon(img);
            
            // ToolTipManager is a single shared instance, so these delays apply to every tooltip
            // in the application, including the long help texts on the menu.
            ToolTipManager.sharedInstance().setInitialDelay(0); //to show tooltips right away
            ToolTipManager.sharedInstance().setDismissDelay(20000); //stays for 20 seconds

            // One FlowLayout instance is shared by all five row containers, each of which centres
            // its button, spacer and icon.
            FlowLayout flowLayout = new FlowLayout(FlowLayout.CENTER);

            mainPanel = new JPanel();
            mainPanel.setPreferredSize(new Dimension(CENTER_COMPONENT_WIDTH, CENTER_COMPONENT_HEIGHT));
            JPanel signContainer = new JPanel(flowLayout);
            JPanel verifyContainer = new JPanel(flowLayout);
            JPanel encryptContainer = new JPanel(flowLayout);
            JPanel decryptContainer = new JPanel(flowLayout);
            JPanel signPdfContainer = new JPanel(flowLayout);

            //create buttons and add them to their corresponding container
            createSignButton(signContainer, questionMarkIcon);
            createVerifyButton(verifyContainer, questionMarkIcon);
            createEncryptButton(encryptContainer, questionMarkIcon);
            createDecryptButton(decryptContainer, questionMarkIcon);
            createSignPdfButton(signPdfContainer, questionMarkIcon);

            // GridLayout gives each of the five rows an equal share of the 310 px preferred
            // height, about 62 px each.
            mainPanel.setLayout(new GridLayout(5, 1));
            mainPanel.add(signContainer);
            mainPanel.add(verifyContainer);
            mainPanel.add(encryptContainer);
            mainPanel.add(decryptContainer);
            mainPanel.add(signPdfContainer);

        } catch(Exception e) {            
            MyLog.get().severe("Error creating main pannel");
            mainPanel = new JPanel();
        }

    }    
    
    /**
     * Rebuilds the content pane as three GridBag rows: the logo, then the menu with weighty 1 so
     * it takes the spare height, then the settings/exit row. The one constraints object can be
     * reused because GridBagLayout copies the constraints on each add.
     */
    public void setMainPanelToMain() { //changes to the main panel
        frameContentPane.removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;                    
        frameContentPane.add(getLogo(), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 1;            
        frameContentPane.add(mainPanel, c);                     
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.weighty = -1;        
        frameContentPane.add(getSettingsButtonPanel(), c);
        hasTabbedPanelsVisible = false;
    }
    
    /**
     * Uses the same three-row layout as setMainPanelToMain, but puts the given form in the middle
     * and the back/exit row at the bottom. ipady 16 makes that bottom row 16 px taller than its
     * minimum. Callers follow with validate and repaint, as the back and continue-signing handlers
     * do.
     */
    public void changeMainPanel(JPanel centerPanel) { //changes to one of the other 4 main panels
        frameContentPane.removeAll();
        GridBagConstraints c = new GridBagConstraints();
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 0;                
        frameContentPane.add(getLogo(), c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 1;
        c.weighty = 1;
        frameContentPane.add(centerPanel, c);
        c.fill = GridBagConstraints.HORIZONTAL;
        c.gridx = 0;
        c.gridy = 2;
        c.weighty = 0;
        c.ipady = 16;
        frameContentPane.add(getNavigateButtonPanel(), c);
        hasTabbedPanelsVisible = false;
    }     
        
    /**
     * Requires tree, root and sf to exist, so it is called only after createSplitPanes. The model
     * root is root itself, since createTreePanel built the tree from it. Its label becomes the
     * text after the last separator, for example "/home/u/a.pdf.p7s" gives "a.pdf.p7s"; with no
     * separator, -1 + 1 = 0 keeps the whole string. sf.parse then adds its nodes under root.
     */
    public void cleanAndUpdateTree() {
        root.removeAllChildren();
            ((DefaultMutableTreeNode) tree.getModel().getRoot()).
                    setUserObject(file.substring(file.lastIndexOf(System.getProperty("file.separator")) + 1));
            sf.parse(root);
            expandAllNodes(tree, new TreePath(root));
            // The tree structure was changed directly on the nodes, so updateUI is queued on the
            // event thread to rebuild the tree and details views.
            SwingUtilities.invokeLater(new Runnable() { //updates components on screen

                public void run() {
                    tree.updateUI();
                    htmlView.updateUI();                    
                }
            });
            treeView.validate();
            treeView.repaint();        
    }
    
  
    /**
     * The first visit creates the split pane, fills the tree and then adds the pane as column 1
     * spanning all three rows, widening the frame to 940. Later visits after a layout switch
     * re-add the existing pane, because removeAll dropped it. When the pane is already showing,
     * only the tree is refreshed.
     */
    public void modifySignGUI() { //graphic modifications for sig file
        if (!hasTabbedPanelsVisible) {
            if (hsplitPane == null) {
                setSize(new Dimension(940, 410));
                createSplitPanes();
                cleanAndUpdateTree();
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                frameContentPane.add(hsplitPane, c);             
            } else { 
                setSize(new Dimension(940, 410));
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                frameContentPane.add(hsplitPane, c);
                cleanAndUpdateTree();
            }
            hasTabbedPanelsVisible = true;
        } else { //temporary fix... tree used to display browsed sig file
            cleanAndUpdateTree(); // in verify mode instead of TabbedPanel, left part of the splitPanel is udated                
        }       
    }
    
    /**
     * Follows the same steps as modifySignGUI for the verify screen. Both methods share the one
     * split pane and the visibility flag.
     */
    public void modifyVerifyGUI() { //graphic modifications for verifying file
        if (!hasTabbedPanelsVisible) {
            if (hsplitPane == null) {
                setSize(new Dimension(940, 410));
                createSplitPanes();
                cleanAndUpdateTree();
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                frameContentPane.add(hsplitPane, c);
            } else {
                setSize(new Dimension(940, 410));
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                frameContentPane.add(hsplitPane, c);
                cleanAndUpdateTree();
            }
            hasTabbedPanelsVisible = true;
        } else { //temporary fix... tree used to display browsed sig file
            cleanAndUpdateTree(); // in verify mode instead of TabbedPanel, left part of the splitPanel is udated
        }       
    }
    
    
    /**
     * Adds the recipient panel, wrapped in a new scroll pane, as column 1 spanning three rows and
     * widens the frame to 820. The panel is created once and re-added after each layout switch.
     * clearCerts at the end runs on every call, so choosing another file drops the recipients
     * already listed.
     */
    public void modifyEncryptGUI() {
        if (!hasTabbedPanelsVisible) {
            if (certificatesPanel == null) {
                setSize(new Dimension(820, 410));
                certificatesPanel = new CertificatePanel();
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                frameContentPane.add(new JScrollPane(certificatesPanel), c);
            } else {
                setSize(new Dimension(820, 410));
                GridBagConstraints c = new GridBagConstraints();
                c.fill = GridBagConstraints.BOTH;
                c.gridx = 1;
                c.gridy = 0;
                c.gridheight = 3;
                c.weightx = 1;
                certificatesPanel.clearCerts();
                frameContentPane.add(new JScrollPane(certificatesPanel), c);
            }
            hasTabbedPanelsVisible = true;
        }
        certificatesPanel.clearCerts();
    }
    
    //get encrypt pannel called only once
    public JPanel getEncryptPanel() { //same attributes as signPanel  TODO :reduce code, create genericMultiset panel
        if (encryptPanel == null) {
            final int ENCRYPT_BUTTONS_HEIGTH = 25;
            final int ENCRYPT_BUTTONS_WIDTH = 200;
            FlowLayout f = new FlowLayout(FlowLayout.LEFT);
            encryptPanel = new JPanel();
            encryptPanel.setPreferredSize(new Dimension(CENTER_COMPONENT_WIDTH, CENTER_COMPONENT_HEIGHT));
            encryptPanel.setLayout(new GridLayout(6, 1));
            //select file
            JPanel selectTextPanel = new JPanel(f);
            JLabel selectFile = new JLabel("Selectează fişier:");
            selectFile.setFont(selectFile.getFont().deriveFont(Font.BOLD));
            selectTextPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            selectTextPanel.add(selectFile);

            JButton browse = new JButton("Caută");
            browse.setFont(browse.getFont().deriveFont(Font.BOLD));
            browse.setActionCommand("encrypt_browse_file");
            browse.addActionListener(new ActionListener() {

                // Cancelling or choosing a file that does not exist leaves every field unchanged.
                // If getCanonicalPath throws, the assignment to `file` never happens, so `file`
                // keeps its old value while the field is emptied.
                public void actionPerformed(ActionEvent e) {
                    //parse file type
                    JFileChooser fc = new JFileChooser();
                    fc.setSelectedFile(new File(file));
                    fc.setDialogTitle("Alegeti fisier");
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int ret = fc.showOpenDialog(null);
                    if (ret != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    try {
                        if (!fc.getSelectedFile().exists()) {
                            return;
                        }
                        file = fc.getSelectedFile().getCanonicalPath();
                        encryptBrowsePath.setText(file);
                        // Recipients can only be managed once there is a file to encrypt, and
                        // modifyEncryptGUI then shows the panel that lists them.
                        addRecButton.setEnabled(true);
                        delRecButton.setEnabled(true);

                        MyLog.get().fine("File to encrypt: " + fc.getSelectedFile().getCanonicalPath());
                        modifyEncryptGUI();
                        validate();   //need to repaint on screen
                        repaint();
                    } catch (IOException ex) {
                        MyLog.get().fine(ex.getMessage());
                        encryptBrowsePath.setText("");
                    }
                }
            });

            encryptBrowsePath = new JTextField();
            encryptBrowsePath.setEditable(false);        
            encryptBrowsePath.setColumns(TEXT_FIELD_COLUMNS);
            encryptBrowsePath.setBackground(Color.WHITE);
            // Only a path that exists on disk is copied in, so an argument naming a missing file
            // leaves the field blank.
            if(new File(file).exists()) // check param. file specified
                encryptBrowsePath.setText(file);
            
            JPanel browsePannel = new JPanel(f);
            browsePannel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            browsePannel.add(encryptBrowsePath);
            browsePannel.add(browse);


            //add certificate panels
            JPanel addRecPanel = new JPanel(f);
            addRecButton = new JButton("Adaugă certificat destinatar");
            addRecButton.setActionCommand("addRecipient");
            addRecButton.setEnabled(false);
            addRecButton.setPreferredSize(new Dimension(ENCRYPT_BUTTONS_WIDTH, ENCRYPT_BUTTONS_HEIGTH));
            addRecButton.addActionListener(myListener);
            addRecPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            addRecPanel.add(addRecButton);

            JPanel delRecPanel = new JPanel(f);
            delRecButton = new JButton("Şterge certificat destinatar");
            delRecButton.setActionCommand("rmRecipient");
            delRecButton.setEnabled(false);
            delRecButton.setPreferredSize(new Dimension(ENCRYPT_BUTTONS_WIDTH, ENCRYPT_BUTTONS_HEIGTH));
            delRecButton.addActionListener(myListener);
            delRecPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            delRecPanel.add(delRecButton);

            //choose algorithm            
            JPanel algPanel = new JPanel(f);
            JLabel algLabel = new JLabel("Selectează algoritmul de criptare:");
            algLabel.setFont(algLabel.getFont().deriveFont(Font.BOLD));
            algorithms = new JComboBox();
            // The combo items are added in a fixed order, so HashMap ordering does not matter. The
            // first item added, "AES 256", starts selected.
            algorithmsMap = new HashMap<String, ASN1ObjectIdentifier>();
            algorithmsMap.put("AES 256", CMSAlgorithm.AES256_CBC);
            algorithmsMap.put("AES 192", CMSAlgorithm.AES192_CBC);
            algorithmsMap.put("AES 128", CMSAlgorithm.AES128_CBC);
            algorithmsMap.put("3DES", CMSAlgorithm.DES_EDE3_CBC);
            algorithmsMap.put("DES", OIWObjectIdentifiers.desCBC);
            algorithms.addItem("AES 256");
            algorithms.addItem("AES 192");
            algorithms.addItem("AES 128");
            algorithms.addItem("3DES");
            algorithms.addItem("DES");
            algPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            algPanel.add(algLabel);
            algPanel.add(algorithms);


            //encrypt button
            JPanel encryptButtonPanel = new JPanel(f);
            // This local shadows the main-menu field of the same name; the field is not changed
            // here.
            JButton encryptButton = new JButton("Criptează");
            encryptButton.setActionCommand("encrypt");
            encryptButton.setFont(encryptButton.getFont().deriveFont(Font.BOLD));
            encryptButton.addActionListener(myListener);
            encryptButtonPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            encryptButtonPanel.add(encryptButton);

            //add the newly create components to the encryptPanel
            encryptPanel.add(selectTextPanel);
            encryptPanel.add(browsePannel);
            encryptPanel.add(addRecPanel);
            encryptPanel.add(delRecPanel);
            encryptPanel.add(algPanel);
            encryptPanel.add(encryptButtonPanel);
            
            return encryptPanel;
        }
        return encryptPanel;
    }

    /**
     * Five rows, each a two-row sub-grid: file, signer certificate, signing reason, signing place,
     * then the timestamp box and sign button. Unlike the sign panel, its browse button sends
     * "sign_pdf_browse_file" to the shared listener instead of handling the choice inline.
     */
    public JPanel getSignPdfPanel() {
        if (signPdfPanel == null) {
            FlowLayout f = new FlowLayout(FlowLayout.LEFT);
            
            JPanel panel = new JPanel(f);
            JLabel selectFile = new JLabel("Selectează fişier pdf:");
            selectFile.setFont(selectFile.getFont().deriveFont(Font.BOLD));                        
            panel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            panel.add(selectFile);            

            pdfPathTextField = new JTextField();
            pdfPathTextField.setColumns(TEXT_FIELD_COLUMNS);
            pdfPathTextField.setEditable(false);
            pdfPathTextField.setBackground(Color.WHITE);       
            if (new File(file).exists()) {
                pdfPathTextField.setText(file);
            }

            JButton browse = new JButton("Caută");
            browse.setActionCommand("sign_pdf_browse_file");
            browse.addActionListener(myListener);

            JPanel browsePannel = new JPanel(f);
            browsePannel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            browsePannel.add(pdfPathTextField);
            browsePannel.add(browse);

            JLabel certLabel = new JLabel("Selectează certificat semnatar");
            certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
            JPanel certLabelPanel = new JPanel(f);
            certLabelPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certLabelPanel.add(certLabel);

            pdfCertTextField = new JTextField();
            
            JPanel certSelectPanel = new JPanel(f);
            pdfCertTextField.setEditable(false);
            pdfCertTextField.setColumns(TEXT_FIELD_COLUMNS);

            JButton selectButton = new JButton("Selectează");
            selectButton.setActionCommand("select_certificate");
            final JFrame parentFrame = this;
            selectButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    // The spinner covers the frame while the token is queried off the event
                    // thread. done() runs on the event thread and disposes the spinner whether or
                    // not a certificate came back.
                    final WaitIndicator waiter = new SpinningDialWaitIndicator(parentFrame);
                    new SwingWorker<Void, Void>() {

                        public Void doInBackground() {
                            // The token singleton is reset before each query, so every click reads
                            // the device again rather than reusing an earlier instance.
                            Token.cleanInstance();
                            certForSigning = Token.getInstance().getCertificate();
                            // When no certificate comes back, certForSigning becomes null and the
                            // text field is left as it was.
                            if (certForSigning != null) {
                                String subject = certForSigning.getSubjectX500Principal().toString();
                                // Takes the common name from the subject. For "CN=Ion Pop, O=Org,
                                // C=RO", ci is 0, the "=" at index 2 and the first "," at index 9
                                // give "Ion Pop". If no comma follows CN, the rest of the string
                                // is used.
                                int ci = subject.indexOf("CN=");

                                String cn = "";
                                if (subject.indexOf(",", ci) >= 0) {
                                    cn = subject.substring(subject.indexOf("=", ci) + 1, subject.indexOf(",", ci));
                                } else {
                                    cn = subject.substring(subject.indexOf("=", ci) + 1);
                                }
                                pdfCertTextField.setText(cn);
                            }
                            return null;
                        }

                        public void done() {
                            waiter.dispose();
                        }
                    }.execute();
                }
            });
            certSelectPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certSelectPanel.add(pdfCertTextField);
            certSelectPanel.add(selectButton);

            pdfTimestampCb = new JCheckBox("Adaugă Marcă Temporală");
            pdfTimestampCb.setFont(pdfTimestampCb.getFont().deriveFont(Font.BOLD));

            semneazaPdf = new JButton("Semnează");
            semneazaPdf.setFont(semneazaPdf.getFont().deriveFont(Font.BOLD));
            semneazaPdf.setActionCommand("sign_pdf");
            semneazaPdf.addActionListener(myListener);            

            JPanel tsPanel = new JPanel(f);
            tsPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            tsPanel.add(pdfTimestampCb);
            
            // This local only holds the sign button row. It shadows the static signPanel field,
            // which stays untouched.
            JPanel signPanel = new JPanel(f);
            signPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            signPanel.add(semneazaPdf);
            
            JPanel scopePanel = new JPanel(f);
            JLabel scopeLabel = new JLabel("Motivul Semnării :");
            scopeLabel.setFont(scopeLabel.getFont().deriveFont(Font.BOLD));
            scopePanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            scopePanel.add(scopeLabel);
            
            scopeTextField = new JTextField();
            scopeTextField.setColumns(TEXT_FIELD_COLUMNS);
            // setDocument replaces the field's document with the length-limiting one; setColumns
            // above affects only the preferred width.
            scopeTextField.setDocument(new JTextFieldLimit(TEXT_FIELD_MAX_LIMIT));
            scopeTextField.setBackground(Color.WHITE);
            JPanel scopeTextPanel = new JPanel(f);
            scopeTextPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            scopeTextPanel.add(scopeTextField);
            
            JPanel placePanel = new JPanel(f);
            JLabel placeLabel = new JLabel("Locul Semnării :");
            placeLabel.setFont(placeLabel.getFont().deriveFont(Font.BOLD));
            placePanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            placePanel.add(placeLabel);
            
            placeTextField = new JTextField();
            placeTextField.setColumns(TEXT_FIELD_COLUMNS);
            placeTextField.setDocument(new JTextFieldLimit(TEXT_FIELD_MAX_LIMIT));
            placeTextField.setBackground(Color.WHITE);
            JPanel placeTextPanel = new JPanel(f);
            placeTextPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            placeTextPanel.add(placeTextField);
            
            signPdfPanel = new JPanel();
            signPdfPanel.setLayout(new GridLayout(5, 1));
            JPanel p1 = new JPanel(new GridLayout(2, 1));
            p1.add(panel);
            p1.add(browsePannel);
            signPdfPanel.add(p1);
            JPanel p2 = new JPanel(new GridLayout(2, 1));
            p2.add(certLabelPanel);
            p2.add(certSelectPanel);
            signPdfPanel.add(p2);
            
            JPanel p3 = new JPanel(new GridLayout(2, 1));
            p3.add(scopePanel);
            p3.add(scopeTextPanel);
            signPdfPanel.add(p3);
            
            JPanel p4 = new JPanel(new GridLayout(2, 1));
            p4.add(placePanel);
            p4.add(placeTextPanel);
            signPdfPanel.add(p4);
            
            JPanel p5 = new JPanel(new GridLayout(2, 1));
            p5.add(tsPanel);
            p5.add(signPanel);
            signPdfPanel.add(p5);
          
            return signPdfPanel;
        }
        return signPdfPanel;
    }
    
    /**
     * Eight rows: file label, path with browse, certificate label, certificate selection,
     * timestamp, signature type, save format, and the sign and save buttons. Sign and save send
     * their commands to the shared listener.
     */
    public JPanel getSignPanel() {                
        if (signPanel == null) {

            FlowLayout f = new FlowLayout(FlowLayout.LEFT);
            signPanel = new JPanel();
            signPanel.setPreferredSize(new Dimension(CENTER_COMPONENT_WIDTH, CENTER_COMPONENT_HEIGHT));
            signPanel.setLayout(new GridLayout(8, 1));

//file param
            JPanel panel = new JPanel(f);
            JLabel selectFile = new JLabel("Selectează fişier:");
            selectFile.setFont(selectFile.getFont().deriveFont(Font.BOLD));
            panel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            panel.add(selectFile);



            pathTextField.setColumns(TEXT_FIELD_COLUMNS);
            pathTextField.setEditable(false);
            pathTextField.setBackground(Color.WHITE);
            if (new File(file).exists()) {
                pathTextField.setText(file);
            }

            JButton browse = new JButton("Caută");
            browse.setActionCommand("sign_browse_file");
            browse.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    //parse file type
                    JFileChooser fc = new JFileChooser();
                    fc.setSelectedFile(new File(file));
                    fc.setDialogTitle("Alegeti fisier");
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int ret = fc.showOpenDialog(null);
                    if (ret != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    try {
                        if (!fc.getSelectedFile().exists()) {
                            return;
                        }
                        // sf is replaced before the combos are touched, so their listeners below
                        // update the new SignatureFile rather than the previous one.
                        pathTextField.setText(fc.getSelectedFile().getCanonicalPath());
                        file = pathTextField.getText();
                        sf = new SignatureFile(file, true);
                        // For an existing signature, the combos follow the file: p7s selects index
                        // 0 of saveFormats, and otherwise embedded is selected first so that "p7m"
                        // is present before index 1 is chosen. The last setSelectedIndex runs the
                        // type listener, which for a detached file removes "p7m" and forces P7S.
                        if (sf.isSignature) {
                            if (sf.getSaveFileType() == FileType.P7S) {
                                saveFormats.setSelectedIndex(0);
                            } else {
                                sigTypesCombo.setSelectedIndex(0); // embedded: p7m is back in the list
                                saveFormats.setSelectedIndex(1);
                            }
                            sigTypesCombo.setSelectedIndex(sf.isDetached() ? 1 : 0);
                        } else { //non signature file: save type follows the selected format
                            // For a file that is not a signature, the combo's current choice
                            // decides the output type, index 0 giving P7S and index 1 P7M.
                            if (saveFormats.getSelectedIndex() == 0) {
                                sf.setSaveFileType(FileType.P7S);
                            } else {
                                sf.setSaveFileType(FileType.P7M);                                
                            }
                        }
                        modifySignGUI();
                        validate();   //need to repaint on screen
                        repaint();
                    } catch (IOException ex) {
                        MyLog.get().fine(ex.getMessage());
                        // Only the field is emptied; `file` and `sf` keep their previous values.
                        pathTextField.setText("");
                    }
                }
            });

            JPanel browsePannel = new JPanel(f);
            browsePannel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            browsePannel.add(pathTextField);
            browsePannel.add(browse);


//choose certificate
            JLabel certLabel = new JLabel("Selectează certificat semnatar");
            certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
            JPanel certLabelPanel = new JPanel(f);
            certLabelPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certLabelPanel.add(certLabel);

            certTextField = new JTextField();  
            JPanel certSelectPanel = new JPanel(f);
            certTextField.setEditable(false);
            certTextField.setColumns(TEXT_FIELD_COLUMNS);

            JButton selectButton = new JButton("Selectează");
            selectButton.setActionCommand("select_certificate");
            final JFrame parentFrame = this;
            // Same worker as in the PDF panel. The common name is shown in certTextField, and
            // certForSigning is shared with that panel.
            selectButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    final WaitIndicator waiter = new SpinningDialWaitIndicator(parentFrame);

                    new SwingWorker<Void, Void>() {

                        public Void doInBackground() {
                            Token.cleanInstance();
                            certForSigning = Token.getInstance().getCertificate();
                            if (certForSigning != null) {
                                String subject = certForSigning.getSubjectX500Principal().toString();
                                int ci = subject.indexOf("CN=");
                                                                
                                String cn = "";
                                if(subject.indexOf(",",ci)>=0){
                                    cn = subject.substring(subject.indexOf("=", ci) + 1, subject.indexOf(",", ci));
                                }                                
                                else{
                                    cn = subject.substring(subject.indexOf("=", ci) + 1);
                                }
                                certTextField.setText(cn);
                            }
                            return null;
                        }

                        public void done() {
                            waiter.dispose();
                        }
                    }.execute();
                }
            });
            certSelectPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certSelectPanel.add(certTextField);
            certSelectPanel.add(selectButton);

//add time stamp checkbox
            addTSCheckbox = new JCheckBox("Adaugă marcă temporală");
            JPanel timestampPanel = new JPanel(f);
            timestampPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            timestampPanel.add(addTSCheckbox);
            addTSCheckbox.setFont(addTSCheckbox.getFont().deriveFont(Font.BOLD));

//add combobox with signature types
            String[] sigTypes = {"Semnătură înglobată", "Semnătură detașată"};
            sigTypesCombo = new JComboBox(sigTypes);            
            // Index 1 (detached) sets sf to detached and removes "p7m" at index 1, leaving only
            // "p7s". Switching back to embedded adds "p7m" again when the list has shrunk to one
            // item. sf may still be null here, before any file has been chosen.
            sigTypesCombo.addActionListener(new ActionListener() { //when choosing detached type, only p7s can be saved

                public void actionPerformed(ActionEvent e) {
                    if (sf != null) {
                        sf.setDetached(sigTypesCombo.getSelectedIndex() != 0);
                    }
                    if (sigTypesCombo.getSelectedIndex() == 1) {
                        saveFormats.removeItemAt(1);
                        if (sf != null)
                            sf.setSaveFileType(FileType.P7S);                        
                    } else if (saveFormats.getModel().getSize() == 1) {
                        saveFormats.addItem("p7m");
                    }
                }
            });
            JPanel sigTypesPanel = new JPanel(f);
            JLabel sigTypesLabel = new JLabel("Alege tipul semnăturii");
            sigTypesLabel.setFont(sigTypesCombo.getFont().deriveFont(Font.BOLD));
            sigTypesPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            sigTypesPanel.add(sigTypesLabel);
            sigTypesPanel.add(sigTypesCombo);

//add saving types as combobox
            final String[] formats = {"p7s", "p7m"};
            saveFormats = new JComboBox(formats);
            // Compares the selected item to "p7s"; any other item sets P7M. Nothing changes while
            // no file is loaded.
            saveFormats.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    if (sf != null) {
                        if (((JComboBox) e.getSource()).getSelectedItem().equals(formats[0])) {
                            sf.setSaveFileType(SignatureFile.FileType.P7S);
                        } else {
                            sf.setSaveFileType(SignatureFile.FileType.P7M);
                        }
                    }
                }
            });
            JPanel saveFormatsPanel = new JPanel(f);
            JLabel saveFormatsLabel = new JLabel("Alege formatul fişierului salvat");
            saveFormatsLabel.setFont(saveFormats.getFont().deriveFont(Font.BOLD));
            saveFormatsPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            saveFormatsPanel.add(saveFormatsLabel);
            saveFormatsPanel.add(saveFormats);

//add sign and save buttons
            JButton signButton = new JButton("Semnează");
            signButton.setFont(signButton.getFont().deriveFont(Font.BOLD));
            JButton saveButton = new JButton("Salvează");
            saveButton.setFont(saveButton.getFont().deriveFont(Font.BOLD));
            signButton.setActionCommand("sign");
            signButton.addActionListener(myListener);
            saveButton.setActionCommand("save");
            saveButton.addActionListener(myListener);
            JPanel signButtonPanel = new JPanel(f);
            signButtonPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            signButtonPanel.add(signButton);
            signButtonPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            signButtonPanel.add(saveButton);

            
            signPanel.add(panel);
            signPanel.add(browsePannel);
            signPanel.add(certLabelPanel);
            signPanel.add(certSelectPanel);
            signPanel.add(timestampPanel);
            signPanel.add(sigTypesPanel);
            signPanel.add(saveFormatsPanel);
            signPanel.add(signButtonPanel);
       
            return signPanel;
        }        
        return signPanel;
    }    
    
    /**
     * Six rows: label, path with browse, extract original, export certificate, verify certificate
     * and add signature. The three middle buttons stay disabled until a file is loaded.
     */
    public JPanel getVerifyPanel() {                      
        if (verifyPanel == null) {
            final int VERIFY_BUTTONS_HEIGTH = 25;  //TODO : rewrite at fit in frame
            final int VERIFY_BUTTONS_WIDTH = 200;
            FlowLayout f = new FlowLayout(FlowLayout.LEFT);
            verifyPanel = new JPanel();
            verifyPanel.setPreferredSize(new Dimension(CENTER_COMPONENT_WIDTH, CENTER_COMPONENT_HEIGHT));
            verifyPanel.setLayout(new GridLayout(6, 1));

            JPanel panel = new JPanel(f);
            JLabel selectFile = new JLabel("Selectează fişier semnat:");
            selectFile.setFont(selectFile.getFont().deriveFont(Font.BOLD));                        
            verifyPathTextField = new JTextField();
            verifyPathTextField.setColumns(TEXT_FIELD_COLUMNS);
            verifyPathTextField.setEditable(false);
            verifyPathTextField.setBackground(Color.WHITE);
            panel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            panel.add(selectFile);

            JButton browse = new JButton("Caută");
            browse.setActionCommand("verify_browse_file");
            browse.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    //parse file type
                    JFileChooser fc = new JFileChooser();
                    fc.setSelectedFile(new File(file));
                    fc.setDialogTitle("Alegeti fisier");
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int ret = fc.showOpenDialog(null);
                    if (ret != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    try {
                        if (!fc.getSelectedFile().exists()) {
                            return;
                        }
                        verifyPathTextField.setText(fc.getSelectedFile().getCanonicalPath());
                        file = verifyPathTextField.getText();
                        // The second argument is false here, where the sign panel passes true.
                        sf = new SignatureFile(file,false);
                        modifyVerifyGUI();
                        enableVerifyPanelButtons();
                        validate();   //need to repaint on screen
                        repaint();                        
                        // The result dialogs appear after validate and repaint, so the refreshed
                        // tree is already on screen behind them.
                        if(sf.isSignature){
                            JOptionPane.showMessageDialog(null, "Fişierul este de tip semnatură.");
                        } else{
                            JOptionPane.showMessageDialog(null, "Fişierul nu este de tip semnatură.");
                        }
                        //daca fisierul sau este modificat dupa semnare
                        if (root.getChildCount()>0){
                            if(!((SignerInfoHolder)((DefaultMutableTreeNode) root.getChildAt(0)).getUserObject()).isValidSignature()){
                                JOptionPane.showMessageDialog(null,"Fişierul pentru care s-a facut această semnatură a fost modificat");
                            }
                        }


                    } catch (IOException ex) {
                        MyLog.get().fine(ex.getMessage());
                        verifyPathTextField.setText("");
                        // Unlike the other browse handlers, this one also empties `file` on
                        // failure.
                        file = "";
                    }
                }
            });

            JPanel browsePannel = new JPanel(f);
            browsePannel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            browsePannel.add(verifyPathTextField);
            browsePannel.add(browse);

//add extract file button
            JPanel extractPanel = new JPanel(f);
            extractOrigFileButton = new JButton("Extrage fişier original");
            extractOrigFileButton.addActionListener(new ActionListener() {
                
                // Extraction runs only for a non-detached signature. A missing file, a detached
                // signature and a non-signature file each produce their own information dialog.
                public void actionPerformed(ActionEvent e) {
                    if (sf == null){
                        JOptionPane.showConfirmDialog(null, "Nu este selectat nici un fişier . ", "File error",JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
                    }
                    else if(sf.isSignature){ 
                        if (sf.isDetached()){  //TODO : set state's invariant rule : a sig file is allways set !
                            JOptionPane.showConfirmDialog(null,
                                "Fişierul este de tip semnatura detasata. Nu se poate extrage fişierul original.",
                                "File type error", JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
                        } else {
                            sf.saveOriginalFile();
                        }
                    } else {
                            JOptionPane.showConfirmDialog(null,
                                "Fişierul nu este de tip semnatură. Nu se poate extrage fişierul original.",
                                "File type error", JOptionPane.DEFAULT_OPTION,JOptionPane.INFORMATION_MESSAGE);
                    }
                }
            });
            extractOrigFileButton.setEnabled(false);
            extractOrigFileButton.setPreferredSize(new Dimension(VERIFY_BUTTONS_WIDTH, VERIFY_BUTTONS_HEIGTH));        
            extractPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            extractPanel.add(extractOrigFileButton);

//add export certificate button            
            JPanel certExportPanel = new JPanel(f);
            certExportButton = new JButton("Exportă Certificat");
            certExportButton.setActionCommand("cert-save");
            certExportButton.addActionListener(myListener);                        
            certExportButton.setEnabled(false);
            certExportButton.setPreferredSize(new Dimension(VERIFY_BUTTONS_WIDTH, VERIFY_BUTTONS_HEIGTH));
            certExportPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certExportPanel.add(certExportButton);

//add verify certificate button
            JPanel certVerPanel = new JPanel(f);
            certVerButton = new JButton("Verifică Certificat");
            certVerButton.setEnabled(false);
            certVerButton.setActionCommand("cert-verify");
            certVerButton.addActionListener(myListener);                        
            certVerButton.setPreferredSize(new Dimension(VERIFY_BUTTONS_WIDTH, VERIFY_BUTTONS_HEIGTH));            
            certVerPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certVerPanel.add(certVerButton);            

//add Continue signing button            
            JPanel continueSigningPanel = new JPanel(f);
            JButton continueSigningButton = new JButton("Adaugă Semnatură");

            continueSigningButton.addActionListener(new ActionListener() { //jump to signPanel and pass the path

                // Requires a loaded sf and a path field that names an existing file. The path
                // moves to the sign panel's static field, which is why that field can be filled
                // before getSignPanel builds the panel. The SignatureFile created for verifying
                // stays in sf and is reused for signing.
                public void actionPerformed(ActionEvent e) {
                    if (sf != null && !verifyPathTextField.getText().equals("") && new File(verifyPathTextField.getText()).exists()) {
                        pathTextField.setText(verifyPathTextField.getText());
                        verifyPathTextField.setText(""); //clean vefifyPanel
                        changeMainPanel(getSignPanel());
                        // Brings the combos in line with the file using the same steps as the sign
                        // browse handler. The earlier setText call left the verify field empty.
                        if (sf.getSaveFileType() == FileType.P7S) {
                            saveFormats.setSelectedIndex(0);
                        } else {
                            sigTypesCombo.setSelectedIndex(0); // embedded: p7m is back in the list
                            saveFormats.setSelectedIndex(1);
                        }
                        addTSCheckbox.setSelected(false);
                        certForSigning = null;
                        // changeMainPanel has just reset the visibility flag, so this call re-adds
                        // the split pane and refreshes the tree.
                        modifySignGUI(); //update screen with selected file
                        validate();   //need to repaint on screen
                        repaint();
                    }
                }
            });
            continueSigningButton.setPreferredSize(new Dimension(VERIFY_BUTTONS_WIDTH, VERIFY_BUTTONS_HEIGTH));
            continueSigningPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            continueSigningPanel.add(continueSigningButton);


            verifyPanel.add(panel);
            verifyPanel.add(browsePannel);
            verifyPanel.add(extractPanel);
            verifyPanel.add(certExportPanel);
            verifyPanel.add(certVerPanel);
            verifyPanel.add(continueSigningPanel);
            
            return verifyPanel;
        }
        return verifyPanel;
    }   
    
    /**
     * Five rows: label, path with browse, certificate label, certificate selection and the decrypt
     * button, which sends "decrypt" to the shared listener. Its browse handler only records the
     * path and does not widen the window.
     */
    public JPanel getDecryptPanel() {        
        if (decryptPanel == null) {
            FlowLayout f = new FlowLayout(FlowLayout.LEFT);
            decryptPanel = new JPanel();
            decryptPanel.setPreferredSize(new Dimension(CENTER_COMPONENT_WIDTH, CENTER_COMPONENT_HEIGHT));

            decryptPanel.setLayout(new GridLayout(5, 1));

            JPanel panel = new JPanel(f);
            JLabel selectFile = new JLabel("Selectează un fişier criptat:");
            selectFile.setFont(selectFile.getFont().deriveFont(Font.BOLD));                        
            decryptPathTextField = new JTextField();
            decryptPathTextField.setColumns(TEXT_FIELD_COLUMNS);
            decryptPathTextField.setEditable(false);
            decryptPathTextField.setBackground(Color.WHITE);
            panel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            panel.add(selectFile);
            if (new File(file).exists()) {
                decryptPathTextField.setText(file);
            }

            JButton browse = new JButton("Caută");
            browse.setActionCommand("decrypt_browse_file");
            browse.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    //parse file type
                    JFileChooser fc = new JFileChooser();
                    fc.setSelectedFile(new File(file));
                    fc.setDialogTitle("Alegeti fisier");
                    fc.setFileSelectionMode(JFileChooser.FILES_ONLY);
                    int ret = fc.showOpenDialog(null);
                    if (ret != JFileChooser.APPROVE_OPTION) {
                        return;
                    }
                    // Cancelling or choosing a missing file changes nothing. On IOException only
                    // the field is emptied.
                    try {
                        if (!fc.getSelectedFile().exists()) {
                            return;
                        }
                        decryptPathTextField.setText(fc.getSelectedFile().getCanonicalPath());
                        file = decryptPathTextField.getText();
                    } catch (IOException ex) {
                        MyLog.get().fine(ex.getMessage());
                        decryptPathTextField.setText("");
                    }
                }
            });

            JPanel browsePannel = new JPanel(f);
            browsePannel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            browsePannel.add(decryptPathTextField);
            browsePannel.add(browse);

            JLabel certLabel = new JLabel("Selectează certificat de decriptare");
            certLabel.setFont(certLabel.getFont().deriveFont(Font.BOLD));
            JPanel certLabelPanel = new JPanel(f);
            certLabelPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certLabelPanel.add(certLabel);
            
            decryptCertTextField = new JTextField();
            JPanel certSelectPanel = new JPanel(f);
            decryptCertTextField.setEditable(false);
            decryptCertTextField.setColumns(TEXT_FIELD_COLUMNS);

            JButton selectButton = new JButton("Selectează");
            selectButton.setActionCommand("decrypt_select_certificate");
            final JFrame parentFrame = this;
            // Same token worker pattern as the signing panels, but the result goes into
            // certForDecrypt and decryptCertTextField.
            selectButton.addActionListener(new ActionListener() {

                public void actionPerformed(ActionEvent e) {
                    final WaitIndicator waiter = new SpinningDialWaitIndicator(parentFrame);
                    new SwingWorker<Void, Void>() {

                        public Void doInBackground() {
                            Token.cleanInstance();
                            
                            certForDecrypt = Token.getInstance().getCertificate();
                            if (certForDecrypt != null) {
                                String subject = certForDecrypt.getSubjectX500Principal().toString();
                                int ci = subject.indexOf("CN=");
                                String cn = "";
                                if (subject.indexOf(",", ci) >= 0) {
                                    cn = subject.substring(subject.indexOf("=", ci) + 1, subject.indexOf(",", ci));
                                } else {
                                    cn = subject.substring(subject.indexOf("=", ci) + 1);
                                }
                                decryptCertTextField.setText(cn);
                            }
                            return null;
                        }

                        public void done() {
                            waiter.dispose();
                        }
                    }.execute();
                }
            });
            certSelectPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            certSelectPanel.add(decryptCertTextField);
            certSelectPanel.add(selectButton);

            JButton decryptButton = new JButton("Decriptează");
            decryptButton.setFont(decryptButton.getFont().deriveFont(Font.BOLD));
            decryptButton.setActionCommand("decrypt");
            decryptButton.addActionListener(myListener);

            JPanel decryptButtonPanel = new JPanel(f);
            decryptButtonPanel.add(Box.createRigidArea(new Dimension(INITIAL_PADDING, 0)));
            decryptButtonPanel.add(decryptButton);
            
            //end of list of components to add to decrypt pannel
            
            decryptPanel.add(panel);
            decryptPanel.add(browsePannel);            
            decryptPanel.add(certLabelPanel);
            decryptPanel.add(certSelectPanel);
            decryptPanel.add(decryptButtonPanel);
            
            return decryptPanel;
        }

        return decryptPanel;
    } 
       
    //only called once
    public JTabbedPane createTabbedPanel() {        
        if(tabbedPane == null){
            createTreePanel();
            setTreeRenderColors();   
            tabbedPane = new JTabbedPane(); //tabbed panels
            tabbedPane.setSize(FRAME_WIDTH, FRAME_HEIGTH);
            tabbedPane.setPreferredSize(new Dimension(FRAME_WIDTH,FRAME_HEIGTH));


            htmlPane = new JEditorPane();
            htmlPane.setEditable(false);
            htmlPane.setFont(new Font("Monospaced", Font.PLAIN, 12));
            htmlView = new JScrollPane(htmlPane);

            htmlSimplePane = new JEditorPane(); //simple pane
            htmlSimplePane.setEditable(false);
            htmlSimplePane.setFont(new Font("Monospaced", Font.PLAIN, 12));
            JScrollPane htmlSimpleView = new JScrollPane(htmlSimplePane);

            tabbedPane.add("Detalii certificat", htmlSimpleView);
            tabbedPane.add("Detalii complete", htmlView);
            
            return tabbedPane;
        }
        return tabbedPane;        
    }
    
        //Create a split pane with the two scroll panes in it.
    public  JSplitPane createSplitPanes(){
            createTabbedPanel();
            hsplitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT);
        
            hsplitPane.setLeftComponent(treeView);
            hsplitPane.setRightComponent(tabbedPane);

            //Provide minimum size for the tree in the split pane
            Dimension minimumSize = new Dimension(100, 50);
            treeView.setMinimumSize(minimumSize);
            hsplitPane.setDividerLocation(170);
            hsplitPane.setPreferredSize(new Dimension(FRAME_WIDTH, FRAME_HEIGTH));
            hsplitPane.setEnabled(false); //divider cannot be moved
            
            return hsplitPane;
    }
    
    
    /**
     * Must run after createMainPannel has created the five menu buttons and after
     * setMainPanelToMain has caused settingsButton to be created. Otherwise those fields are still
     * null here.
     */
    private void addListenerToButtons() {
        myListener = new DigiSignerActionListener(this);
        signButton.addActionListener(myListener);
        verifyButton.addActionListener(myListener);
        encryptButton.addActionListener(myListener);
        decryptButton.addActionListener(myListener);
        signPdfButton.addActionListener(myListener);
        settingsButton.addActionListener(myListener);
    }
    
    
    /**
     * The order matters: the screen size must be known before placing the window, the layout
     * manager is set before the panels are added, and the listener is attached only after the
     * buttons it needs exist. The window becomes visible last.
     */
    public DigiSignerUI(String file) {        
        super("DigiSigner");
        this.file = file;
        frameContentPane = getContentPane();


        // set the icon!        
        URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        setIconImage(img);
        
        SCREEN_WIDTH = Toolkit.getDefaultToolkit().getScreenSize().width;
        SCREEN_HEIGHT = Toolkit.getDefaultToolkit().getScreenSize().height;        
        
        setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE); //closes the application when closed
        setResizable(false);
        setSize(new Dimension(FRAME_WIDTH, FRAME_HEIGTH));
        
        // Places the window's top-left corner at a quarter of the screen width and height.
        setLocation(SCREEN_WIDTH/4, SCREEN_HEIGHT/4);        
        setLayout(new GridBagLayout());
        
        createMainPannel(); //creates the main pannel once       
        setMainPanelToMain();
        addListenerToButtons();
        setVisible(true);
        
        // hidden settings window opened with ctrl + alt + shift + scroll lock
        final DigiSignerUI digiSignerUI = this;
        ActionListener hiddenSettingsAcLis = new ActionListener() {

            public void actionPerformed(ActionEvent e) {
                new HiddenSettingsWindow(digiSignerUI).setVisible(true);
            }
        };
        
        KeyStroke stroke = KeyStroke.getKeyStroke(KeyEvent.VK_SCROLL_LOCK,
                InputEvent.CTRL_DOWN_MASK | InputEvent.SHIFT_DOWN_MASK | InputEvent.ALT_DOWN_MASK);
        rootPane = getRootPane();
        rootPane.registerKeyboardAction(hiddenSettingsAcLis, stroke, JComponent.WHEN_IN_FOCUSED_WINDOW);
        
    }
    
    
     /**
     * Displays a JFileChooser for the user to select where to save the file. If
     * a file exists in that location it will display a dialog and ask the user
     * if he wants to overwrite.
     */
    static void saveSignatureFile() {
        // sf must be non-null. The first proposed target is the envelope file for P7M and the
        // signature file otherwise. The loop keeps asking while the target exists, is not
        // writable, or is detached and clashes with a directory. An existing target can be
        // accepted by confirming the overwrite, and cancelling any chooser or the clash prompt
        // returns without saving.
        MyLog.get().finest("SaveSignatureFile");

        if (sf.isDirectory){ 
        }
        
        
        //TODO p7s for now no directories! should be fixed
        File signatureFile;
        if (sf.getSaveFileType() == SignatureFile.FileType.P7M) {
            signatureFile = sf.getEnvelopeFile();
        } else {
            signatureFile = sf.getSignatureFile();
        }

        

        JFileChooser fc = new JFileChooser();

        //save in directoryPath when it is set
        if (directoryPath != null) {
            // The default name is moved into directoryPath, joined with a backslash.
            signatureFile = new File(
                    directoryPath + "\\" + signatureFile.getName());
            MyLog.get().finest("signatureFile: " + signatureFile);
        }

        MyLog.get().finest("Fisierul poate fi salvat chiar daca nu a fost modificat daca va fi de tip .p7m iar fisierul de intrare este .p7s");

        MyLog.get().finest("Continuing with Save. Choosing path.");
        while (signatureFile.exists() || !UACServices.hasWritePermission(signatureFile)
                //New Check for detached files/dirs 
                || (sf.isDetached() && checkFileForExistingDirInPath(signatureFile))) {
            //check if file has write permission
            if (!UACServices.hasWritePermission(signatureFile)) {                
                UACServices.showWriteFailDialog();
            } //check if file exists and it's (or it has been renamed to) a dir
            else if (signatureFile.exists()
                    //New Checks for detached/dir. Allow dirName = fileName for non-detached files
                    && (!sf.isDetached() || (sf.isDetached()
                    && !checkFileForExistingDirInPath(signatureFile)))) {
                int ret = JOptionPane.showConfirmDialog(null,
                        "Fisierul selectat " + signatureFile.getAbsolutePath() + " exista deja. "
                        + "Doriti sa-l suprascrieti?", "Atentie!",
                        JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION) {
                    break;
                }
            }
            //set Path and Save!
            fc.setCurrentDirectory(new File("."));
            int ret = fc.showSaveDialog(null);
            if (ret != JFileChooser.APPROVE_OPTION) {
                return;
            }

            //precheck for file extensions
            signatureFile = fc.getSelectedFile();
            String extension = sf.getSaveFileType().getExtension();
            String fileName = signatureFile.getAbsolutePath();
            // The check applies to the full absolute path. The extension is added only if the user
            // agrees; declining keeps the chosen name as typed.
            if (!fileName.endsWith(extension)) {
                ret = JOptionPane.showConfirmDialog(null,
                        "Fisierul selectat " + signatureFile.getAbsolutePath() + " nu are extensia '" + extension + "'. "
                        + "Doriti sa o adaugati automat?",
                        "Atentie!",
                        JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION) {
                    signatureFile = new File(fileName + extension); //set extensionn only if user says so
                }
            }
            //New Checks for detached/dir. Allow dirName = fileName for non-detached files
            //break the loop only if file name doesnt repeat dirName of allready saved
            if (sf.isDetached() && checkFileForExistingDirInPath(signatureFile)) {
                ret = JOptionPane.showConfirmDialog(null,
                        "Numele fisierului nu trebuie sa corespundă cu numele unui director. Alegeti alt nume !",
                        "Atentie!",
                        JOptionPane.OK_CANCEL_OPTION
                );
                if (ret == JOptionPane.CANCEL_OPTION) {
                    return;
                }
            }
        }

        MyLog.get().finest("Saving as: " + signatureFile);
        sf.save(signatureFile);
    }  
    
    //checks if the given file has the same path as dir from same location
    //it can be used only for detached cases
    public static boolean checkFileForExistingDirInPath(File file) {
        try {
            String filePath = file.getCanonicalPath();
            if (filePath.lastIndexOf('.') != -1) {
                filePath = filePath.substring(0, filePath.lastIndexOf('.'));
            }
            if (new File(filePath).isDirectory()) {
                return true;
            } //return true when given path equlas a dirPath
        } catch (IOException e) {
            MyLog.get().fine(e.getMessage());
            return true;
        }
        return false;
    }    
    
    /**
     * Builds the tree once with an empty root label, which cleanAndUpdateTree later replaces with
     * the file name. Selection is limited to one node, the root starts selected, and selection
     * changes go to the shared listener.
     */
    public void createTreePanel() {
        if(tree == null){ //only need to create tree once
            root = new DefaultMutableTreeNode("");
            tree = new JTree(root);
            tree.getSelectionModel().setSelectionMode(TreeSelectionModel.SINGLE_TREE_SELECTION);
            treeView = new JScrollPane(tree);
            tree.setSelectionRow(0); //set the top node as selection on startup            
            tree.addTreeSelectionListener(myListener);
            
        }
    }
    
    /**
     * One renderer component paints every cell, so the non-selected text colour is set on each
     * call before the superclass paints: black for the root, red or dark green for
     * SignerInfoHolder nodes by signature validity, and blue for any other node. Selected cells
     * keep the default selection colour.
     */
    public void setTreeRenderColors(){
            tree.setCellRenderer(new DefaultTreeCellRenderer() {

                @Override
                public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected, boolean expanded,
                        boolean leaf, int row, boolean hasFocus) {                    
                    DefaultMutableTreeNode node = (DefaultMutableTreeNode) value;
                    if (!node.isRoot()) {
                        if (node.getUserObject() instanceof SignerInfoHolder) {
                            SignerInfoHolder holder = (SignerInfoHolder) node.getUserObject();
                            if (!holder.isValidSignature()) {
                                setTextNonSelectionColor(Color.RED);
                            } else {
                                setTextNonSelectionColor(Color.GREEN.darker());
                            }
                        } else {
                            setTextNonSelectionColor(Color.BLUE);
                        }
                    } else {
                        setTextNonSelectionColor(Color.BLACK);
                    }
                    return super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
                }
            });
    }
    
    
    /**
     * Asks user for the certificate to use Looks in accessible places to see
     * which are the certificates possible
     */
    public X509Certificate showCertificateLocationSelection() {
        final int LOCATION_KEYSTORE = 0;
        final int LOCATION_FILE = 1;
        final int LOCATION_TOKEN = 2;
        String[] optionList = new String[3];
        optionList[LOCATION_KEYSTORE] = "KeyStore - Other People";
        optionList[LOCATION_FILE] = "Fişier local";
        optionList[LOCATION_TOKEN] = "Dispozitiv Criptografic";
        String s = (String) JOptionPane.showInputDialog(
                this,
                "Alegeţi certificatul destinatarului:",
                "Certificat destinatar",
                JOptionPane.PLAIN_MESSAGE,
                null, optionList, optionList[LOCATION_KEYSTORE]);
        int location = LOCATION_KEYSTORE;        

        if ((s != null) && (s.length() > 0)) {
            if (s.equals(optionList[LOCATION_KEYSTORE])) {
                location = LOCATION_KEYSTORE;
            }
            if (s.equals(optionList[LOCATION_FILE])) {
                location = LOCATION_FILE;
            }
            if (s.equals(optionList[LOCATION_TOKEN])) {
                location = LOCATION_TOKEN;
            }
            MyLog.get().finest("Selecting Certificate from: " + s);

            switch (location) {
                case LOCATION_KEYSTORE: {
                    try {
                        HashMap<String, X509Certificate> certs = new HashMap<String, X509Certificate>();
                        ArrayList<String> aliasOptions = new ArrayList<String>();
                        CertificateFactory cf = CertificateFactory.getInstance("X.509");

                        // Each entry is expected to be a byte array holding one encoded X.509
                        // certificate. The map is keyed by subject name, so a later certificate
                        // with an equal name replaces the earlier one in it.
                        Object[] ret = Registry.getCertificates("ADDRESSBOOK");
                        for (Object crt : ret) {
                            byte[] crtBytes = (byte[])crt;
                            X509Certificate cert = (X509Certificate) cf
                                    .generateCertificate(new ByteArrayInputStream(crtBytes));
                            String name = BasicInfoHolder
                                    .getSubjectFromPrincipal(cert.getSubjectX500Principal()
                                    .getName());
                            certs.put(name, cert);
                            aliasOptions.add(name);
                        }
                        if (aliasOptions.size() == 0) {
                            CustomDialog.showMessageDialog(
                                    null,
                                    "Error",
                                    ErrorCode.NoCertificateInKeystore.toString(),
                                    ErrorLoggingUtility.getActionDetails());
                            return null;
                        }                        
                        String alias = ListDialog.showDialog(null, null, "Certificate KeyStore", "Alegeţi un certificat", 
                                aliasOptions.toArray(new String[aliasOptions.size()]), aliasOptions.get(0), aliasOptions.get(0));
                        // An empty alias from the list dialog is treated as no choice.
                        if(alias.equals("")){
                            return null;
                        }
                        return certs.get(alias);
                    } catch (CertificateException e) {
                        MyLog.get().fine(e.getMessage());                        
                        return null;
                    }
                }
                case LOCATION_FILE: {
                    JFileChooser fc = new JFileChooser();
                    int aprove = fc.showOpenDialog(this);
                    if (aprove == JFileChooser.APPROVE_OPTION) {
                        File certFile = fc.getSelectedFile();
                        try {
                            // try-with-resources closes the stream on success and on failure.
                            // Parse errors and I/O errors each show their own error code.
                            try (InputStream inStream = new FileInputStream(certFile)) {
                                CertificateFactory cf = CertificateFactory.getInstance("X.509");
                                return (X509Certificate) cf.generateCertificate(inStream);
                            }
                        } catch (CertificateException e) {
                            MyLog.get().fine("Error reading Certificate from Disk");
                            CustomDialog.showMessageDialog(
                                    null,
                                    "Error",
                                    ErrorCode.NotACertificate.toString(),
                                    ErrorLoggingUtility.getActionDetails());                            
                        } catch (IOException e) {
                            MyLog.get().fine(e.getMessage() + " " + certFile.getAbsolutePath());
                            CustomDialog.showMessageDialog(
                                    null,
                                    "Error",
                                    ErrorCode.CannotOpenFile.toString(),
                                    ErrorLoggingUtility.getActionDetails());                            
                        }
                        return null;
                    }
                    return null;
                }
                case LOCATION_TOKEN: { //CONSIDER_REFACTORING : all signing methods do token check with worker thread
                    Token.cleanInstance();                    
                    return Token.getInstance().getCertificate();
                }
                default:
                    return null;
            }
        }
        return null;
    }
    
    /**
     * Shows the current recipients for removal. A null result is only logged and leaves the list
     * unchanged; otherwise the remaining certificates replace the list and the panel redraws.
     */
    public void showRecipientRemoveWindow() {
        CustomCheckboxDialog c = new CustomCheckboxDialog(this, "Stergere recipient", certificatesPanel.getCertificatesList());
        ArrayList<BasicInfoHolder> remaining = c.getRemainingCertificates();
        if (remaining == null) {
            MyLog.get().severe("error deleting recipients . remaining certificates is null");
        } else {
            certificatesPanel.setCertificatesList(remaining);
            certificatesPanel.refresh();
        }
    }
    
    /**
     * Recurses depth-first and expands each child path before its parent. For root→A→A1 it expands
     * A→A1, then A, then root. JTree ignores expandPath on a leaf, so visiting leaves has no
     * effect.
     */
    public void expandAllNodes(JTree tree, TreePath parent) {
        TreeNode node = (TreeNode) parent.getLastPathComponent();
        if (node.getChildCount() > 0) {
            for (Enumeration e = node.children(); e.hasMoreElements();) {
                TreeNode n = (TreeNode) e.nextElement();
                TreePath p = parent.pathByAddingChild(n);
                expandAllNodes(tree, p);
            }
        }
        tree.expandPath(parent);
    } 
    
    /**
     * Verifies certificate's validity and promts to user
     */
    static void verifyCertificate(X509Certificate cert) {
        try {
            CertificateVerifier.verifyCertificate(cert);
        } catch (CertificateVerificationException exc) {
            MyLog.exception(exc);
            ErrorLoggingUtility.addAction(exc.getMessage());
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la verificarea certificatului:\n" + exc.getMessage(),
                    ErrorLoggingUtility.getActionDetails());
            return;
        }
        JOptionPane.showMessageDialog(null, "Certificatul este valid");
    }
    
    /**
     * Saves the selected certificate to disk in .crt format
     */
    static void saveCertificate(X509Certificate cert) {
        JFileChooser fc = new JFileChooser();
        File file;
        boolean accepted;
        do {
            int ret = fc.showSaveDialog(null);
            if (ret != JFileChooser.APPROVE_OPTION) {
                return;
            }
            file = fc.getSelectedFile();
            if(!file.getName().endsWith(".crt")) {
                ret = JOptionPane.showConfirmDialog(null,
                                "Fisierul selectat " + file.getName() + " nu are extensia '.crt'. " +
                                "Doriti sa o adaugati automat?",
                                "Atentie!",
                                JOptionPane.YES_NO_OPTION);
                if (ret == JOptionPane.YES_OPTION) {
                    file = new File(file.getAbsolutePath() + ".crt");
                }
            }

            accepted = true;
            if (!UACServices.hasWritePermission(file)) {
                accepted = false;
                UACServices.showWriteFailDialog();
            } else if (file.exists()) {
                ret = JOptionPane.showConfirmDialog(null,
                        "Fisierul selectat " + file.getName() + "exista deja. " +
                        "Doriti sa-l suprascrieti?",
                        "Atentie!",
                        JOptionPane.YES_NO_OPTION);
                if (ret != JOptionPane.YES_OPTION) {
                    accepted = false;
                }
            }
        } while (!accepted);
        
        MyLog.get().info("Selected file: " + file.getName());             

        try {
            // getEncoded returns the certificate's DER encoding, which is written unchanged to the
            // chosen file.
            byte[] data = cert.getEncoded();
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(data);
                out.flush();
            }
        } catch (CertificateEncodingException exc) {
            MyLog.exception(exc);
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la salvare certificat: " + exc.getMessage(),
                    ErrorLoggingUtility.getActionDetails());            
        } catch (IOException exc) {
            MyLog.exception(exc);
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la salvare certificat: " + exc.getMessage(),
                    ErrorLoggingUtility.getActionDetails());            
        } 
    }    
    
    /**
     * The algorithm comes from algorithmsMap using the combo label, and the recipients from
     * certificatesPanel. A null or empty result writes nothing and shows nothing. After a
     * successful write the application exits.
     */
    public void encryptFile() {
        String option = (String) algorithms.getSelectedItem();
        ASN1ObjectIdentifier algorithm = algorithmsMap.get(option);
        X509Certificate[] certs = certificatesPanel.getCertificates();

        try {
            byte[] result = Encryptor.encrypt(file, certs, algorithm);
            // For example, "/d/a.txt" gives the default "/d/a.txt.p7e". Answering Yes when that
            // file does not exist and is writable skips the loop and writes it directly.
            String outputFileName = file + ".p7e";
            if (result != null && result.length > 0) {
                try {

                    JFileChooser fc = new JFileChooser();
                    File outFile = new File(outputFileName);
                    
                    int save = JOptionPane.showConfirmDialog(null,
                            "Salvati fisierul ca " + outFile.getAbsolutePath() + " ? Sau alegeti alta cale de salvare .",
                            "Cale salvare fisier!",
                            JOptionPane.YES_NO_OPTION);                    

                    // Closing the dialog cancels; No forces the chooser through the loop condition
                    // below.
                    if (save == JOptionPane.CLOSED_OPTION ){
                        return;
                    }

                    while ((outFile.exists()
                            || !UACServices.hasWritePermission(outFile)) || save == JOptionPane.NO_OPTION) { //User optional!
                        
                        //User optional!
                        if (outFile.exists() && save != JOptionPane.NO_OPTION) {
                            int ret = JOptionPane.showConfirmDialog(null,
                                    "Fisierul " + outFile.getAbsolutePath() + " exista deja. "
                                    + "Doriti sa-l suprascrieti?", "Atentie!",
                                    JOptionPane.YES_NO_OPTION);
                            if (ret == JOptionPane.YES_OPTION) {
                                break;
                            }
                        }
                        //Permissions check. Check for write permission
                        if (!UACServices.hasWritePermission(outFile)) {                            
                            UACServices.showWriteFailDialog();
                        }
                        //now set Path, with precheck for file extensions
                        fc.setCurrentDirectory(new File("."));
                        int ret = fc.showSaveDialog(null);
                        if (ret != JFileChooser.APPROVE_OPTION) {
                            return;
                        }

                        //precheck for file extensions
                        outFile = fc.getSelectedFile();
                        outputFileName = outFile.getAbsolutePath();
                        String extension = ".p7e";
                        if (!outputFileName.endsWith(extension)) {
                            ret = JOptionPane.showConfirmDialog(null, "Fisierul selectat " + outFile.getAbsolutePath() + " nu are extensia '" + extension + "'. "
                                    + "Doriti sa o adaugati automat?",
                                    "Atentie!",
                                    JOptionPane.YES_NO_OPTION);
                            if (ret == JOptionPane.YES_OPTION) {
                                outFile = new File(outputFileName + extension); //set extensionn only if user says so  
                            }
                        }
                        // Setting save to CANCEL_OPTION removes the No term from the loop
                        // condition, so the loop now repeats only while the chosen file exists or
                        // is not writable.
                        save = JOptionPane.CANCEL_OPTION; //a path was chosen, stop forcing a new choice
                    }

                    // This stream variable shadows the `file` field within the try block.
                    try (FileOutputStream file = new FileOutputStream(outFile)) {
                        file.write(result);
                    }
                    JOptionPane.showMessageDialog(null, "Fişier " + outFile.getAbsolutePath() + " criptat cu succes!",
                            "Succes", JOptionPane.INFORMATION_MESSAGE);
                    // The application ends right after a successful encryption, so this screen is
                    // not reused afterwards.
                    System.exit(0);
                } catch (FileNotFoundException e) {
                    MyLog.get().severe(e.getMessage());
                    CustomDialog.showMessageDialog(
                            null,
                            "Error",
                            ErrorCode.CannotOpenFile.toString(),
                            ErrorLoggingUtility.getActionDetails());                    
                    return;
                } catch (IOException e) {
                    MyLog.get().severe(e.getMessage());
                    CustomDialog.showMessageDialog(
                            null,
                            "Error",
                            ErrorCode.CannotOpenFile.toString(),
                            ErrorLoggingUtility.getActionDetails());                    
                    return;
                }
            }
        } catch (CertificateEncodingException e1) {
            MyLog.exception(e1);
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la criptare: " + e1.getMessage(),
                    ErrorLoggingUtility.getActionDetails());            
        } catch (CMSException e1) {
            MyLog.exception(e1);
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la criptare: " + e1.getMessage(),
                    ErrorLoggingUtility.getActionDetails());            
        } catch (IOException e1) {
            MyLog.exception(e1);
            CustomDialog.showMessageDialog(
                    null,
                    "Error",
                    "Eroare la criptare: " + e1.getMessage(),
                    ErrorLoggingUtility.getActionDetails());            
        }
    }
    
   
  
}
