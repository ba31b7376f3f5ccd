/*
 * Per-thread holder of the servlet request, response and language, created lazily by current and
 * removed by clear. getUsername checks the NC_USERNAME and NC_AUTH cookies against the member
 * store: the auth cookie must equal the MD5 of the user name followed by the member's token. Any
 * missing request, cookie, context or member gives null.
 */
package app.crawler;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The request, response and language of the current thread.
 */
public final class WebContext {
    /**
     * One instance per thread; on pooled servlet threads clear has to run at the end of each
     * request, or the next request on that thread sees the old request, response and language.
     */
    private static final ThreadLocal<WebContext> CURRENT = new ThreadLocal<WebContext>();

    private HttpServletRequest request;
    private HttpServletResponse response;
    private String language;

    private WebContext() {
    }

    public static WebContext current() {
        WebContext context = CURRENT.get();
        if (context == null) {
            context = new WebContext();
            CURRENT.set(context);
        }
        return context;
    }

    /**
     * Removes the thread's instance, so the next current call builds an empty one; this object
     * keeps its own fields.
     */
    public void clear() {
        CURRENT.remove();
    }

    public HttpServletRequest getRequest() {
        return request;
    }

    public void setRequest(HttpServletRequest request) {
        this.request = request;
    }

    public HttpServletResponse getResponse() {
        return response;
    }

    public void setResponse(HttpServletResponse response) {
        this.response = response;
    }

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    /**
     * The signed-in user name of the request's cookies, or null when the signature does not match.
     */
    public String getUsername() {
        if (request == null) {
            return null;
        }
        String username = cookie("NC_USERNAME");
        String auth = cookie("NC_AUTH");
        if (username == null || auth == null) {
            return null;
        }
        AppContext context = ServiceLocator.getInstance().getContext();
        MemberBean member = context == null ? null : context.getMemberStore().getMember(username);
        // E.g. user name u with token t is accepted only if NC_AUTH equals the 32 lowercase hex
        // digits of MD5 over the text ut; the comparison is exact and case-sensitive.
        if (member == null || !auth.equals(SignatureUtil.sign(username + member.getToken()))) {
            return null;
        }
        return username;
    }

    private String cookie(String name) {
        // Returns the value of the first cookie with that name; getCookies gives null when the
        // request carries no cookies.
        Cookie[] cookies = request.getCookies();
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                if (name.equals(cookie.getName())) {
                    return cookie.getValue();
                }
            }
        }
        return null;
    }
}
