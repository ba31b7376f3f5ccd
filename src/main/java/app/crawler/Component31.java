/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component31 {

    public Component31(AppContext appContext) {
    }
}
