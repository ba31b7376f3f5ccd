/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component35 {

    public Component35(AppContext appContext) {
    }
}
