/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component22 {

    public Component22(AppContext appContext) {
    }
}
