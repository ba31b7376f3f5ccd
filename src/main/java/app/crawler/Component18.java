/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component18 {

    public Component18(AppContext appContext) {
    }
}
