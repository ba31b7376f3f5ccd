/*
 * Empty component; its constructor takes an AppContext and keeps nothing from it.
 */
package app.crawler;

public class Component17 {

    public Component17(AppContext appContext) {
    }
}
