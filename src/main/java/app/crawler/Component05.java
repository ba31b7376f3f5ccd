/*
 * Constructor receives the application context but keeps nothing from it.
 */
package app.crawler;

public class Component05 {

    public Component05(AppContext appContext) {
    }
}
