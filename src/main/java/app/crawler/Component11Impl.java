/*
 * Implements Component11; its constructor ignores the application context it receives.
 */
package app.crawler;

public class Component11Impl implements Component11 {

    public Component11Impl(AppContext appContext) {
    }
}
