/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component36 {

    public Component36(AppContext appContext) {
    }
}
