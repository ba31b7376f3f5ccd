/*
 * Takes the application context and neither stores nor uses it.
 */
package app.crawler;

public class Component01 {

    public Component01(AppContext appContext) {
    }
}
