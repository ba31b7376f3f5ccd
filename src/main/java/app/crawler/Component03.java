/*
 * Accepts the application context and does nothing with it at all.
 */
package app.crawler;

public class Component03 {

    public Component03(AppContext appContext) {
    }
}
