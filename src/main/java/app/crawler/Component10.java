/*
 * Takes the application context and neither stores nor uses it.
 */
package app.crawler;

public class Component10 {

    public Component10(AppContext appContext) {
    }
}
