/*
 * Takes the application context and neither stores nor uses it.
 */
package app.crawler;

public class Component04 {

    public Component04(AppContext appContext) {
    }
}
