/*
 * Obtains an RFC 3161 time-stamp token for signature bytes from the TSA named in a bundled
 * properties file. buildTimeStamp hashes the input with SHA-256 unless it is already hashed. It
 * posts a time-stamp query through an optional registry-configured proxy, using the token's key
 * managers for https, and validates the reply against the request. Handled failures are logged,
 * recorded as actions, shown in a dialog and returned as null. The properties are loaded once
 * during static initialization and shared through getProperties.
 */
package ro.ixravo.helpers;

import com.itextpdf.text.pdf.codec.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.Proxy;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.util.Properties;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import org.bouncycastle.tsp.TSPAlgorithms;
import org.bouncycastle.tsp.TSPException;
import org.bouncycastle.tsp.TimeStampRequest;
import org.bouncycastle.tsp.TimeStampRequestGenerator;
import org.bouncycastle.tsp.TimeStampResponse;
import org.bouncycastle.tsp.TimeStampToken;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.signer.CustomDialog;
import ro.ixravo.signer.ErrorCode;
import ro.ixravo.signer.ErrorLoggingUtility;
import ro.ixravo.signer.MyLog;
import ro.ixravo.token.Token;

public class TimeStampUtil {
	/**
	 * Read for tsa_url and for the two timeout keys, which are given in seconds.
	 */
	static Properties properties;

	static {
		try {
			// A missing or unreadable resource shows an error dialog and ends the JVM, so later
			// code can rely on properties being loaded.
			properties = new Properties();
			properties.load(TimeStampUtil.class.getResourceAsStream("/digisigner.properties"));
		} catch (Exception e) {
			MyLog.exception(e);
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.PropertiesFileNotFind.toString(),
					ErrorLoggingUtility.getActionDetails());
			System.exit(1);
		}
	}
	

	/**
	 * Hashes the given bytes here before requesting the stamp; returns null on any handled
	 * failure.
	 */
	public static TimeStampToken buildTimeStamp(byte[] signature) {
		return buildTimeStamp(signature, false);
	}

	// hashed: signature is already the SHA-256 imprint (as iText's TSAClient gives it)
	public static TimeStampToken buildTimeStamp(byte[] signature, boolean hashed) {
		try {
			MessageDigest md = MessageDigest.getInstance("SHA-256", "BC");
			// With hashed true the input is used as the imprint as is, so it has to be a SHA-256
			// digest to match the algorithm declared in the request.
			byte[] digest = hashed ? signature : md.digest(signature);
			URL url = new URL(properties.getProperty("tsa_url"));
			System.out.println(url);
			TimeStampRequestGenerator gen = new TimeStampRequestGenerator();
			// Asks the TSA to include its signing certificate in the token.
			gen.setCertReq(true);
			SecureRandom.getInstance("SHA1PRNG");
			// The nonce is the current time in milliseconds; validate later checks that the reply
			// echoes it.
			TimeStampRequest req = gen.generate(TSPAlgorithms.SHA256, digest,
					BigInteger.valueOf(System.currentTimeMillis()));
			byte[] reqData = req.getEncoded();
			
			// Same proxy lookup as HttpUtil: an empty host or port, a non-numeric port, or an
			// out-of-range one such as 70000 leaves the connection direct.
			Proxy proxy = null;
			try {
				String proxyHost = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_host");
				String proxyPort = Registry.getValue("HKCU", "Software\\DigiSigner", "proxy_port");
				if (!proxyHost.equals("") && !proxyPort.equals("")){
					int port = Integer.parseInt(proxyPort);	
					proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress(proxyHost, port));
				}
			} catch (NumberFormatException e) {
				MyLog.get().severe("Error parsing port number as integer");
			} catch (SecurityException e) {
				MyLog.get().severe("SecurityException: "+e.getMessage());			
			} catch (IllegalArgumentException e){
				MyLog.get().severe("IllegalArgumentException: "+e.getMessage());
			}
			
			HttpURLConnection conn;
			// Only https gets the token-backed socket factory; an http URL connects without client
			// credentials.
			if (url.getProtocol().equals("https")){
				Token token = Token.getInstance();
				KeyManager[] kms = token.getKeyManagers();
				SSLContext ctx = SSLContext.getInstance("TLS");
		    	ctx.init(kms, null, null);
				if (proxy != null){
					conn = (HttpURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}				
				((HttpsURLConnection)conn).setSSLSocketFactory(ctx.getSocketFactory());
			} else {
				if (proxy != null){
					conn = (HttpURLConnection) url.openConnection(proxy);
				} else {
					conn = (HttpURLConnection) url.openConnection();
				}
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setRequestProperty("Content-type", "application/timestamp-query");
			conn.setRequestProperty("Content-length", String.valueOf(reqData.length));
			conn.setRequestProperty("Content-Transfer-Encoding", "binary");
			// Timeouts are configured in seconds; e.g. tsa_connect_timeout=30 becomes 30000 ms.
			conn.setConnectTimeout(Integer.valueOf(properties.getProperty("tsa_connect_timeout"))*1000);
			conn.setReadTimeout(Integer.valueOf(properties.getProperty("tsa_read_timeout"))*1000);
			OutputStream out = conn.getOutputStream();
			out.write(reqData);
			out.flush();
			// A non-200 reply is logged, added to the action trail and shown to the user before
			// returning null.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK){
				MyLog.get().info("Server response: "+conn.getResponseCode()+" "+conn.getResponseMessage());
				ErrorLoggingUtility.addAction("Server response: "+conn.getResponseCode()+" "+conn.getResponseMessage());
				// show alert
				CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotAccessTimeServer.toString(),
						ErrorLoggingUtility.getActionDetails());
				return null;
			}
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int bytesRead = 0;
			// Copies until read returns -1; a zero-byte read appends nothing and the loop
			// continues.
			while ((bytesRead = in.read(buffer, 0, buffer.length)) >= 0) {
				baos.write(buffer, 0, bytesRead);
			}
			in.close();
			byte[] respBytes = baos.toByteArray();			
			String encoding = conn.getContentEncoding();			
			// A base64 Content-Encoding means the body is text, so it is decoded to bytes before
			// parsing.
			if (encoding != null && encoding.equalsIgnoreCase("base64")) {
				respBytes = Base64.decode(new String(respBytes));
			}					
			TimeStampResponse response = new TimeStampResponse(respBytes);
			// validate throws TSPException when the reply does not match the request, such as a
			// different nonce or imprint; that exception is handled below like the others.
			response.validate(req);
			return response.getTimeStampToken();
			
		} catch (ProtocolException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (MalformedURLException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (IOException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (NoSuchAlgorithmException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (TSPException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (NoSuchProviderException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		} catch (KeyManagementException e){
			MyLog.exception(e);
			ErrorLoggingUtility.addAction(e.getMessage());
			// show alert
			CustomDialog.showMessageDialog(null, "Error", ErrorCode.CannotCreateTimeStamp.toString(),
					ErrorLoggingUtility.getActionDetails());
		}
		// null signals a failure that has already been reported to the user.
		return null;
	}
	
	/**
	 * Returns the shared instance itself, so changes made through it affect later buildTimeStamp
	 * calls.
	 */
	public static Properties getProperties() {
		return properties;
	}
	
	
}
