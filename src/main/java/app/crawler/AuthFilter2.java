/*
 * Binds each request and response to the thread's WebContext, copies the NC_LANG cookie into the
 * context language, runs the rest of the chain and clears the context afterwards. checkAccess
 * makes a separate decision. It lets through any URI outside /_ah/remote and the listed remote
 * paths. Otherwise it admits only the configured owner or listed users, named by a username
 * decoded from the NC_ENCRYPTAUTH cookie.
 */
package app.crawler;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;

public class AuthFilter2 implements Filter {

    /**
     * Remote paths that checkAccess admits without a user check; they hold no wildcard, so
     * matchesPattern compares each as a whole path.
     */
    private static final String[] exemptPaths = new String[]{
    		"/_ah/remote/API110",
    		"/_ah/remote/API111",
    		"/_ah/remote/API130",
    		"/_ah/remote/API201",
    		"/_ah/remote/API202",
    		"/_ah/remote/API122",
    };

    @Override
    public void init(FilterConfig filterConfig) {
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse, FilterChain filterChain) throws IOException, ServletException {
    	WebContext wctx = WebContext.current();
    	wctx.setRequest((HttpServletRequest)servletRequest);
    	wctx.setResponse((HttpServletResponse)servletResponse);
    	
    	Map cookieMap = readCookies(wctx.getRequest());
  		if(cookieMap != null && !cookieMap.isEmpty()){
  			if(cookieMap.containsKey("NC_LANG"))
  				wctx.setLanguage((String)cookieMap.get("NC_LANG"));
  		}
  		// The finally clears the context even when a later filter or servlet throws, so this
  		// request's state is not left on the thread.
  		try {
  			filterChain.doFilter(servletRequest, servletResponse);
  		} finally {
  			wctx.clear();
  		}
    }
    
    protected boolean checkAccess(Map<String,String> cookieMap, HttpServletRequest request, HttpServletResponse response, AppContext context){
    	
		boolean exempt = true;
		String requestUri = request.getRequestURI();
		if(matchesPattern("/_ah/remote/*", requestUri)){
			exempt = false;
			for(String p : exemptPaths){
    			if(!StringUtils.isEmpty(p) && matchesPattern(p, requestUri)){
    				exempt = true;
    				break;
    			}
    		}
		}
		
		if(exempt){return true;}
		
		String publickey = "MIGfMA0GCSqGSIb3DQEBAQUAA4GNADCBiQKBgQCX3in6jf6meBnVoObNSuljkPBaUIpaZj1ZsZTOCzpD0QCHNmwxMdVfrit0nsSlln39+4OIBO5DVfR+kv0Ajom5b7DHqdkgfPZnj3eS3ov/Gaew7psPF8Jmkw0k1R8fL4Flc5OAlHL7Hrsm+5E+UKy07DVdVQsZLSzzNCP+B6SFhQIDAQAB";
		String username = null;
		if(cookieMap != null && !cookieMap.isEmpty() && cookieMap.containsKey("NC_ENCRYPTAUTH")){
			if(publickey != null){
				try {
					username = new String(Base64Util.decodeWithKey(publickey, cookieMap.get("NC_ENCRYPTAUTH")));
				} catch (Exception e) {
					AppLog.error(e.getMessage());
					return false;
				}
			}
		 }
		 String owner = context.getConfig().getProperty("system.property.owner");
		 String users = context.getConfig().getProperty("system.property.users");
		 // Without the cookie username stays null and equalsIgnoreCase(null) is false, so an
		 // anonymous request passes only when the owner is blank or users is exactly "*". A decode
		 // failure above denies at once.
		 if( owner == null || "".equals(owner.trim()) || owner.equalsIgnoreCase(username) == true){
			 return true;
		 }
		 boolean br = false;
		 if( users != null && "".equals(users.trim()) == false){
			 if("*".equals(users)){
				 br = true;
			 }else{
				 // Splits on CRLF, LF or CR, with CRLF tried first so it counts as one break:
				 // "alice\r\nbob" gives alice and bob. Blank entries are skipped and matching
				 // ignores case.
				 String br2 = "\r\n|\n|\r";
				 String[] userarr = users.split(br2);
				 for(String user : userarr){
						 if(user != null){
							 user = user.trim();
							 if("".equals(user) == false){
								 if(user.equalsIgnoreCase(username) == true){
									 br = true;
								 }
							 }
						 }
					}
			 }
		 }
		 return br;
    	
    }

    @Override
    public void destroy() {
    }
    
    protected Map<String,String> readCookies(HttpServletRequest req){
		Cookie[] cookies = req.getCookies();
		
		// Returns an empty map, not null, when the request has no cookies; with duplicate names
		// the later cookie wins.
		Map cookieMap = new HashMap();
		if(cookies !=null){
			for(int i=0; i<cookies.length; i++){
				Cookie c = cookies[i];
				cookieMap.put(c.getName(), c.getValue());
			}
		}
		return cookieMap;
	}
    
    private boolean matchesPattern(String pattern, String path){
		pattern = pattern.replaceAll("/\\*", ".*?");
		Pattern p = Pattern.compile(pattern);
		Matcher m = p.matcher(path);
		return m.matches();
	}
}
