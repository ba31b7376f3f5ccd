/*
 * Takes the application context and neither stores nor uses it.
 */
package app.crawler;

public class Component07 {

    public Component07(AppContext appContext) {
    }
}
