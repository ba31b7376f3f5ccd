/*
 * Calls init on each initializer in array order with the servlet context, then logs its class name
 * and getName(); an init that throws stops the rest.
 */
package app.crawler;

import javax.servlet.ServletContext;

/**
 * Runs the application initializers at start.
 */
public class Bootstrap {
    private final AppInitializer[] initializers = new AppInitializer[] { new WebRootResolver() };

    public void start(ServletContext servletContext) {
        for (AppInitializer initializer : initializers) {
            initializer.init(servletContext);
            AppLog.info(initializer.getClass().getSimpleName() + " initialized: " + initializer.getName());
        }
    }
}
