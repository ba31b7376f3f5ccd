/*
 * Empty Component16 implementation whose constructor ignores the AppContext it is given.
 */
package app.crawler;

public class Component16Impl implements Component16 {

    public Component16Impl(AppContext appContext) {
    }
}
