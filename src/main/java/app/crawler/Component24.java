/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component24 {

    public Component24(AppContext appContext) {
    }
}
