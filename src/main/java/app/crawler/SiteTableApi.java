/*
 * Declares how sites are imported from a backup: a table name, select statements for one id or an
 * id array, the import itself, and an update driven by an id map.
 */
package app.crawler;

import java.io.IOException;
import java.util.Map;

/**
 * Import of sites from a backup.
 */
public interface SiteTableApi {

    String getTableName();

    String buildSelectById(Long id);

    String buildSelectByIds(Long[] ids);

    void importSites(SiteImportContext context, Long[] ids, Map<String, Integer> extraParams, boolean restoreMode)
            throws IOException, SiteImportException;

    void updateSites(String query, Long siteId, Map<String, Map<Long, Long>> idMap) throws SiteImportException;
}
