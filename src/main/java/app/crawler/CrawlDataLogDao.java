package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

public interface CrawlDataLogDao
{
    Long findIdBySiteAndUrl(Long siteId, String url, String md5);

    Long saveLog(Crawler_CrawlDataLogTable log);

    List<Crawler_CrawlDataLogTable> listLogsPage(Long siteId, int page, Integer pageSize);

    Crawler_CrawlDataLogTable getLogById(Long id);

    int countLogsByStatus(Long siteId, String status);

    boolean existsLog(Long id);

    boolean isLogExpired(Long id, Date expireBefore);

    boolean isLogInvalid(Long id);

    List<Crawler_CrawlDataLogTable> listLogsPageAlt(Long siteId, int page, Integer pageSize);

    List<Crawler_CrawlDataLogTable> listLogsByCount(int count, Integer limit);

    void setLogCount(Long siteId, int count);

    Long findLogIdFlagged(Long siteId, String url, String md5, boolean flag);

    void markLogBusy(Long id);

    void markLogDone(Long id);

    Long findLogIdByPair(Long siteId, Long parentId, String url, String md5);

    boolean isLogActive(Long id);

    List<Long> listChildIds(Long parentId);

    Long findChildLogId(Long siteId, Long parentId, String url, String md5);

    Long findParentLogId(Long id);
}
