/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component20 {

    public Component20(AppContext appContext) {
    }
}
