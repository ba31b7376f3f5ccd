/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component14 {

    public Component14(AppContext appContext) {
    }
}
