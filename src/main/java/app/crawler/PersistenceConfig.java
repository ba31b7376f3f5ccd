/*
 * Builds at most one JDO persistence manager factory per configuration name and reuses it. When
 * system.property.db.url is set, its value overrides the connection URL.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.jdo.JDOHelper;
import javax.jdo.PersistenceManagerFactory;

import org.apache.commons.lang.StringUtils;

/**
 * Persistence manager factories of META-INF/jdoconfig.xml; the setting system.property.db.url names the database.
 */
public final class PersistenceConfig {
    private static final Map<String, PersistenceManagerFactory> factories = new ConcurrentHashMap<String, PersistenceManagerFactory>();

    private PersistenceConfig() {
    }

    /**
     * Synchronized, so two first calls for the same name cannot both build a factory; the
     * concurrent map alone would not stop that.
     */
    public static synchronized PersistenceManagerFactory getFactory(String name) {
        PersistenceManagerFactory pmf = factories.get(name);
        if (pmf == null) {
            Map<String, String> overrides = new HashMap<String, String>();
            // Read only on the first use of a name, so a later change to the setting does not
            // reach a cached factory.
            String url = Environment.getInstance().getProperty("system.property.db.url");
            if (StringUtils.isNotEmpty(url)) {
                overrides.put("javax.jdo.option.ConnectionURL", url);
            }
            pmf = JDOHelper.getPersistenceManagerFactory(overrides, name);
            factories.put(name, pmf);
        }
        return pmf;
    }
}
