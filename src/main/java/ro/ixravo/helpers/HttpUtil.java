/*
 * Opens a URL connection. Plain http gets a default connection. https gets a connection through an
 * optional proxy read from HKCU and a TLS socket factory built from the token's key managers, so
 * the client can present its certificate. Any other scheme is logged and returns null, which
 * callers have to handle.
 */
package ro.ixravo.helpers;

import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.KeyManager;
import javax.net.ssl.SSLContext;

import ro.dalrofen.jnitools.Registry;
import ro.ixravo.signer.MyLog;
import ro.ixravo.token.Token;

public class HttpUtil {
	public static HttpURLConnection getConnection(URL url) throws Exception {		
		HttpURLConnection conn = null;		
		if (url.getProtocol().equals("http")){
			return (HttpURLConnection) url.openConnection();
		}
		if (!url.getProtocol().equals("https")){
			MyLog.get().severe("URL "+url+" must use https");
			return null;
		}			
		// Proxy settings are optional: an empty host or port skips them, and a port such as "abc"
		// or "70000" is logged and caught, so the connection goes direct.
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
		Token token = Token.getInstance();
		KeyManager[] kms = token.getKeyManagers();			
		SSLContext ctx = SSLContext.getInstance("TLS");
    	// Null trust managers and a null random select the JSSE defaults; only the client key
    	// material comes from the token.
    	ctx.init(kms, null, null);
    		
		if (proxy != null){
			conn = (HttpURLConnection) url.openConnection(proxy);						
		} else {
			conn = (HttpURLConnection) url.openConnection();
		}
		
		((HttpsURLConnection)conn).setSSLSocketFactory(ctx.getSocketFactory());
		return conn;
	}
}
