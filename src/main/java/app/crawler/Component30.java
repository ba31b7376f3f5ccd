/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component30 {

    public Component30(AppContext appContext) {
    }
}
