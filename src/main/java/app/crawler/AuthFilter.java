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

		AppContext service = ServiceLocator.getInstance().getContext();

		WebContext helper = WebContext.current();
		helper.setRequest(request);
		helper.setResponse(response);

		Map<String, String> cookieMap = readCookies(helper.getRequest());
		boolean auth = checkAccess(cookieMap, request, response, service);
		if (!auth) {
			helper.clear();
			response.sendError(401, Messages.get("authorized.errors"));
		} else {
			TimeZone.setDefault(service.getConfig().getTimeZone());
			try {
				chain.doFilter(req, res);
			} finally {
				helper.clear();
			}
		}
	}
}
