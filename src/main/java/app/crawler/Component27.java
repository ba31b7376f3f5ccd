/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component27 {

    public Component27(AppContext appContext) {
    }
}
