/*
 * Runs an import over rows already loaded in a SiteImportContext instead of querying a store.
 * importSitesInternal records the context and selected ids, picks a query builder from how many
 * ids there are, and passes the query to the subclass's updateSites. Subclasses call queryList
 * from there to filter the context rows by that query, and use mapId and putMapping to track
 * old-to-new ids per kind. flushMappings clears the context and ids afterwards.
 */
package app.crawler;

import java.io.IOException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Base of the table importers: queries run over the rows of the backup being imported.
 */
public abstract class BaseSiteDao {
    /**
     * Matches a single-id filter written exactly as "where id==N", with no spaces around the
     * operator. Any other spelling is not recognized.
     */
    private static final Pattern ID_EQUALS = Pattern.compile("where id==(\\d+)");

    private SiteImportContext context;
    private List<Long> ids;

    public abstract String buildSelectById(Long id);

    public abstract String buildSelectByIds(Long[] ids);

    public abstract void updateSites(String query, Long siteId, Map<String, Map<Long, Long>> idMap)
            throws SiteImportException;

    /**
     * No ids, or an empty array, calls buildSelectById(null). One id calls buildSelectById with
     * that id, and more ids call buildSelectByIds. updateSites then starts with no site id and an
     * empty id map.
     */
    protected void importSitesInternal(SiteImportContext context, Long[] ids, Map<String, Integer> extraParams)
            throws IOException, SiteImportException {
        this.context = context;
        // A null array becomes an empty list, so the contains check in queryList never sees null.
        this.ids = ids == null ? new ArrayList<Long>() : Arrays.asList(ids);
        String query;
        if (ids == null || ids.length == 0) {
            query = buildSelectById(null);
        } else if (ids.length == 1) {
            query = buildSelectById(ids[0]);
        } else {
            query = buildSelectByIds(ids);
        }
        updateSites(query, null, new HashMap<String, Map<Long, Long>>());
    }

    @SuppressWarnings("unchecked")
    protected <T> List<T> queryList(String query) throws SiteImportException {
        List<T> result = new ArrayList<T>();
        if (context == null || context.getRows() == null) {
            return result;
        }
        Matcher matcher = ID_EQUALS.matcher(query);
        Long id = matcher.find() ? Long.valueOf(matcher.group(1)) : null;
        boolean byIds = query.contains(":p.contains(id)");
        for (Object row : context.getRows()) {
            // Example: for "where id==42" only rows whose getId() returns 42 are kept. A query
            // containing ":p.contains(id)" keeps only rows whose id is among the import ids. With
            // neither marker, every row passes.
            if (id != null && !id.equals(idOf(row)) || byIds && !ids.contains(idOf(row))) {
                continue;
            }
            result.add((T) row);
        }
        return result;
    }

    protected Long mapId(String kind, Map<String, Map<Long, Long>> idMap, Long oldId) {
        // Returns null when the old id is null, the map is null, or no mapping exists yet for the
        // kind.
        if (oldId == null || idMap == null || idMap.get(kind) == null) {
            return null;
        }
        return idMap.get(kind).get(oldId);
    }

    protected void putMapping(Map<String, Map<Long, Long>> idMap, String kind, Long oldId, Long newId) {
        Map<Long, Long> mapping = idMap.get(kind);
        if (mapping == null) {
            mapping = new HashMap<Long, Long>();
            idMap.put(kind, mapping);
        }
        mapping.put(oldId, newId);
    }

    /**
     * Drops the import state so that later queryList calls return empty lists.
     */
    protected void flushMappings() {
        context = null;
        ids = null;
    }

    /**
     * Reads the id reflectively through a public getId(). A row without that method, or whose id
     * is not a Long, raises SiteImportException.
     */
    private Long idOf(Object row) throws SiteImportException {
        try {
            Method getId = row.getClass().getMethod("getId");
            return (Long) getId.invoke(row);
        } catch (Exception e) {
            throw new SiteImportException("Cannot read the id of " + row.getClass().getName(), e);
        }
    }
}
