/*
 * Runs a small Swing window that fetches a certificate for a hardware token and writes it onto the
 * token through a PKCS#11 library loaded in the constructor. Clicking Download reads a base URL
 * from the Windows registry and asks for the PIN. A SwingWorker thread then gets a challenge
 * string from the server and signs it with the private key in slot 0. It sends the challenge, the
 * signature, the typed token id and the token's hardware id to the server, and receives an X.509
 * certificate. The certificate is stored on the token under an id derived from the public key
 * modulus. Most token calls are followed by die(), which reads the token's last error and ends the
 * process on a negative code.
 */
package ro.ixravo.signer;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.Image;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;
import javax.swing.SwingWorker;

import net.sourceforge.furbelow.spinner.SpinningDialWaitIndicator;
import net.sourceforge.furbelow.spinner.WaitIndicator;

import org.bouncycastle.asn1.pkcs.PKCSObjectIdentifiers;
import org.bouncycastle.asn1.pkcs.RSAPublicKey;
import org.bouncycastle.asn1.x509.AlgorithmIdentifier;
import org.bouncycastle.asn1.x509.SubjectPublicKeyInfo;
import org.bouncycastle.util.encoders.Base64;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.tokenlib.ErrorCode;
import ro.ixravo.tokenlib.JToken;

public class CertificateDonwloadUI extends JFrame implements ActionListener{

	JLabel label;
	JTextField tokenIdTextField;
	JButton download;
	JToken token;
	
	/**
	 * Last error code read from the token by die(); a negative value means the previous token call
	 * failed.
	 */
	int lastError;
	
	/**
	 * Picks the PKCS#11 library path for the running OS. On Windows it tries two case spellings of
	 * the System32 path under %WinDir% and returns the first one that exists; on Linux or Unix it
	 * uses one fixed /usr/lib path. Any other OS, or a missing file, yields null, which the
	 * constructor passes straight to loadLibrary.
	 */
	private static String detectLibrary()
	{
		String osName = System.getProperty("os.name").toLowerCase();

		if (osName.indexOf("win") >= 0)
		{
			/* the PKCS#11 library is looked up in the Windows system directory */
		    String winDir = System.getenv("WinDir"); 
		    String[] possibleArray = 
		    		new String[] { winDir+"\\System32\\eTPKCS11.dll", winDir+"\\system32\\eTPKCS11.dll"}; 
		    
		    for (String path : possibleArray) 
			{
		    if (new File(path).exists())
		    {
		    	return path;
		    }
			}
		    return null;
		} 
		
		else if (osName.indexOf("nux") >= 0 || osName.indexOf("nix") >= 0) 
		{
			//LINUX
			String name = "/usr/lib/libeTPkcs11.so";
			
			if (new File(name).exists())
			{
		    	return name;
			}
		    else 
		    {
		    	return null;
		    }
		}
		else
		{
			return null;
		}
	}

	
	/**
	 * Builds a fixed 250x100 frame with the token id row stacked under the label, then creates the
	 * JToken and loads the detected library. A negative error after loading is only shown in a
	 * dialog; the window still opens.
	 */
	public CertificateDonwloadUI() {
		super("Download Certificat");

		
		//Logo
		URL url = ClassLoader.getSystemResource("ro/ixravo/resources/ixravo.png");
		
		Image img = Toolkit.getDefaultToolkit().createImage(url);
		setIconImage(img);
		
		
		setSize(new Dimension(250,100));

		label = new JLabel("Introduceti TokenId:");
		label.setFont(label.getFont().deriveFont(Font.BOLD));
		tokenIdTextField = new JTextField();
		tokenIdTextField.setColumns(16);
		download = new JButton("Download");
		// The frame itself handles the click through actionPerformed, which starts the whole
		// download flow.
		download.addActionListener(this);
		
		JPanel p1 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		JPanel p2 = new JPanel(new FlowLayout(FlowLayout.LEFT));
		
		p1.add(label);
		p2.add(tokenIdTextField);
		p2.add(Box.createRigidArea(new Dimension(10, 0)));
		p2.add(download);
		
		BoxLayout bl = new BoxLayout(getContentPane(), BoxLayout.PAGE_AXIS);
		setLayout(bl);
		
		add(p1);
		add(p2);
		
		
		// Closing the window ends the JVM; the error paths below also end it with System.exit
		// rather than returning to the frame.
		setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);
		setResizable(false);
	    setLocation(new Point(300, 300));
			
		token = new JToken();
		token.loadLibrary(detectLibrary());
	    
