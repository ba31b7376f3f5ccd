package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * A query on one entity: its "where" filter with "whereParams", and the filter that accepts the rows.
 */
public class QueryBuilder {
    private final Map<String, Object> values = new HashMap<String, Object>();
    private Filter filter;

    /**
     * Names the entity of a query and accepts or rejects its rows.
     */
    public interface Filter {
        Class<?> getEntity();

        boolean accept(Object row);
    }

    public void put(String key, Object value) {
        values.put(key, value);
    }

    public Object get(String key) {
        return values.get(key);
    }

    public Filter getFilter() {
        return filter;
    }

    public void setFilter(Filter filter) {
        this.filter = filter;
    }
}
