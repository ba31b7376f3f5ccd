/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component23 {

    public Component23(AppContext appContext) {
    }
}
