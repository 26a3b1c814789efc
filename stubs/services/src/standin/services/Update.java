/*
 * Stand-in for the vendor's update server: GET <update_server_url>LATEST and <version>.zip
 * give the files of that name in a folder ($DIGISIGNER_PROFILE/update-server/ for Services); 404 when missing.
 */
package standin.services;

import java.io.File;
import java.nio.file.Files;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

public class Update implements HttpHandler {
	private final File dir;

	public Update(File dir) {
		this.dir = dir;
	}

	@Override
	public void handle(HttpExchange ex) {
		File f = new File(dir, new File(ex.getRequestURI().getPath()).getName());
		try {
			Services.reply(ex, 200, "application/octet-stream", Files.readAllBytes(f.toPath()));
		} catch (Exception e) {
			Services.reply(ex, 404, "text/plain", ("no " + f.getName()).getBytes());
		}
	}
}
