/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component29 {

    public Component29(AppContext appContext) {
    }
}
