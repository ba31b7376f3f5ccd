/*
 * Hessian client proxy that adds the Hessian content type to each outgoing call, plus any token
 * and extra headers that AuthContext holds when the headers are built.
 */
package app.crawler;

import java.net.URL;
import java.util.Map;
import java.util.Set;

/**
 * 关联认证信息
 * 
 *
 */
public class AuthHessianProxy extends com.caucho.hessian.client.HessianProxy {
	protected AuthHessianProxy(URL url, HessianProxyFactory factory, Class<?> type) {
		super(url, factory, type);
	}

	@Override
	protected void addRequestHeaders(com.caucho.hessian.client.HessianConnection request) {
		request.addHeader("Content-Type", "x-application/hessian");
		
		// Authorization is sent only when a token is set.
		String token = AuthContext.getToken();
		if(token != null)
			request.addHeader("Authorization", token);
		
		Map map = AuthContext.getExtraHeaders();
		if(map != null) {
			for(String key : (Set<String>) map.keySet()) {
				request.addHeader(key, (String) map.get(key));
			}
		}
	}

}
