/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component34 {

    public Component34(AppContext appContext) {
    }
}
