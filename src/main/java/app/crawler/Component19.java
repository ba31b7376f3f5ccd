/*
 * Empty component built only through create, which ignores its AppContext argument.
 */
package app.crawler;

public class Component19 {

    private Component19() {
    }

    /**
     * Each call returns a new instance, because the constructor is private.
     */
    public static Component19 create(AppContext appContext) {
        return new Component19();
    }
}
