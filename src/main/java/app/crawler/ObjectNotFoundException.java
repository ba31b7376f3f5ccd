/*
 * Unchecked exception carrying only a message; PluginFactory throws it for an unknown plugin name.
 */
package app.crawler;

public class ObjectNotFoundException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public ObjectNotFoundException(String message) {
        super(message);
    }
}
