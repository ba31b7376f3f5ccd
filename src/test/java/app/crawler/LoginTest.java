/*
 * Tests LoginService against a stub auth service that refuses every sign-in, and tests the module
 * limits it reads from the "system.property.modules" setting.
 */
package app.crawler;

import app.crawler.stub.RefusingAuthService;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;

public class LoginTest {

    @Test
    public void signInServiceRefusalIsAnsweredAndNothingPasses() throws Exception {
        AppContext context = TestServer.context();
        // The stub starts on port 0 to get a free port, and its URL becomes the auth API setting.
        // The finally block stops the stub.
        RefusingAuthService service = RefusingAuthService.start(0);
        context.getConfig().setProperty("system.env.auth.api.url", "http://127.0.0.1:" + service.getPort() + "/auth");
        try {
            LoginService login = new LoginService(context);
            // A refusal comes back as JSON with code "0". The stub records that the call used the
            // Hessian content type.
            assertEquals("{\"code\":\"0\",\"message\":\"Sign-in refused.\"}", login.login("user", "secret", null, null));
            assertEquals("x-application/hessian", service.getLastContentType());
            assertFalse(login.authenticateUser(1L, "token"));
            assertNull(login.getCurrentMember());
        } finally {
            service.stop();
        }
    }

    @Test
    public void modulesComeFromTheSettingAndNobodyIsLoggedIn() throws Exception {
        AppContext context = TestServer.context();
        LoginService login = new LoginService(context);
        // The setting maps a module name to its limit. loadModules must run after the setting is
        // written to pick it up. An unknown module reports a limit of 0, not null.
        context.getConfig().setProperty("system.property.modules", "{\"crawl\":5}");
        login.loadModules();
        assertEquals(5, login.getModuleLimit("crawl").intValue());
        assertFalse(login.hasModule("x"));
        assertEquals(0, login.getModuleLimit("x").intValue());
        try {
            login.getCurrentMemberOrThrow();
            fail("nobody is logged in");
        } catch (AuthException e) {
            assertEquals("Please Login.", e.getMessage());
        }
    }
}
