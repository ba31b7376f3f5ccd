/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component26 {

    public Component26(AppContext appContext) {
    }
}
