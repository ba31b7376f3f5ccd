/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component25 {

    public Component25(AppContext appContext) {
    }
}
