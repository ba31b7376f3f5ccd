/*
 * Handles a crawl-URL message by paging through a site's stored URLs, updating each URL's digest
 * and fetch counters and enqueuing a crawl for it. execute parses the message parameters and looks
 * up the site; refreshSite resumes from an offset kept in the site logs. It stops when the site's
 * crawl limit is reached, or when the context stops refreshing, in which case it sends itself a
 * new message through enqueueRefresh. When no URLs remain it may finish the crawl data log.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

public final class UrlRefreshTask extends MessageHandler {

    private AppContext context;

    public UrlRefreshTask(AppContext context) {
	    this.context = context;
    }

    @Override
    public void execute(Message message) {
        Map<String, String> requestParams = message.getParams();
        // A non-numeric siteId makes Long.valueOf throw NumberFormatException; a missing one is
        // rejected below.
        Long siteId = requestParams.get("siteId") == null ? null : Long.valueOf(requestParams.get("siteId"));
        String countStr = requestParams.get("count");
        String crawlDataLogIdStr = requestParams.get("crawlDataLogId");
        Long crawlDataLogId = null;
        if (StringUtils.isNotEmpty(crawlDataLogIdStr)) {
            crawlDataLogId = Long.parseLong(crawlDataLogIdStr);
        }
        Integer count = 0;
        // An absent or empty count starts at 0; otherwise it is the number of URLs an earlier run
        // already read.
        if (countStr != null && !"".equals(countStr)) {
            count = Integer.valueOf(countStr);
        }
        if (siteId == null) {
            throw new ObjectNotFoundException(Messages.get("crawldata.site.invalid"));
        }
        Crawler_SiteTable site = context.getSiteService().findSite(siteId);
        if (site == null) {
            throw new ObjectNotFoundException(Messages.get("site.not.found.id", siteId));
        }
        refreshSite(site, count, crawlDataLogId);
    }

    private void refreshSite(Crawler_SiteTable site, Integer count, Long crawlDataLogId) {
        // The offset stored for this site, so a resumed refresh continues where the last run
        // stopped.
        int crawlCount = context.getDaos().getSiteLogs().getCount(site.getId());
        int pageSize = 1000;
        Integer crawlNumLimit = site.getCrawlNumLimit();
        // A positive crawl limit below 1000 becomes the page size, so a limit of 200 reads 200 ids
        // per page.
        if (crawlNumLimit != null && crawlNumLimit.intValue() > 0 &&
                pageSize > crawlNumLimit) {
            pageSize = crawlNumLimit.intValue();
        }
        // Repeating sites revisit every valid URL; other sites take only URLs with status 0. A
        // child site reads its origin site's URLs, so origin 5 gives " siteId==5 & status==0".
        String sqlClause = site.isRepeat() ?
                        " & isInvalid==false" : " & status==0";
        boolean isChild = (site.getUrlOriginSiteId() != null);
        Long siteId = isChild ? site.getUrlOriginSiteId() : 
            site.getId();
        sqlClause = " siteId==" + siteId + sqlClause;
        List<Long> crawlUrlIds = null;
        PersistenceGateway persistence = context.getPersistence();
        CrawlUrlDao urlDao = context.getCrawlUrlDao();
        String query = "select id, createDate from " +
                Crawler_CrawlUrlTable.class.getName() +
                        " where " + sqlClause + " order by createDate asc";
        do {
            // Passes crawlCount and crawlCount plus pageSize, so with 1000 per page the passes ask
            // for 0 to 1000, then 1000 to 2000.
            List<Object[]> queryResults = (List<Object[]>) persistence
                    .listQueryRange(query, crawlCount,
                            crawlCount + pageSize);
            crawlUrlIds = new ArrayList<>();
            if (queryResults != null && queryResults.isEmpty() == false) {
                for (Object[] obj : queryResults) {
                    crawlUrlIds.add((Long) obj[0]);
                }
            }
            if (crawlUrlIds == null || crawlUrlIds.isEmpty() == true) {
                break;
            }
            // The offset moves by a whole page even when fewer ids came back; count moves by the
            // ids actually read.
            crawlCount += pageSize;
            count += crawlUrlIds.size();
            List<Crawler_CrawlUrlTable> urls = (List<Crawler_CrawlUrlTable>)
                    persistence
                            .listQueryWithIds(
                                    "select from " +
                                            Crawler_CrawlUrlTable.class.getName() +
                                            " where :p.contains(id) order by createDate asc",
                                    crawlUrlIds);
            for (Crawler_CrawlUrlTable url : urls) {
                // A changed, non-null new digest is copied to the old one and the change counter
                // goes up by one, with null counting as 0: null becomes 1 and 3 becomes 4.
                if (url.getNewMd5Digest() != null &&
                                !url.getNewMd5Digest().equals(url.getOldMd5Digest())) {
                    url.setOldMd5Digest(url.getNewMd5Digest());
                    int md5DigestUpdateCount = 1;
                    if (url.getMd5DigestUpdateCount() != null) {
                        md5DigestUpdateCount +=
                                url.getMd5DigestUpdateCount().intValue();
                    }
                    url.setMd5DigestUpdateCount(md5DigestUpdateCount);
                    url.setMd5DigestUpdateDate(new Date());
                }
                if (url.getFetchTimes() == null)
                    url.setFetchTimes(0);
                url.setFetchTimes(url.getFetchTimes() + 1);
                urlDao.updateCrawlUrl(url);
                // skipRows must be non-null here.
                int skipNum = 1 + site.getSkipRows().intValue();
                context
                        .getTaskManager()
                        .getQueue()
                        .enqueueCrawl(site.getId(), url.getId(), null,
                                url.getUrl(), false, isChild, null, null,
                                site.getQueueName(), crawlDataLogId, 0,
                                skipNum, 0, site.getDelay(), 0, 0,
                                url.getFetchTimes());
            }
            // With a limit of 200 and pages of 200, the first full page brings count to 200, the
            // offset is saved as 200 and the method returns with the log unfinished.
            if (crawlNumLimit != null && crawlNumLimit.intValue() > 0 &&
                            count >= crawlNumLimit.intValue()) {
                context.getDaos().getSiteLogs().setCrawlCount(
                        site.getId(), crawlCount);
                return;
            }
            // Saves the offset and sends a message with the accumulated count, so a later run
            // resumes from the same point.
            if (context.isRefreshStopped() == true) {
                context.getDaos().getSiteLogs().setCrawlCount(
                        site.getId(), crawlCount);
                enqueueRefresh(site.getId(), count,
                        crawlDataLogId);
                return;
            }
        } while (true);
        // An offset still at 0 means the first page from the start was empty, so the log is
        // finished at once.
        if (crawlCount == 0) {
            AppLog.warn(Messages.get(
                    "crawldata.site.notfound.urls", site.getName()));
            if (crawlDataLogId != null) {
                context.getCrawlDataLogDao().finishLog(crawlDataLogId, new Date());
            }
        } else { 
            // Otherwise the log is finished only when countFor reports 0 for it, and the offset is
            // reset so the next refresh starts from the first URL.
            if (crawlDataLogId != null && context.getRemoteAuthClient().countFor(null, crawlDataLogId) == 0) {
                context.getCrawlDataLogDao().finishLog(crawlDataLogId, new Date());
            }
            context.getDaos().getSiteLogs().setCrawlCount(site.getId(), 0);
        }
    }

    /**
     * Builds a CRAWL_URL message with the DEFAULT version; a null count or log id is left out of
     * the params.
     */
    public void enqueueRefresh(Long siteId, Integer count, Long crawlDataLogId) {
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("siteId", String.valueOf(siteId));
        if (crawlDataLogId != null) {
            requestParams.put("crawlDataLogId", String.valueOf(crawlDataLogId));
        }
        if (count != null) {
            requestParams.put("count", String.valueOf(count));
        }
        Message message = Message.builder().type(MessageType.CRAWL_URL)
        		.version(RuleVersionType.DEFAULT.name()).params(requestParams).build();
        getQueue().send(message);
    }

    @Override
    protected MessageSender getQueue() {
        return context.getRemoteAuthClient().getMessageSender();
    }

}
