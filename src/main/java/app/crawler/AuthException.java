/*
 * Unchecked exception holding only a message, so callers need not declare it.
 */
package app.crawler;

public class AuthException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public AuthException(String message) {
        super(message);
    }
}
