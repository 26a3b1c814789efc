/*
 * Runs a Swing panel for certificate renewal: it signs and uploads three kinds of documents,
 * downloads a new X.509 certificate, and installs a certificate on the token from either that
 * download or a chosen file. Each button's action command is routed through actionPerformed to one
 * handler. Every network call goes through getSecureConnection, which builds a TLS context from
 * the token's key managers and can route through an HTTP proxy. The server reports its outcome in
 * the X-Certificate-Renew-Status header, which getStatusErrorCode turns into an ErrorCode. Shared
 * state is the properties loaded by the constructor and the cert field. That field is filled by a
 * successful download, and only that download enables the save and automatic-update buttons, so
 * downloading must come before saving or updating.
 */
package ro.ixravo.signer;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLEncoder;
import java.security.KeyPair;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.filechooser.FileNameExtensionFilter;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.token.Token;

/**
 * The panel is its own ActionListener, so every button reports back to actionPerformed with the
 * command string set in the constructor.
 */
public class Renew extends JPanel implements ActionListener {
    /**
     * Loaded once in the constructor; only renew_url is read from it, and it is the base of both
     * the upload and the download URLs.
     */
    private Properties properties;
    /**
     * Held as fields so descarcaCertificat can enable save and actual after a successful download.
     */
    private JButton actual, descarca, save, trimite1, trimite2,
    trimite3, actualManual;
    /**
     * Check-mark labels start disabled, which shows them greyed, and are enabled to mark a
     * finished step: label1 to label3 for the three uploads, label5 for automatic update and
     * label6 for manual update.
     */
    private JLabel label1, label2, label3, label5, label6;
    /**
     * Holds the last certificate parsed by descarcaCertificat and stays null until one is. The
     * automatic update guard in actionPerformed tests it, and the save action passes it on.
     */
    private X509Certificate cert;

    /**
     * Integer values of the X-Certificate-Renew-Status header; 0 is the only value that counts as
     * success.
     */
    public static final int STATE_SUCCESS = 0;
    public static final int STATE_INVALID_REQUEST = 1;
    public static final int STATE_AUTH_ERROR = 2;
    public static final int STATE_RENEW_NOT_FOUND = 3;
    public static final int STATE_NOT_ISSUED = 4;
    public static final int STATE_GENERIC_ERROR = 5;

    /**
     * return the ErrorCode of renew process based on HTTP header value
     * @param status Header state value
     * @return The error code of certificate renewal
     */
    public static ErrorCode getStatusErrorCode(int status) {
    	ErrorCode errCode;
    	
    	// Success maps to null, so callers test for null rather than for a specific code; for
    	// example, header "3" yields RenewNotFound and "0" yields null.
    	switch (status) {
    		case STATE_SUCCESS:
    			errCode = null;
				break;
    		case STATE_INVALID_REQUEST:
    			errCode = ErrorCode.RenewInvalidRequest;
    			break;
    		case STATE_AUTH_ERROR:
    			errCode = ErrorCode.RenewAuthError;
    			break;
    		case STATE_RENEW_NOT_FOUND:
    			errCode = ErrorCode.RenewNotFound;
    			break;
    		case STATE_NOT_ISSUED:
    			errCode = ErrorCode.RenewNotIssued;
    			break;
    		case STATE_GENERIC_ERROR:
    			errCode = ErrorCode.RenewGenericError;
    			break;
    		// Any value outside 0 to 5, such as 7 or -1, is treated like STATE_GENERIC_ERROR, so
    		// any failure yields a non-null code.
    		default:
    			errCode = ErrorCode.RenewGenericError;
    	}
    	
    	return errCode;
    }
    
    public Renew() {
        // Every network action needs renew_url, so a missing or unreadable resource shows a dialog
        // and ends the process with status 1. A missing resource passes null to load, which throws
        // and lands in the same catch.
        try {
            properties = new Properties();
            properties.load(getClass().getResourceAsStream("/digisigner.properties"));
        } catch (Exception e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this,
                "Fisierul de proprietati nu a fost gasit");
            System.exit(1);
        }

