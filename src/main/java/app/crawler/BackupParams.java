/*
 * Holds the site ids and names of a backup and exposes them as a map under the keys "ids" and
 * "names". Both arrays are stored and put into the map as given.
 */
package app.crawler;

import java.util.HashMap;
import java.util.Map;

/**
 * The sites a backup covers.
 */
public class BackupParams {
    private final Long[] ids;
    private final String[] names;

    public BackupParams(Long[] ids, String[] names) {
        this.ids = ids;
        this.names = names;
    }

    public Map<String, Object> toMap() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("ids", ids);
        map.put("names", names);
        return map;
    }
}
