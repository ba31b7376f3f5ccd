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

		ServiceContainer service = ServiceLocator.getInstance().getServiceContainer();

		CrawlTaskHelper helper = CrawlTaskHelper.getInstance();
		helper.setRequest(request);
		helper.setResponse(response);

		Map<String, String> cookieMap = readCookies(helper.getRequest());
		boolean auth = checkAccess(cookieMap, request, response, service);
		if (!auth) {
			response.sendError(401, Messages.getMessage("authorized.errors"));
		} else {
			TimeZone.setDefault(service.getSettings().getTimeZone());
			chain.doFilter(req, res);

			helper.release();
		}
	}
}