        int lastError = token.getError();
        if (lastError < 0)
        {
            JOptionPane.showMessageDialog(null, "Error: " + ErrorCode.getMessage(lastError));
        }
	}
	
	/**
	 * Acts as the error barrier after each token step. On a negative code it logs the code and
	 * shows a wrong-PIN message for the LOGIN code or a generic message otherwise, then exits the
	 * process. A zero or positive code returns normally, so callers simply continue.
	 */
	public void die() {
		lastError = token.getError();
		if (lastError < 0)
		{
			MyLog.get().severe("ERROR_CODE : " + lastError);
			if (lastError == ErrorCode.LOGIN.getCode()){
				JOptionPane.showMessageDialog(null, "Pin incorect !");
			} else {
				JOptionPane.showMessageDialog(null,"Error: " + ErrorCode.getMessage(lastError) + "\n" +
							"Contactati administratorul !");
			}

			System.exit(0);
		}
	}

	/**
	 * Rescans the slots and reads the info of slot 0, returning element 2 trimmed as the hardware
	 * id, or "" when that element is null. The slot count is only logged, so the token is expected
	 * in slot 0.
	 */
	public String getTokenHardwareId(){
		token.refreshSlots();
		die();
		int tokens = token.getSlotCount();
		die();
		MyLog.get().info("Found  " + tokens + " tokens");
		String[] infos = token.tokenInfo(0);
		String hardwareId;
		if(infos[2] != null){
			hardwareId = infos[2].trim();
			MyLog.get().info("Found Hardware id: " + hardwareId);
			return hardwareId;
		}
		else return "";
		
	}
	
	@Override
	public void actionPerformed(ActionEvent e) {
		actualizeazaCertificat();
	}
	
	/**
	 * Reads the 2048-bit modulus of "IxravoPublicKey" in slot 0 and returns it as a Base64
	 * SubjectPublicKeyInfo, or "" if encoding fails.
	 */
	public String getPublicKey(String pin)
	{
		token.refreshSlots();
		die();
		int count = token.getSlotCount();
		die();
		
		if(count == 0){
			JOptionPane.showMessageDialog(null, "Nu s-a gasit nici un token in USB");
		}
		
		int slotId = 0;

		token.tokenInfo(0)[2].trim();
		byte[] modulus = token.getRSAPubKey(slotId, JToken.KEY_SIZE_2048, pin, "IxravoPublicKey");
		
		die();
		StringBuffer sb = new StringBuffer();
		// Hex-encodes the modulus so BigInteger reads it as an unsigned magnitude. For example,
		// bytes {0x80, 0x01} become "8001" = 32769, whereas new BigInteger(byte[]) would read the
		// same bytes as a negative number.
		for (byte b : modulus) {
            sb.append(String.format("%02x", b));
        }
		MyLog.get().info("modulus: " + sb.toString());
		BigInteger pubKeyModulus = new BigInteger(sb.toString(), 16);
		
		// The exponent is fixed at 65537, not read from the token, so the encoded key matches the
		// token's key only when that key uses this exponent.
		BigInteger pubKeyExponent = new BigInteger("65537");
		try {
			return getPublicKeyBase64(pubKeyModulus, pubKeyExponent);
		} catch (IOException e) {
			MyLog.exception(e);
			return "";
		}
	}

	/**
	 * Wraps modulus and exponent in a PKCS#1 RSAPublicKey and pairs it with the rsaEncryption
	 * algorithm identifier in a SubjectPublicKeyInfo. It returns the DER bytes as Base64 text, the
	 * same content as the body of a PEM public key.
	 */
	public  String getPublicKeyBase64(final BigInteger modulus, final BigInteger exponent) throws IOException {
		//		we have to have the public key ASN Encoded.
		final RSAPublicKey tPubKey = new RSAPublicKey(modulus, exponent);

		AlgorithmIdentifier tAlgId = new AlgorithmIdentifier(PKCSObjectIdentifiers.rsaEncryption, null);

		SubjectPublicKeyInfo tSPKI = new SubjectPublicKeyInfo(tAlgId, tPubKey);

		byte[] s =tSPKI.getEncoded();
		return new String(Base64.encode(s));
	}
	
    /**
     * Appends the verify endpoint to the base URL, so u must end with a slash. The whole response
     * body is read as the challenge, one char per byte, so only single-byte text survives
     * unchanged. On any failure it shows a dialog and exits, so the null return after System.exit
     * is never reached.
     */
    public String getChallangeFromServer(String u){
    	u = u + "enroll-service.php?verify=1";
		try {
			URL url = new URL(u);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            InputStream is = conn.getInputStream();
            StringBuilder sb = new StringBuilder();

            int x;

            while ((x = is.read())!= -1){
                sb.append((char)x);
            }
            is.close();
            MyLog.get().info(sb.toString());
            return sb.toString();
		} catch (Exception e) {
			MyLog.get().severe("Eroare primire String pentru semnare"+e.getMessage());
            JOptionPane.showMessageDialog(null, "Eroare: Error receiving Challange String");
			System.exit(0);
			return null;
		}
    }
    
    /**
     * Runs on the event thread. It reads the base URL from the registry value cert_download_url,
     * prompts for the PIN, then hands all network and token work to a SwingWorker while a spinning
     * indicator covers the frame.
     */
    private void actualizeazaCertificat(){
    	final String startUrl = Registry.getValue("HKLM", "Software\\DigiSigner", "cert_download_url");
    	if(startUrl == null){
    		MyLog.get().severe("Could not read certificate download url from Registry");
            JOptionPane.showMessageDialog(null, "Eroare accesare Windows Registry. Contactati Administratorul !");
			System.exit(0);
    	}
        JPasswordField pwd = new JPasswordField(15);
        // An empty PIN field leaves the PIN as a single space; Cancel or closing the dialog exits
        // the program.
        String PIN = " ";
        pwd.setRequestFocusEnabled(true);

		/* Asks for PIN */
		int res = JOptionPane.showConfirmDialog(this, pwd, "Introduceti codul PIN:",
	                      JOptionPane.OK_CANCEL_OPTION);
	    if(res!=JOptionPane.OK_OPTION) {
	        System.exit(0);
	  	  }
		else if(pwd.getPassword().length!=0) PIN = new String(pwd.getPassword());
		
		// Copied into a final local so the anonymous worker can capture it.
		final String pin = PIN;
		
		final WaitIndicator waiter = new SpinningDialWaitIndicator(this);
		
		new SwingWorker<Void, Void>()
        {
			@Override
			public Void doInBackground()     
        	{  
				// This same challenge string goes into the ses parameter below, and its signature
				// into ses_enc.
				String toSign = getChallangeFromServer(startUrl);
						
				/* Signing the string from server */
				byte[] resp = token.signWithPrivateKey(0, toSign, pin, "IxravoPrivateKey");
				
				die();
				
				MyLog.get().info("Signing String from Server");
				
				/* Preparing the Base64 data format */
				
				String signedString = "";
				
				try{
					// Base64 output can contain '+', '/' and '=', which must be percent-encoded to
					// keep their meaning inside a query string.
					signedString = URLEncoder.encode(new String(Base64.encode(resp)),"UTF-8");
					die();
				}catch(UnsupportedEncodingException e)
				{
					MyLog.get().severe("Error Encoding");
                    JOptionPane.showMessageDialog(null, "Eroare : Encoding Error!");
					System.exit(0);
				}
				
				/* Obtain the Hardware ID from token */
				String hw = getTokenHardwareId();
				die();
				
				
				//Get Cod from UI obj
				String cod = tokenIdTextField.getText();
				//Send data to server and get the certificate
				//(ses = plaintext string, ses_enc = enc string)
				String url = startUrl+"enroll-service.php?check=1&ses="+ URLEncoder.encode(toSign, StandardCharsets.UTF_8) + "&ses_enc="+signedString+
					"&code="+URLEncoder.encode(cod, StandardCharsets.UTF_8)+"&hw="+hw;
				MyLog.get().info("Download url: "+ url);
	            HttpURLConnection conn = null;
	            
				try {
					URL certUrl = new URL(url);
	                conn = (HttpURLConnection) certUrl.openConnection();
				} catch (MalformedURLException e) {
					MyLog.get().severe("Bad URL"+e.getMessage());
                    JOptionPane.showMessageDialog(null, "Eroare : Bad URL!");
				}catch (IOException e)
				{
					MyLog.get().severe(e.getMessage());
                    JOptionPane.showMessageDialog(null, "Eroare : Connection error!");
				}
	            // getCertificate returns null on any connect, read or parse failure, which leads
	            // to the dialog and exit below.
	            X509Certificate c = getCertificate(conn);
	            
	            if ( c == null )
	            {
                    JOptionPane.showMessageDialog(null, "Certificatul nu a putut fi descarcat !\n" +
                                "Nu a fost generat sau " +
                                "Token Id este gresit!");
					System.exit(0);
	            }
	            
	            MyLog.get().info("Got Certificate: "+ c.getSubjectX500Principal().getName());
	            
				/* Put the certificate on the token */
				try {
					 // Reads the modulus again with the same slot, key size, PIN and label that
					 // getPublicKey uses, so the id is computed from the same public key.
					 byte[] modulus = token.getRSAPubKey(0, JToken.KEY_SIZE_2048, pin, "IxravoPublicKey");

		            StringBuffer sb = new StringBuffer();
		            for (byte b : modulus) {
		                sb.append(String.format("%02x", b));
		            }
		            MyLog.get().info("Got modulus from token: "+sb.toString());

		            // the CKA_ID is the SHA-1 digest of the public key modulus
		            byte[] bytes = DigestUtils.getDigestedByteArray(modulus, "SHA-1");
		            
		            sb = new StringBuffer();
		            for (byte b : bytes) {
		                sb.append(String.format("%02x", b));
		            }
		            MyLog.get().info("Certificate CKA_ID : "+sb.toString());
		            // Stores the DER certificate and the DER subject name in slot 0, each with its
		            // byte length, under the 20-byte SHA-1 id.
		            token.putCertificate(c.getEncoded(), c.getEncoded().length, 
		            		c.getSubjectX500Principal().getEncoded(), c.getSubjectX500Principal().getEncoded().length, 0,pin,
		            		bytes,bytes.length);
		            die();
				} catch (Exception e) {
					MyLog.exception(e);
		            
		            JOptionPane.showMessageDialog(null, "Certificatul nu a putut fi pus pe token. " +
		                                                        "Va rugam contactati Administratorul!");
					System.exit(0);
				}
				MyLog.get().info("Successfully downloaded and updated certificate on token");
	            
	            JOptionPane.showMessageDialog(null, "Certificatul a fost instalat cu succes pe token !");
				waiter.dispose();
	            System.exit(0);

			return null;
        	}
			@Override
			public void done()
			{
				// On success the process has already exited inside doInBackground. This cleanup
				// only matters if the worker ends without exiting, for example by throwing an
				// unchecked exception.
				waiter.dispose();
			}
        }.execute();
		
    }
    /**
     * Returns the MD5 of the label's bytes, taken in the platform default charset, as 32 lowercase
     * hex digits, or null if MD5 is unavailable.
     */
    public static String getStringMD5(String label)
    {
    	String md5 = "";
		byte[] bytes = label.getBytes() ;
		
		MessageDigest md = null;
		try {
			md = MessageDigest.getInstance("MD5");
		} catch (NoSuchAlgorithmException e) {
			MyLog.exception(e);
			return null;
		}

		byte[] thedigest = md.digest(bytes);
	        
		for (int i =0; i <thedigest.length; i++) {
			// Adding 0x100 forces three hex digits so that substring(1) keeps a leading zero. For
			// example, byte 0x0a gives 0x10a, then "10a", then "0a".
			md5 += Integer.toString( ( thedigest[i] & 0xff ) + 0x100, 16).substring( 1 );
	    }
		return md5;
    }


    /**
     * Connects, parses one X.509 certificate from the response body and returns it. Each stage
     * logs its exception and returns null instead of throwing. An HTTP error status makes
     * getInputStream throw, which also yields null.
     */
    public X509Certificate getCertificate(HttpURLConnection conn) {
        X509Certificate cert;

        /* Try to open connection */
        try {
            conn.connect();
        } catch (Exception e) {
        	MyLog.get().severe("Error oppening connection: ");
        	MyLog.exception(e);
            return null;
        }

        /* Try to get Input Stream */
        InputStream inStream;
        try {
            inStream = conn.getInputStream();
        } catch (IOException e) {
        	MyLog.get().severe("Error getting Input Stream from connection: ");
        	MyLog.exception(e);
            return null;
        }


        /* Try to create Certificate Factory */
        CertificateFactory cf;
        try {
            cf = CertificateFactory.getInstance("X.509");
        } catch (CertificateException e) {
        	MyLog.get().severe("Error creating certificate factory: ");
        	MyLog.exception(e);
            return null;
        }

        /* Try to generate Certificate */
        try {
            cert = (X509Certificate) cf.generateCertificate(inStream);
            inStream.close();
        } catch (CertificateException e) {
        	MyLog.exception(e);
            return null;
        } catch (IOException e) {
        	MyLog.exception(e);
            return null;
        }
        return cert;
    }
}
