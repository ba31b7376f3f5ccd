/*
 * Singleton created when the class loads, reading crawler.properties from the root of the
 * classpath. A missing file leaves the properties empty, and a read error is logged and otherwise
 * ignored. Each lookup lets a JVM system property with the same key override the file's value.
 */
package app.crawler;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Settings of the runtime environment: crawler.properties, overridden by -D system properties.
 */
public final class Environment {
    private static final Environment instance = new Environment();

    private final Properties properties = new Properties();

    private Environment() {
        InputStream in = Environment.class.getResourceAsStream("/crawler.properties");
        // getResourceAsStream returns null when the file is absent, so loading is skipped instead
        // of failing.
        if (in != null) {
            try {
                properties.load(in);
                in.close();
            } catch (IOException e) {
                ErrorLog.logError(e);
            }
        }
    }

    public static Environment getInstance() {
        return instance;
    }

    public String getRunMode() {
        return getProperty("system.env.run.mode");
    }

    public String getProperty(String key) {
        // A -D system property wins; the file value is the default, and the result is null when
        // neither has the key.
        return System.getProperty(key, properties.getProperty(key));
    }
}
