/*
 * Contract for the deploy settings of sites. It covers loading and listing Crawler_DeployTable
 * rows and converting them to DeployInfo, plus saving, updating and deleting rows. It also checks
 * for duplicate deploy names and shared HTTP requests, and turns a DbSettings form into a saved
 * deploy.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;

import java.util.List;
import java.util.Map;

/**
 * Deploy (publishing) settings of sites.
 */
public interface DeployService {

    /**
     * Filters a site's deploys by a "when" string, which queryDeployTables also takes together
     * with a state.
     */
    List<DeployInfo> findDeployInfosBySite(Long siteId, String when);

    DeployInfo getDeployInfo(Long id);

    DeployInfo toDeployInfo(Crawler_DeployTable deploy);

    Crawler_DeployTable loadDeployTable(Long id);

    List<Crawler_DeployTable> listAllDeployTables();

    List<Crawler_DeployTable> listDeployTablesBySite(Long siteId);

    List<Crawler_DeployTable> queryDeployTables(Long siteId, String state, String when);

    Crawler_DeployTable findUrlImportTable();

    boolean hasDeployTablesForSite(Long siteId);

    Long saveDeployTable(Crawler_DeployTable obj);

    boolean updateDeployTable(Crawler_DeployTable obj);

    boolean deleteDeployTableById(Long id);

    boolean deleteDeployTable(Crawler_DeployTable obj);

    /**
     * The deploy id is passed so that a deploy's own name can be excluded when checking for
     * duplicates within a site.
     */
    boolean isDeployNameDuplicate(Long siteId, Long deployId, String deployName);

    boolean isHttpRequestShared(Long deployId, Long httpRequestId);

    boolean existsByHttpRequestId(Long httpRequestId);

    /**
     * Returns the id of the deploy built from the form settings.
     */
    Long saveDeploy(DbSettings settings);

    Map<String, String> buildDeployMap(Long siteId, String sourceType);
}
