/*
 * Constructor receives the application context but keeps nothing from it.
 */
package app.crawler;

public class Component02 {

    public Component02(AppContext appContext) {
    }
}
