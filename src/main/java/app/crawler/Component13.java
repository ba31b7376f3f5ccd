/*
 * Accepts the application context and does nothing with it at all.
 */
package app.crawler;

public class Component13 {

    public Component13(AppContext appContext) {
    }
}
