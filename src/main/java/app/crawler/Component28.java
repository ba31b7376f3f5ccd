/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component28 {

    public Component28(AppContext appContext) {
    }
}
