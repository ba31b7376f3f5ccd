/*
 * Sends login and token checks to the remote auth API and turns a successful answer into local
 * state. The public key, owner, locale, license, module permissions and current member go into the
 * AppContext. Language, captcha and auth cookies go onto the response held by WebContext. login
 * and authenticateUser both route success through applyLoginResult, which may rewrite the answer
 * map into a failure, so the code must be read after it returns.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.crypto.SecretKey;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

public class LoginService {
	private AppContext context;
	
	public LoginService(AppContext context) {
		this.context = context;
	}

	public String login(String username, String password, String challenge, String uresponse){
		String license = context.getConfig().getProperty("system.property.license");
		Map params = new HashMap();
		params.put("username", username);
		params.put("password", password);
		params.put("challenge", challenge);
		params.put("uresponse", uresponse);
		params.put("license", license);
		Map map = context.getApiClient().getAuthApi().postLogin(params);
		String code = (String)map.get("code");
		// Code "1" is success; code "5" or an "image" entry calls for a captcha, recorded in
		// NC_RECAPTCHA. The JSON returned is the map as applyLoginResult left it.
		if("1".equals(code)){
			applyLoginResult(map, license);
		}else if("5".equals(code) || map.containsKey("image")){
			setRecaptchaCookie(true);
		}
		return JsonUtil.toJson(map);
	}
	
	public boolean authenticateUser(Long userId, String token){
		String license = context.getConfig().getProperty("system.property.license");
		Map map = context.getApiClient().getAuthApi().checkAuth(userId, token, license);
		if("1".equals(map.get("code"))){
			applyLoginResult(map, license);
			// Checked again because applyLoginResult replaces the code with "0" when decryption or
			// the user check fails.
			return "1".equals(map.get("code"));
		}else{
			return false;
		}
	}
	
	private void applyLoginResult(Map<String, String> retMap, String license){
		String publicKey = retMap.get("key");
		// Only the first successful auth in a session stores the key, so the user-list check below
		// runs only when a later answer brings a different key.
		if(context.getSessionInfo().getPublicKey() == null){
			//first time to auth
			context.getSessionInfo().setPublicKey(publicKey);
			context.getConfig().setProperty("system.property.publickey", publicKey);
		}
		context.getConfig().setProperty("system.property.owner", retMap.get("owner"));
		String language = retMap.get("language");
		String region = retMap.get("timezone");
		context.getLocaleService().getLocaleStore().setLocale(region, language);
		String skey = retMap.get("key2");
		String data = retMap.get("data");
		Map dataMap = null;
		try {
			// key2 is decoded with the public key to build the secret key that decrypts data into
			// a map holding memberBean, license and permissions. Any failure turns retMap into
			// code "0" with an error message, though owner and locale are already written by then.
			SecretKey key = CipherUtil.buildKey(Base64Util.decodeWithKey(publicKey, skey));
			dataMap = (Map)JsonDecoder.decode(CipherUtil.decrypt(data.getBytes(), key));
		} catch (Exception e) {
			ErrorLog.logError(e);
			retMap.clear();
			retMap.put("code", "0");
			retMap.put("message", Messages.get("authorized.errors"));
			return;
		}
		
		if(!publicKey.equals(context.getSessionInfo().getPublicKey())){
			String users = context.getConfig().getProperty("system.property.users");
			if(users != null && !"".equals(users.trim())){
				MemberBean member = (MemberBean)dataMap.get("memberBean");
				// The trailing CRLF gives the last name a terminator. The pattern needs a word
				// boundary, the literal username and at least one CR or LF, so in
				// "alice\r\nbob\r\n" bob matches but ob does not. Case counts here.
				String pstr = "\r\n";
				users += pstr;
				Pattern p = Pattern.compile("\\b\\Q" + member.getUsername() + "\\E"+("[" + pstr + "]+"));
				Matcher m = p.matcher(users);
				if(!m.find()){
					retMap.clear();
					retMap.put("code", "0");
					retMap.put("message", Messages.get("authorized.errors"));
					return;
				}
			}
		}
		
		// A license from the server that differs replaces the configured one, so the next login
		// sends the new value.
		if(!dataMap.get("license").equals(license)){
			String newlicense = (String)dataMap.get("license");
			context.getConfig().setProperty("system.property.license", newlicense);
		}
		
		Map modules = (Map<String, String>)dataMap.get("permissions");
		if(modules != null && !modules.isEmpty()){
			String moduleValue = JsonUtil.toJson(modules);
			context.getConfig().setProperty("system.property.modules", moduleValue);
		}
		// Reached only after every check passes; the keys and encrypted data are then removed so
		// the JSON sent back does not carry them.
		storeMemberData(dataMap);
		
		//remove auth keys
		retMap.remove("key");
		retMap.remove("key2");
		retMap.remove("data");
	}
	
	public void loadModules(){
		String modules = context.getConfig().getProperty("system.property.modules");
		if(modules != null && !"".equals(modules)){
			// Restores permissions saved by applyLoginResult into the module store; nothing
			// happens when none were saved.
			Map<String, Integer> modulesMap = new JsonUtil<Map<String, Integer>>(){}.fromJson(modules);
			context.getModuleStore().putValues(modulesMap);
		}
	}
	
	public MemberBean getCurrentMember(){
		// Null when no username is bound to the current request or the member store has no entry
		// for it; getCurrentMemberOrThrow raises AuthException in those same two cases.
		String username = WebContext.current().getUsername();
		if(username == null)
			return null;
        MemberBean member = context.getMemberStore().getMember(username);
        if(member == null)
        	return null;
        else
        	return member;
    }
	
	public MemberBean getCurrentMemberOrThrow(){
		String username = WebContext.current().getUsername();
		if(username == null)
			throw new AuthException("Please Login.");
        MemberBean member = (MemberBean)context.getMemberStore().getMember(username);
        if(member == null)
        	throw new AuthException("Please Login.");
        else
        	return member;
    }
	
	private void storeMemberData(Map<String, Object> dataMap){
		// Cleared first so permissions from an earlier login do not survive; permissions and
		// memberBean are then moved out of dataMap into their stores, members keyed by username.
		context.getModuleStore().clear();
		Map moduleMap = (Map)dataMap.get("permissions");
		dataMap.remove("permissions");
    	context.getModuleStore().putValues(moduleMap);
    	MemberBean member = (MemberBean)dataMap.get("memberBean");
		dataMap.remove("memberBean");
		context.getMemberStore().putMember(member.getUsername(), member);
		
		String language = member.getLanguage();
		// Language and region join with an underscore, e.g. en and US give en_US; a null or empty
		// region leaves the language alone.
		if(member.getRegion() != null && !"".equals(member.getRegion()))
			language += "_" + member.getRegion();
		context.getSessionInfo().setLanguage(language);
		context.getConfig().setProperty("system.property.language", language);
		
		// Cookies are set only when WebContext holds a response, since the cookie helpers write to
		// it without a null check.
		if(WebContext.current().getResponse() != null){
			setLanguageCookie(member.getLanguage(), member.getRegion());
			setRecaptchaCookie(false);
			setAuthCookies(member.getId(),
						member.getUsername(),
						member.getToken());
		}
    }
	
	public void setLanguageCookie(String language, String region){
		if(region != null && !"".equals(region))
			language += "_" + region;
    	Cookie cookie = new Cookie("NC_LANG",language);
		// Thirty days: 60*60*24*30 = 2,592,000 seconds.
		cookie.setMaxAge(60*60*24*30);
		cookie.setPath("/");
		WebContext.current().getResponse().addCookie(cookie);
	}
	
	private void setRecaptchaCookie(boolean enable){
		Cookie cookie = new Cookie("NC_RECAPTCHA",String.valueOf(enable));
		cookie.setPath("/");
		// Ten days: 864,000 seconds.
		cookie.setMaxAge(60*60*24*10);
		WebContext.current().getResponse().addCookie(cookie);
	}
	
    private void setAuthCookies(Long userId, String username, String token){
    	String data = username + token;
    	String signmd5 = null;
		try {
			// The signature covers username followed by token; if signing fails none of NC_AUTH,
			// NC_USER or NC_USERNAME is set.
			signmd5 = SignatureUtil.sign(data);
		} catch (Exception e) {
			ErrorLog.logError(e);
			return;
		}
    	Cookie idCookie = new Cookie("NC_USER",String.valueOf(userId));
    	idCookie.setPath("/");
    	idCookie.setMaxAge(60*60*24*30);
    	
    	Cookie md5Cookie = new Cookie("NC_AUTH",signmd5);
    	md5Cookie.setPath("/");
		md5Cookie.setMaxAge(60*60*24*30);
		
		Cookie usernameCookie = new Cookie("NC_USERNAME",username);
		usernameCookie.setPath("/");
		usernameCookie.setMaxAge(60*60*24*30);
		
		HttpServletResponse response = WebContext.current().getResponse();
    	response.addCookie(md5Cookie);
    	response.addCookie(idCookie); 
    	response.addCookie(usernameCookie);
    }
    
    public boolean hasModule(String name){
    	return context.getModuleStore().containsKey(name);
    }
    
	public Integer getModuleLimit(String name){
		// 0 when the module is absent or its value is null; a non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		Integer limit = 0;
		if(context.getModuleStore().containsKey(name)){
			String valueStr = context.getModuleStore().getValue(name);
			if(valueStr != null){
				limit = Integer.valueOf(valueStr);
			}
		}
		return limit;
	}
}
