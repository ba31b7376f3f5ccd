/*
 * Declares the data-access operations for crawl data log records: creating and saving logs,
 * reading them by id or in pages per site, marking them finished, busy or done, changing status,
 * and tracking parent and child logs.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

public interface CrawlDataLogDao
{
    Long createLog(Long siteId, String taskName, String queueName);

    Long saveLog(Crawler_CrawlDataLogTable log);

    List<Crawler_CrawlDataLogTable> listLogsPage(Long siteId, int index, Integer pageSize);

    Crawler_CrawlDataLogTable getLogById(Long id);

    int countLogsByStatus(Long siteId, String taskName);

    boolean finishLog(Long id);

    /**
     * The Date argument carries the finish time; UrlRefreshTask passes the current time when a
     * site's refresh leaves nothing more to do.
     */
    boolean finishLog(Long id, Date finishDate);

    boolean checkFinished(Long id);

    List<Crawler_CrawlDataLogTable> listFinishedLogsPage(Long siteId, int index, Integer pageSize);

    List<Crawler_CrawlDataLogTable> listUnfinishedLogs(int index, Integer pageSize);

    void updateStatus(Long id, int status);

    Long createLog(Long siteId, String taskName, String queueName, boolean finished);

    void markLogBusy(Long id);

    void markLogDone(Long id);

    Long findOrCreateChildLog(Long parentLogId, Long siteId, String taskName, String queueName);

    boolean areChildrenFinished(Long id);

    List<Long> listChildIds(Long parentId);

    Long findChildLogId(Long parentLogId, Long siteId, String taskName, String queueName);

    Long findLogSiteId(Long id);
}
