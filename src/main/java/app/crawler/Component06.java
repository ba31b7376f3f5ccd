/*
 * Accepts the application context and does nothing with it at all.
 */
package app.crawler;

public class Component06 {

    public Component06(AppContext appContext) {
    }
}
