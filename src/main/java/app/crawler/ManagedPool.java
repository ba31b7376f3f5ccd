package app.crawler;

/**
 * An object pool that is set up, used and closed by name.
 */
public interface ManagedPool {

    void initPool(String pluginName, String[] paramNames, String paramsText);

    void close();

    void clear();

    void logPoolStatus();

    void returnObject(Object object);

    Object borrowObject();
}
