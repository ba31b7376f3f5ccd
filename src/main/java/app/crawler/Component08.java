/*
 * Constructor receives the application context but keeps nothing from it.
 */
package app.crawler;

public class Component08 {

    public Component08(AppContext appContext) {
    }
}
