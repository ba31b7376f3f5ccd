/*
 * Binds the request and response to the current WebContext, checks the request's cookies through
 * checkAccess, and either answers 401 or sets the default time zone from config and passes the
 * request down the chain.
 */
package app.crawler;

import java.io.IOException;
import java.util.Map;
import java.util.TimeZone;

import javax.servlet.FilterChain;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class AuthFilter extends AuthFilter2 {
	@Override
	public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest request = (HttpServletRequest) req;
		HttpServletResponse response = (HttpServletResponse) res;

		AppContext context = ServiceLocator.getInstance().getContext();

		WebContext webContext = WebContext.current();
		webContext.setRequest(request);
		webContext.setResponse(response);

		Map<String, String> cookieMap = readCookies(webContext.getRequest());
		boolean auth = checkAccess(cookieMap, request, response, context);
		if (!auth) {
			webContext.clear();
			response.sendError(401, Messages.get("authorized.errors"));
		} else {
			// TimeZone.setDefault changes the default for the whole JVM, not only this request, so
			// every thread sees the configured zone afterwards.
			TimeZone.setDefault(context.getConfig().getTimeZone());
			try {
				chain.doFilter(req, res);
			} finally {
				// Runs in finally so the bound request is cleared even when a later filter or
				// servlet throws.
				webContext.clear();
			}
		}
	}
}