        // setup the GUI
        JPanel panel = new JPanel();
        // Zero rows and two columns means rows grow as needed, pairing each button with the
        // component added right after it: the three uploads with their labels, descarca with save,
        // actual with label5, and actualManual with label6.
        GridLayout layout = new GridLayout(0, 2);
        panel.setLayout(layout);

        // Create the resized green check mark
        URL url = ClassLoader.getSystemResource("ro/ixravo/resources/succes.png");
        Image img = Toolkit.getDefaultToolkit().createImage(url);
        // A width of 20 with a height of -1 scales the image while keeping its aspect ratio.
        img = img.getScaledInstance(20, -1, Image.SCALE_SMOOTH);
        // One icon is shared by all five labels; each label's enabled flag alone decides whether
        // it shows greyed or in colour.
        ImageIcon icon = new ImageIcon(img);

        // create the button
        trimite1 = new JButton("Trimite Declaratie");
        trimite1.setMinimumSize(new Dimension(160, 200));
        // This command string must match the one tested in actionPerformed, or the button does
        // nothing.
        trimite1.setActionCommand("trimite_declaratie");
        trimite1.addActionListener(this);
        trimite1.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(trimite1);

        // label for images
        label1 = new JLabel(icon);
        label1.setEnabled(false);
        panel.add(label1);

        trimite2 = new JButton("Trimite Contract");
        trimite2.setMinimumSize(new Dimension(160, 200));
        trimite2.setActionCommand("trimite_contract");
        trimite2.addActionListener(this);
        trimite2.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(trimite2);

        label2 = new JLabel(icon);
        label2.setEnabled(false);
        panel.add(label2);

        trimite3 = new JButton("Trimite Act de Identitate");
        trimite3.setMinimumSize(new Dimension(160, 200));
        trimite3.setActionCommand("trimite_copie_buletin");
        trimite3.addActionListener(this);
        trimite3.setAlignmentX(Component.LEFT_ALIGNMENT);
        panel.add(trimite3);

        label3 = new JLabel(icon);
        label3.setEnabled(false);
        panel.add(label3);

        descarca = new JButton("Descarca Certificat");
        descarca.setActionCommand("descarca");
        descarca.addActionListener(this);
        panel.add(descarca);

        save = new JButton("Salveaza");
        save.setActionCommand("salveaza");
        save.addActionListener(this);
        // Stays disabled until descarcaCertificat parses a certificate, so saving never starts
        // with a null cert.
        save.setEnabled(false);
        panel.add(save);

        // Add the actualiz cert button on the latest line
        actual = new JButton("Actualizeaza Certificat Automat");
        actual.setActionCommand("actualizeaza");
        actual.addActionListener(this);
        actual.setEnabled(false);
        panel.add(actual);

        label5 = new JLabel(icon);
        label5.setEnabled(false);
        panel.add(label5);
        
        actualManual = new JButton("Actualizeaza Certificat Manual");
        actualManual.setActionCommand("actualizeaza_man");
        actualManual.addActionListener(this);
        // Enabled from the start, because the manual path reads its certificate from a file and
        // needs no download.
        panel.add(actualManual);
        
        label6 = new JLabel(icon);
        label6.setEnabled(false);
        panel.add(label6);

