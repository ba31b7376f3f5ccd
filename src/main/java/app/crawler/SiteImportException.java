package app.crawler;

/**
 * A site import from a backup failed.
 */
public class SiteImportException extends Exception {
    private static final long serialVersionUID = 1L;

    public SiteImportException(String message, Throwable cause) {
        super(message, cause);
    }
}
