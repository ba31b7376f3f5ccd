/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component15 {

    public Component15(AppContext appContext) {
    }
}
