package app.crawler;

import java.util.List;
import java.util.Map;

/**
 * Runs the next step of a processing chain.
 */
public interface ChainHandler<T> {

    void proceed(T item, List<T> items, List<List<T>> allItems, Map<String, String> extras);
}
