package app.crawler;

import java.util.Map;

/**
 * The remote sign-in and licence service.
 */
public interface AuthApi {

    Map postLogin(Map params);

    Map checkAuth(Long userId, String token, String license);
}
