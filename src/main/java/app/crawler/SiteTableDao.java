/*
 * Builds the site table's queries and maps imported sites onto target records. Each site read by
 * updateSites gets a target id, its request and plugin ids are remapped through the import id map,
 * and after a save or merge its old id is recorded against its final id so later steps can use the
 * mapping.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import java.io.IOException;
import java.util.Date;
import java.util.List;
import java.util.Map;

public final class SiteTableDao extends BaseSiteDao implements SiteTableApi {
    public static final String TABLE_NAME = Crawler_SiteTable.class.getName();

    @Override
    public String getTableName() {
        return TABLE_NAME;
    }

    /**
     * A null id gives an unfiltered select, which updateSites uses as the base for its name
     * filter.
     */
    @Override
    public String buildSelectById(Long id) {
        String query = "select from " + this.getTableName();
        if (id != null) {
            query += " where id==" + id;
        }
        return query;
    }

    /**
     * The ids are not in the text; the query reads them from the :p parameter supplied when it
     * runs.
     */
    @Override
    public String buildSelectByIds(Long[] ids) {
        return "select from " + this.getTableName() + " where :p.contains(id)";
    }

    @Override
    public void importSites(SiteImportContext context, Long[] ids, Map<String, Integer> extraParams, boolean restoreMode) throws IOException, SiteImportException {
        this.importSitesInternal(context, ids, extraParams);
    }

    /**
     * With a siteId, every queried site takes that id and keeps the stored record's name; without
     * one, a site reuses the id of a stored site with the same name, or has its id cleared so it
     * is inserted new.
     */
    @Override
    public void updateSites(String query, Long siteId, Map<String, Map<Long, Long>> idMap) throws SiteImportException {
        List<Crawler_SiteTable> sites = this.queryList(query);
        if (sites == null || sites.isEmpty()) {
            return;
        }
        PersistenceGateway persistence = ServiceLocator.getInstance().getContext().getPersistence();
        String tableName = getTableName();
        for (Crawler_SiteTable site : sites) {
            Long originId = site.getId();
            if (siteId != null) {
                site.setId(siteId);
                Crawler_SiteTable existing = persistence.loadOneOrNull(Crawler_SiteTable.class, siteId);
                if (existing != null) {
                    site.setName(existing.getName());
                }
            }
            else {
                String queryById = this.buildSelectById(null);
                List<Crawler_SiteTable> list = persistence.listQueryArgs(queryById + "  where name==nameParam parameters String nameParam", new Object[] { site.getName() });
                if (list == null || list.isEmpty()) {
                    site.setId(null);
                }
                else {
                    site.setId(list.get(0).getId());
                }
            }
            // Only a non-null mapped id replaces the site's current reference.
            Long httpRequestId = this.mapId(IdKind.HTTP_REQUEST_KIND, idMap, site.getHttpRequestId());
            if (httpRequestId != null) {
                site.setHttpRequestId(httpRequestId);
            }
            Long urlFetchId = this.mapId(IdKind.URLFETCH_PLUGIN_KIND, idMap, site.getUrlfetchPluginId());
            if (urlFetchId != null) {
                site.setUrlfetchPluginId(urlFetchId);
            }
            // The URL check id and digest are cleared on the site, while the old check id is
            // mapped to the site's final id under "_MAP_SITE_CHECK_ID".
            Long originCheckId = site.getUrlCheckId();
            site.setUrlCheckId(null);
            site.setCacheMd5Digest(null);
            site.setCreateDate(new Date());
            site.setUpdateDate(site.getCreateDate());
            if (site.getId() == null) {
                persistence.save(site);
            }
            else {
                persistence.mergeObject(site);
            }
            // Read after the save or merge, so the mapping records the id the site finally has.
            Long finalId = site.getId();
            putMapping(idMap, tableName, originId, finalId);
            if (originCheckId != null) {
                putMapping(idMap, "_MAP_SITE_CHECK_ID", originCheckId, finalId);
            }
        }
        // Flushes the recorded mappings once, after every site has been processed.
        this.flushMappings();
    }
}
