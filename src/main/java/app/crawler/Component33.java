/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component33 {

    public Component33(AppContext appContext) {
    }
}
