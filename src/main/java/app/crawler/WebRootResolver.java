/*
 * Resolves the servlet context's root resource to a URI string at init and returns it from
 * getName; if the conversion fails, the error is logged and the value stays null.
 */
package app.crawler;

import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

import javax.servlet.ServletContext;

public class WebRootResolver implements AppInitializer {

	private String baseUrl;

	@Override
	public void init(ServletContext context) {
		URL url;
		try {
			url = context.getResource("/");
			URI uri = url.toURI();
			baseUrl = uri.toString();
		} catch (MalformedURLException | URISyntaxException e) {
			AppLog.error("getResource '/'", e);
		}
	}

	@Override
	public String getName() {
		return baseUrl;
	}
}
