package app.crawler;

/**
 * The sign-in session of the installation: the vendor public key and the user's language.
 */
public class SessionInfo {
    /**
     * Volatile, so a key set on one thread is seen by readers on other threads.
     */
    private volatile String publicKey;
    private volatile String language;

    public String getPublicKey() {
        return publicKey;
    }

    public void setPublicKey(String publicKey) {
        this.publicKey = publicKey;
    }

    public void setLanguage(String language) {
        this.language = language;
    }
}
