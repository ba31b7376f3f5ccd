/*
 * Constructor receives the application context but keeps nothing from it.
 */
package app.crawler;

public class Component12 {

    public Component12(AppContext appContext) {
    }
}
