/*
 * Accepts the application context and does nothing with it at all.
 */
package app.crawler;

public class Component09 {

    public Component09(AppContext appContext) {
    }
}
