/*
 * Stand-in for the vendor's servers: one program on loopback. Its ports come from the
 * program's digisigner.properties (http: tsa_url's port, https: renew_url's port).
 * Usage: Services serve
 */
package standin.services;

import java.net.InetSocketAddress;
import java.net.URL;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

public class Services {

	public static Properties properties() throws Exception {
		Properties p = new Properties();
		p.load(Services.class.getResourceAsStream("/digisigner.properties"));
		return p;
	}

	/** The request's query parameters, decoded; a name without "=" has the value "". */
	public static Map<String, String> query(HttpExchange ex) throws Exception {
		Map<String, String> q = new HashMap<>();
		for (String kv : String.valueOf(ex.getRequestURI().getRawQuery()).split("&"))
			q.put(URLDecoder.decode(kv.split("=", 2)[0], "UTF-8"), kv.contains("=") ? URLDecoder.decode(kv.split("=", 2)[1], "UTF-8") : "");
		return q;
	}

	/** Sends a whole response and closes the exchange. */
	public static void reply(HttpExchange ex, int status, String type, byte[] body) {
		try {
			ex.getResponseHeaders().set("Content-Type", type);
			ex.sendResponseHeaders(status, body.length);
			ex.getResponseBody().write(body);
		} catch (java.io.IOException e) {
			e.printStackTrace();
		}
		ex.close();
	}

	public static void main(String[] args) throws Exception {
		Properties p = properties();
		HttpServer http = HttpServer.create(new InetSocketAddress("localhost", new URL(p.getProperty("tsa_url")).getPort()), 0);
		// contexts: one line each
		http.createContext("/enroll-service.php", new Enroll());
		http.createContext("/ocsp", new Ocsp());
		http.createContext("/crl", new Crl());
		http.createContext("/tsa", new Tsa());
		http.createContext("/update/", new Update(new java.io.File(TestCa.dir().getParentFile(), "update-server")));
		http.start();
		Renew.start(new URL(p.getProperty("renew_url")).getPort());
		System.out.println("services listening");
	}
}