        add(panel);
    }

    // handle all the actions
    @Override
    public void actionPerformed(ActionEvent e) {
        // Commands are matched as exact strings, and a command that matches none of them is
        // ignored.
        String command = e.getActionCommand();

        // Actualizeaza manual certificat button was pressed
        if (command.equals("actualizeaza_man")) {
            MyLog.get().info("Actualizare manuala");
            actualizeazaManualCertificat();
            return;
        }
        
        // Upload declaratie button was pressed
        if (command.equals("trimite_declaratie")) {
            MyLog.get().info("Trimit declaratie");
            System.out.println("Trimit declaratie");
            trimiteItem(0);
            return;
        }

        // Upload contract button was pressed
        if (command.equals("trimite_contract")) {
            MyLog.get().info("Trimit contract");
            System.out.println("Trimit contract");
            trimiteItem(1);
            return;
        }

        // Upload document identitate button was pressed
        if (command.equals("trimite_copie_buletin")) {
            MyLog.get().info("Trimit copie buletin");
            System.out.println("Trimit copie buletin");
            trimiteItem(2);
            return;
        }

        // Download certificat button was pressed
        if (command.equals("descarca")) {
            MyLog.get().info("Descarca certificat nou");
            System.out.println("Descarca certificat nou");
            descarcaCertificat();
            return;
        }

        // Actualiz certificat button was pressed
        if (command.equals("actualizeaza")) {
            // Guards the automatic update even though actual is only enabled after a download,
            // because actualizeazaCertificat dereferences cert directly.
            if (cert == null) {
                JOptionPane.showMessageDialog(this,
                    "Descarcati certificatul mai intai!");
                return;
            }
            MyLog.get().info("Actualizeaza certificat");
            System.out.println("Actualizeaza certificat");
            actualizeazaCertificat();
            return;
        }

        // Save button was pressed
        if (command.equals("salveaza")) {
            MyLog.get().info("Salveaza certificat");
            System.out.println("Salveaza certificat");
            // cert is non-null here, because save is enabled only after descarcaCertificat has
            // assigned it.
            DigiSignerUI.saveCertificate(cert);
            return;
        }
    }

    /**
     * Get a secure connection to URL
     * @param url The URL to connect to
     * @return Handle for this connection.
     */
    private HttpURLConnection getSecureConnection(URL url) {
        HttpURLConnection conn = null;

        //This must be an HTTPS URL.
        if (!url.getProtocol().equals("https")) {
            MyLog.get().severe("URL " + url + " must use https");
            return null;
        }

        //Check if the connection has to be made by a Proxy server
        Proxy proxy = null;
        // A proxy is used only when both registry values are non-empty; for example, port "8080"
        // becomes 8080, while "80a" is logged and the connection goes direct.
        try {
            String host = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_host");
            String port = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_port");

            if (!host.equals("") && !port.equals("")) {
                int portNum = Integer.parseInt(port);
                proxy = new Proxy(Proxy.Type.HTTP,
                        new InetSocketAddress(host, portNum));
            }
        } catch (NumberFormatException e) {
            MyLog.get().severe("Error parsing port number as integer");
        } catch (SecurityException e) {
            MyLog.get().severe("SecurityException: " + e.getMessage());
        } catch (java.lang.IllegalArgumentException e) {
            MyLog.get().severe("IllegalArgumentException: " + e.getMessage());
        }

        //Open the connection
        try {
            // The token's key managers supply the client certificate for the TLS handshake.
            // Passing null trust managers and a null random source to init selects the platform
            // defaults.
            Token token = Token.getInstance();
            KeyManager[] kms = token.getKeyManagers();

            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(kms, null, null);

            if (proxy != null) {
                conn = (HttpURLConnection) url.openConnection(proxy);
            } else {
                conn = (HttpURLConnection) url.openConnection();
            }

            ((HttpsURLConnection) conn).setSSLSocketFactory(ctx.getSocketFactory());
        } catch (Exception e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this,
                "Eroare la conectarea catre: " + url);
        }

        return conn;
    }

    /**
     * Sends the specified file.
     * @param file The file to upload
     * @return true if the file was uploaded, false if it wasn't
     */
    private boolean trimiteFisier(File file, int index) {
        // Signs the file, uploads the signed bytes, then decides success from both the HTTP status
        // and the renewal status header; trimiteItem lights the matching label only on true.
        MyLog.get().finest("file " + file + " index " + index);

        String signedFileType = "";
        byte[] p7mContent = null;

        /* Generate the P7M file */
        try {
            // The signed content is built fully in memory before any connection opens, so a
            // signing failure returns false without contacting the server.
            SignatureFile sf = new SignatureFile(file.getAbsolutePath(), false);
            sf.setEncapsulate(true);
            sf.addSignature(true);
            p7mContent = sf.getEncoded();
        } catch (IOException e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this, "Eroare la generarea semnaturii");
            return false;
        }

        // Indexes 0, 1 and 2 choose the update query values used by trimiteItem's three buttons;
        // any other index leaves the value empty.
        switch (index) {
            case 0:
                signedFileType = "declaratie";
                break;
            case 1:
                signedFileType = "contract";
                break;
            case 2:
                signedFileType = "ci";
                break;
        }

        MyLog.get().finest("fileType " + signedFileType);

        try {
            // Get secure HTTP connection
            String originalFilename = URLEncoder.encode(file.getName(), "UTF-8");
            HttpURLConnection conn = getSecureConnection(new URL(properties.getProperty("renew_url")
                    + "?update=" + signedFileType + "&filename=" + originalFilename));
            if (conn == null) {
                return false;
            }

            // Specify that application will send data
            conn.setDoOutput(true);
            // Must always use POST for uploads
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-type", "application/x-pkcs7-mine");
            // Specify how much data will be sent
            conn.setRequestProperty("Content-length", Integer.toString(p7mContent.length));

            // Getting the output stream opens the connection; asking for the response code
            // afterwards completes the request and reads the reply.
            OutputStream out = conn.getOutputStream();

            // Write the output to the connection
            out.write(p7mContent);

            //Ensure everything is output
            out.flush();

            //If there was a problem with the upload then display it now.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.get().warning("Upload failed: " + conn.getResponseCode()
                        + " " + conn.getResponseMessage());
                JOptionPane.showMessageDialog(this,
                    "Eroare raspuns server: " + conn.getResponseCode());
                return false;
            } else {
                // Even on 200, a missing header or a non-zero status counts as failure and is
                // shown through CustomDialog. A non-numeric header throws NumberFormatException,
                // which the outer catch reports as an upload error.
                String renewStatus = conn.getHeaderField("X-Certificate-Renew-Status");
                if (renewStatus != null) {
                	ErrorCode e = getStatusErrorCode(Integer.parseInt(renewStatus));
                	if (e != null) {
                		CustomDialog.showMessageDialog(null, "Error", e.toString(), ErrorLoggingUtility.getActionDetails());
                		return false;
                	}
                } else {
                	CustomDialog.showMessageDialog(null, "Error", ErrorCode.RenewMissingStatusHeader.toString(), ErrorLoggingUtility.getActionDetails());
                	return false;
                }
                
                MyLog.get().info("Upload successful: " + file.getPath());
            }
        } catch (Exception e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this, "Eroare la trimitere fisier .p7m");
            return false;
        }

        return true;
    }

    /**
     * Send the specified item to the server
     * @param index Index of the item to be sent.
     *      0 - declaratie
     *      1 - contract
     *      2 - copie buletin
     */
    private void trimiteItem(int index) {
        File file = null;

        // open a file chooser for the user
        JFileChooser fc = new JFileChooser();
        // Removing the accept-all filter limits the chooser to the listed types: PDF for every
        // item, plus image formats for index 2.
        fc.setAcceptAllFileFilterUsed(false);
        fc.addChoosableFileFilter(new FileNameExtensionFilter("PDF files (*.pdf)",
                    new String[] {"pdf"}));

        if (index == 2) {
            fc.addChoosableFileFilter(new FileNameExtensionFilter("GIF files (*.gif)",
                        new String[] {"gif"}));
            fc.addChoosableFileFilter(new FileNameExtensionFilter("TIFF files (*.tif, *.tiff)",
                        new String[] {"tif", "tiff"}));
            fc.addChoosableFileFilter(new FileNameExtensionFilter("JPG files (*.jpg, *.jpeg)",
                        new String[] {"jpg", "jpeg"}));
            fc.addChoosableFileFilter(new FileNameExtensionFilter("PNG files (*.png)",
                        new String[] {"png"}));
        }
        
        // Cancelling or closing the chooser returns without sending anything.
        int ret = fc.showOpenDialog(null);
        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // get the file name
        file = fc.getSelectedFile();
        if (file == null) {
            MyLog.get().info("Nu am incarcat nimic");
            return;
        } else {
            MyLog.get().info("Primesc fisierul: " + file.getPath());
        }

        // try to upload the file
        boolean sent = trimiteFisier(file, index);

        // mark item as sent
        if (sent) {
            switch (index) {
                case 0:
                    label1.setEnabled(true);
                    break;
                case 1:
                    label2.setEnabled(true);
                    break;
                case 2:
                    label3.setEnabled(true);
                    break;
            }
        }
    }

    /**
     * Requests renew_url with an empty download parameter, requires status header "0", and parses
     * the response body as an X.509 certificate into cert.
     */
    private void descarcaCertificat() {
        MyLog.get().finest("descarcaCertificat");

        try {
            // Get secure HTTP connection
            HttpURLConnection conn = getSecureConnection(new URL(properties.getProperty("renew_url")
                        + "?download="));
            if (conn == null) {
                return;
            }

            // Specify that application must receive data
            conn.setDoInput(true);
            
            // Set HTTP request method to GET
            conn.setRequestMethod("GET");

            // Connect to the server
            conn.connect();
            
            // Check response code
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                MyLog.get().finest("Eroare raspuns Server: "
                        + conn.getResponseCode() + " " + conn.getResponseMessage());
                JOptionPane.showMessageDialog(this,
                    "Eroare raspuns server: " + conn.getResponseCode());
                return;
            }

            // Check if renew is available
            String renewStatus = conn.getHeaderField("X-Certificate-Renew-Status");
            // Only the exact value "0" continues; any other value, such as "3", is reported as no
            // new certificate being available.
            if (!renewStatus.equals("0")) {
                MyLog.get().finest("Certificatul nou nu este disponibil");
                JOptionPane.showMessageDialog(this, "Certificatul nou nu este disponibil");
                return;
            }

            // Parse response
            CertificateFactory cf = CertificateFactory.getInstance("X.509");

            // Generate certificat form the HttpURLConnection
            try (InputStream certStream = conn.getInputStream()) {
                cert = (X509Certificate)
                        cf.generateCertificate(certStream);
                MyLog.get().info("Certificate = " + cert);
                System.out.println("Certificate = " + cert);
            } catch (Exception e) {
                MyLog.exception(e);
                JOptionPane.showMessageDialog(this,
                    "Certificatul descarcat este malformat");
                System.out.println("ErrorCode: " + e.getMessage());
                return;
            }

            // generare a certificat was successful
            // enable the Salveaza and Actualizeaza buttons
            save.setEnabled(true);
            actual.setEnabled(true);
        } catch (Exception e) {
            // cert here may be null, or may still hold a certificate from an earlier download.
            MyLog.get().info("Eroare la descarcare certificat" + cert);
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this, "Eroare la descarcare certificat");
        }
    }

    // Update the cerficate on the token
    private void actualizeazaCertificat() {
        // Compares the token key pair's public key with the downloaded certificate's key before
        // replacing anything. A mismatch is signalled by throwing, so it reaches the catch and its
        // key-mismatch message.
        Token token = Token.getInstance();
        KeyPair kp = token.getKeyPair();
        PublicKey pKey = kp.getPublic();

        try {
            if (!pKey.equals(cert.getPublicKey())) {
                throw new Exception();
            }

            // Update the certificate on the token
            if (token.replaceCertificate(cert)) {
                label5.setEnabled(true);
                JOptionPane.showMessageDialog(this,
                    "Certificatul a fost actualizat cu succes");
            }
        } catch (Exception e) {
            MyLog.exception(e);
            JOptionPane.showMessageDialog(this,
                "Cheia publica a noului certificat nu se potriveste cu cheia publica a token-ului");
        }
    }
    
    /*
     * Update the certificate on the token : input the certficat val.
     */
    public void actualizeazaManualCertificat() {
        // Loads a certificate from a chosen file and installs it only after it passes
        // verification, differs in serial from the token's certificate, expires no earlier, is
        // currently valid and carries the token's public key. The token's key is read before the
        // chooser opens.
        Token token = Token.getInstance();
        KeyPair kp = token.getKeyPair();
        PublicKey pKey = kp.getPublic();

        JFileChooser fc = new JFileChooser();
        int ret = fc.showOpenDialog(null);

        if (ret != JFileChooser.APPROVE_OPTION) {
            return;
        }

        // Cleared once a file is chosen, so the check mark reflects only this attempt.
        label6.setEnabled(false);

        /*
         * Create a factory for producing certificates
         */

        File certFile = fc.getSelectedFile();
        InputStream inStream;
        try {
            // A missing or unreadable file raises an IOException subclass, which stops the update
            // with a disk-read message.
            inStream = new FileInputStream(certFile);
        } catch (IOException e) {
            MyLog.get().severe("Error getting Input Stream for certificate " + e.getMessage());
            JOptionPane.showMessageDialog(null, "Eroare citire fisier de pe disk.");
            return;
        }
        CertificateFactory cf;

        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
        	MyLog.get().severe("Error creating certificate factory " + e.getMessage());
            JOptionPane.showMessageDialog(null, "Eroare incarcare certificat.");
            return;
        }

        /*
         * Generate a certificate object
         */
        X509Certificate cert;

        // The file stream is handed to try-with-resources, so it is closed after parsing whether
        // or not the parse succeeds.
        try (InputStream certStream = inStream) {
            cert = (X509Certificate) cf.generateCertificate(certStream);
        } catch (CertificateException e) {
        	MyLog.get().severe(e.getMessage());
            JOptionPane.showMessageDialog(null, "Eroare incarcare certificat. Verificati tipul fisierului.");
            return;
        } catch (IOException e) {
        	MyLog.get().severe(e.getMessage());
            JOptionPane.showMessageDialog(null, "Eroare incarcare fisier certificat.");
            return;
        }

        try {
            try {
                // A verification failure stops the update before any comparison with the token's
                // certificate.
                CertificateVerifier.verifyCertificate(cert);
            } catch (CertificateVerificationException e) {
            	MyLog.exception(e);
                JOptionPane.showMessageDialog(null, "Eroare verificare certificat.");
                return;
            }

           //check the certs serial number: user shouldn't install the same cert that is on token
           if (token.getCertificate().getSerialNumber().equals(cert.getSerialNumber())) {
                JOptionPane.showMessageDialog(null, "Certificatul ales are acelasi serial"
                    + " number cu cel existent pe token.");
                return;
           }

           //check certs validity
           if (token.getCertificate().getNotAfter().after(cert.getNotAfter())) {
                JOptionPane.showMessageDialog(null, "Certificatul ales are valabiliatea"
                    + " mai mica decat cel existent pe token.");
                return;
           }
           
           //check if cert is valid
           try {
                // Validity is checked against the local system clock, which is why both messages
                // ask the user to check date and time settings.
                cert.checkValidity();
           } catch (CertificateExpiredException e) {
        	   MyLog.exception(e);
                JOptionPane.showMessageDialog(null, "Certificatul este expirat. \nVa"
                    + " rugam sa verificati setarile de timp si data ale calculatorului"
                    + " dumneavoastra.");
                return;
           } catch (CertificateNotYetValidException e) {
        	   MyLog.exception(e);
                JOptionPane.showMessageDialog(null, "Certificatul nu este inca valid."
                    + " \nVa rugam sa verificati setarile de timp si data ale calculatorului "
                    + "dumneavoastra.");
                return;
           }
            
           //check certs pub key
            if (!pKey.equals(cert.getPublicKey())) {
                throw new Exception();
            }

           // Update the certificate on the token
           if (token.replaceCertificate(cert)) {
            label6.setEnabled(true);
            JOptionPane.showMessageDialog(this, "Certificatul a fost actualizat cu succes");
           }
        } catch (Exception e) {
        	MyLog.exception(e);
            JOptionPane.showMessageDialog(this, "Cheia publica a noului certificat nu se"
                    + " potriveste cu cheia publica a token-ului");
        }
    }
}
