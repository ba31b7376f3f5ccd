package app.crawler;

import javax.servlet.ServletContext;

/**
 * Initializes a part of the service when the web application starts.
 */
public interface AppInitializer {

    void init(ServletContext context);

    String getName();
}
