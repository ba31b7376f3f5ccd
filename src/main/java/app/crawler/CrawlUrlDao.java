/*
 * Persistence contract for a site's crawl urls: importing and adding urls, looking them up by id
 * or by site and text, removing them, setting or resetting a url's status, and listing or counting
 * with filters and start/limit paging.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.List;

/**
 * Crawl urls of the sites.
 */
public interface CrawlUrlDao {

    boolean importSiteUrls(String originId, Long siteId, String urls);

    String getUrlById(Long id);

    Crawler_CrawlUrlTable getCrawlUrlById(Long id);

    Crawler_CrawlUrlTable findCrawlUrl(Long siteId, String url);

    boolean addUrl(String url, Long siteId, Long parentId, Long originId, String dispatchMsg);

    int removeUrls(Long siteId, String[] urls);

    int removeUrl(Long siteId, String url);

    boolean deleteCrawlUrl(Crawler_CrawlUrlTable obj);

    boolean hasUrls(Long siteId);

    /**
     * Takes a numeric status, while listUrls and countUrls filter by a status string.
     */
    Crawler_CrawlUrlTable setUrlStatus(Long id, Integer status);

    Crawler_CrawlUrlTable resetUrlStatus(Long id, Integer status);

    Crawler_CrawlUrlTable updateCrawlUrl(Crawler_CrawlUrlTable table);

    /**
     * Paging values are boxed here but primitive int in listValidUrls, so only this method can
     * receive null paging values.
     */
    List<Crawler_CrawlUrlTable> listUrls(Long siteId, String url, String status, Integer start, Integer limit);

    int countUrls(Long siteId, String url, String status);

    List<Crawler_CrawlUrlTable> listValidUrls(Long siteId, int start, int limit);
}
