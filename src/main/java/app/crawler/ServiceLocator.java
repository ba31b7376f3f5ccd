/*
 * Process-wide singleton holding the AppContext that TaskItem and WebContext look up; getContext
 * returns null until setContext has run.
 */
package app.crawler;

/**
 * Holds the application context of the process.
 */
public final class ServiceLocator {
    private static final ServiceLocator instance = new ServiceLocator();

    /**
     * Volatile, so a context set on one thread is seen by tasks running on other threads.
     */
    private volatile AppContext context;

    private ServiceLocator() {
    }

    public static ServiceLocator getInstance() {
        return instance;
    }

    public AppContext getContext() {
        return context;
    }

    public void setContext(AppContext context) {
        this.context = context;
    }
}
