/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component21 {

    public Component21(AppContext appContext) {
    }
}
