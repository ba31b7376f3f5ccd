/*
 * Keeps the stored crawl urls of each site. Urls are matched by a 64-bit FNV-1 hash of the url
 * text together with the site id and the full url. addUrl escapes and checks a url, then inserts
 * it or revives a row marked -44, and removes extra duplicates. It can also put the url straight
 * on the crawl queue when the site crawls in real time. Inserts and deletes adjust the per-site CU
 * counter, and inserts also adjust DAU. Status changes run in their own transactions and set
 * isInvalid to follow status -44. Paged listings first query a range of ids, then load the full
 * rows for those ids.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.net.UrlEscapers;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;
import net.spy.memcached.DefaultHashAlgorithm;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

import net.sf.json.JSONObject;

import org.apache.commons.lang.StringUtils;

public final class CrawlUrlDaoImpl implements CrawlUrlDao {

    private AppContext context;
    /**
     * Turns each url hash into one shared String instance, so threads adding the same hash
     * synchronize on the same object. Weak references let unused entries be collected.
     */
    private Interner<String> urlInterner = Interners.newWeakInterner();

    public CrawlUrlDaoImpl(final AppContext context) {
        this.context = context;
    }

    /**
     * The JSON maps each base url to a list of links. Each link is resolved against its base and
     * added with no parent or origin. A failing link is logged and skipped. A malformed base url
     * skips its whole list. The method returns true in every case.
     */
    @Override
    public boolean importSiteUrls(final String originId, Long siteId, final String urls) {
        final JSONObject jsonObj = JSONObject.fromObject(urls);
        Map<String, List<String>> urlMap = (Map<String, List<String>>) JSONObject.toBean(jsonObj, Map.class);
        for (String u : urlMap.keySet()) {
            try {
                URL siteUrl = new URL(u);
                for (String nu : urlMap.get(u)) {
                    try {
                        addUrl(ParamParser.resolveUrl(siteUrl, nu), siteId, null, null, null);
                    } catch (Exception e) {
                        ErrorLog.logError("SAVE ERROR.\n\tsiteId:" + siteId + "\n\turl:" + u, e);
                    }
                }
            } catch (MalformedURLException e) {
                ErrorLog.logError(e);
            }

        }

        return true;
    }

    @Override
    public String getUrlById(final Long id) {
        // Returns the url of the first matching row, or null when no row has this id.
        String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where id==" + id;
        List<Crawler_CrawlUrlTable> list = (List<Crawler_CrawlUrlTable>) context.getPersistence().listQuery(q);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0).getUrl();
    }

    @Override
    public Crawler_CrawlUrlTable getCrawlUrlById(Long id) {
        return context.getPersistence().loadOneOrNull(Crawler_CrawlUrlTable.class, id);
    }

    @Override
    public Crawler_CrawlUrlTable findCrawlUrl(final Long siteId, final String url) {
        PersistenceGateway persistence = context.getPersistence();

        // The urlHash test narrows the query. The url parameter compares the full text, so two
        // urls with the same hash are not confused.
        Long uHash = hashUrl(url);
        String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + uHash + " & siteId==" + siteId
                + " & url==urlParam parameters String urlParam";
        List<Crawler_CrawlUrlTable> list = (List<Crawler_CrawlUrlTable>) persistence.listQueryArgs(q, url);
        if (list == null || list.size() == 0) {
            return null;
        }
        return list.get(0);
    }

    /**
     * Returns false for a null or blank url, or for one that fails the site's pattern. Otherwise
     * it returns true, whether the url was new or already stored.
     */
    @Override
    public boolean addUrl(final String url, final Long siteId, final Long parentId, final Long originId, final String dispatchMsg) {
        if (url == null) {
            return false;
        }
        String urlParam = url.trim();
        if ("".equals(urlParam)) {
            return false;
        }
        // Escaping happens before hashing and saving, so the stored url, its hash and later
        // lookups all use the same text.
        String newUrl = UrlEscapers.urlFragmentEscaper().escape(urlParam);
        Crawler_SiteTable cst = context.getSiteService().findSite(siteId);
        // The site's urlCheckRegex replaces the default when it is set. Because find() is used, a
        // match anywhere in the url is enough.
        String v = "^https?://";
        if (cst.getUrlCheckRegex() != null && !"".equals(cst.getUrlCheckRegex())) {
            v = cst.getUrlCheckRegex();
        }
        Pattern p = Pattern.compile(v);
        if (p.matcher(newUrl).find() == false) {
            return false;
        }
        // This hash is the lock key below, so concurrent adds are serialized only between urls
        // with equal hashes. The lock holds only within this instance's interner.
        Long uHash = hashUrl(newUrl);

        String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + uHash + " & siteId==" + siteId
                + " & url==urlParam parameters String urlParam";

        // lock per url hash so that concurrent adds of the same url are serialized
        synchronized (urlInterner.intern(String.valueOf(uHash))) {
            PersistenceGateway persistence = context.getPersistence();
            final List<Crawler_CrawlUrlTable> result = (List<Crawler_CrawlUrlTable>) persistence.listQueryArgs(q, newUrl);
            //如果存在url记录，且该url状被标记为-44，则改回为0，表示变为想爬取
            Crawler_CrawlUrlTable table;
            if (result != null && !result.isEmpty()) {
                table = result.get(0);
                // Only a -44 row is revived, to status 0 and valid, with the new originId. Rows in
                // any other status are left as they are.
                if (table.getStatus() == -44) {
                    table.setStatus(0);
                    table.setIsInvalid(false);
                    table.setUpdateDate(new Date());
                    table.setOriginId(originId);
                    persistence.mergeObject(table);
                }
                //如果重复记录不止一条，则删除后面的重复库
                int resultSize = result.size();
                if (resultSize > 1) {
                    for (int i = 1; i < resultSize; i++) {
                        persistence.delete(result.get(i));
                    }
                }
            } else {
                // A new row starts at status 0, valid, with fetchTimes 0. Only new rows raise the
                // site's CU and DAU counters by 1.
                table = new Crawler_CrawlUrlTable();
                table.setSiteId(siteId);
                table.setUrl(newUrl);
                table.setStatus(0);
                table.setIsInvalid(false);
                table.setCreateDate(new Date());
                table.setUrlHash(hashUrl(newUrl));
                table.setOriginId(originId);
                table.setFetchTimes(0);
                persistence.save(table);
                context.getCounterCache().addCount(1, CrawlFlag.CU.name(), siteId.toString());
                context.getCounterCache().addCount(1, CrawlFlag.DAU.name(), siteId.toString());
            }
            // Real-time sites queue the url whether it was just inserted or already existed. The
            // table id is available in both cases.
            if (cst.isAuto() == true && cst.isRealtimeCrawl() == true) {
                String queueName = cst.getQueueName();
                Long logId = parentId;
                if (logId != null) {
                    CrawlDataLogDao crawlDataLogDao = context.getCrawlDataLogDao();
                    Long sId = crawlDataLogDao.findLogSiteId(logId);
                    // When the parent log belongs to another site, the task is logged under a
                    // child log for this site, which is found or created.
                    if (!siteId.equals(sId)) {
                        logId = crawlDataLogDao.findOrCreateChildLog(logId, siteId, TaskType.CRAWL.name(), queueName);
                    }
                }
                // Rows without a fetch count are queued with 0.
                int fetchTimes = table.getFetchTimes() ==null? 0: table.getFetchTimes();
                context.getTaskManager().getQueue().enqueueCrawl(siteId, table.getId(), newUrl, newUrl, false, false, null, 0, queueName, logId, 0, 1, 0, cst.getDelay(), 0, 0, fetchTimes);
            }

        }

        return true;
    }

    /**
     * Uses spymemcached's 64-bit FNV-1 hash. Every lookup must hash the same text that was stored,
     * or urlHash will not match.
     */
    private Long hashUrl(String url) {
        return DefaultHashAlgorithm.FNV1_64_HASH.hash(url);

    }

    @Override
    public int removeUrls(final Long siteId, final String[] urls) {
        int result = 0;
        for (String url : urls) {
            result += removeUrl(siteId, url);
        }
        return result;
    }

    @Override
    public int removeUrl(final Long siteId, final String url) {
        // The given url is hashed as given, not escaped. The CU counter drops by the number of
        // rows deleted, which is 0 when deleteByQuery returns null.
        Long uHash = hashUrl(url);
        String query = "select from " + Crawler_CrawlUrlTable.class.getName() + " where urlHash==" + uHash + " && siteId==" + siteId
                + " & url==urlParam parameters String urlParam";
        Long deleted = context.getPersistence().deleteByQuery(query, url);
        int result = 0;
        if (deleted != null) {
            result = deleted.intValue();
        }
        context.getCounterCache().addCount(-result, CrawlFlag.CU.name(), siteId.toString());
        return result;
    }

    @Override
    public final boolean deleteCrawlUrl(final Crawler_CrawlUrlTable obj) {
        PersistenceGateway persistence = context.getPersistence();
        persistence.delete(obj);
        context.getCounterCache().addCount(-1, CrawlFlag.CU.name(), obj.getSiteId().toString());
        return true;

    }

    @Override
    public boolean hasUrls(final Long siteId) {
        String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId;
        long count = context.getPersistence().countQuery(q);
        if (count < 1L) {
            return false;
        }
        return true;
    }

    @Override
    public Crawler_CrawlUrlTable setUrlStatus(final Long id, final Integer status) {
        Crawler_CrawlUrlTable result = null;
        PersistenceGateway persistence = context.getPersistence();
        TransactionManager transactionManager = TransactionManager.getInstance();
        Transaction transaction = transactionManager.beginTransaction(persistence.getPersistenceManagerFactory());
        PersistenceManager pm = transaction.getPersistenceManager();
        try {
            transaction.begin();
            result = (Crawler_CrawlUrlTable) persistence.loadOneIn(pm, Crawler_CrawlUrlTable.class, id);
            if (result == null) {
                return null;
            }

            result.setStatus(status);
            if (result.getStatus() == -44) {
                result.setIsInvalid(true);
            } else {
                result.setIsInvalid(false);
            }
            result.setUpdateDate(new Date());
            transaction.commit();
        } finally {
            // This is reached with the transaction still active when an exception is thrown or the
            // null return is taken, so those changes are rolled back.
            if (transaction.isActive()) {
                transaction.rollback();
            }
            transaction.close();
        }

        return result;
    }

    @Override
    public Crawler_CrawlUrlTable resetUrlStatus(final Long id, final Integer status) {
        Crawler_CrawlUrlTable result = null;
        PersistenceGateway persistence = context.getPersistence();
        TransactionManager transactionManager = TransactionManager.getInstance();
        Transaction transaction = transactionManager.beginTransaction(persistence.getPersistenceManagerFactory());
        PersistenceManager pm = transaction.getPersistenceManager();
        try {
            transaction.begin();
            result = (Crawler_CrawlUrlTable) persistence.loadOneIn(pm, Crawler_CrawlUrlTable.class, id);
            if (result == null) {
                return null;
            }

            result.setCheckDigest(null);
            result.setErrorTimes(0);
            result.setStatus(status);
            if (result.getStatus() == -44) {
                result.setIsInvalid(true);
            } else {
                result.setIsInvalid(false);
            }
            result.setUpdateDate(new Date());
            transaction.commit();
        } finally {
            if (transaction.isActive()) {
                transaction.rollback();
            }
            transaction.close();
        }

        return result;
    }

    @Override
    public Crawler_CrawlUrlTable updateCrawlUrl(final Crawler_CrawlUrlTable table) {
        PersistenceGateway persistence = context.getPersistence();
        table.setUpdateDate(new Date());
        persistence.updateById(Crawler_CrawlUrlTable.class, table.getId(), table);
        return table;
    }

    @Override
    public List<Crawler_CrawlUrlTable> listUrls(final Long siteId, final String url, final String status, final Integer start,
            final Integer limit) {

        // The url filter is used only when url is not empty. The status must parse as an integer
        // after trimming, or Integer.valueOf throws. Returns null when no ids are found.
        String query = "select id from " + Crawler_CrawlUrlTable.class.getName();
        String and = " where ";
        if (StringUtils.isNotEmpty(url)) {
            Long uHash = hashUrl(url);
            query += and + " urlHash==" + uHash;
            and = " & ";
        }
        query += and + " siteId==" + siteId;

        if (StringUtils.isNotEmpty(status)) {
            query += " & status==" + Integer.valueOf(status.trim());
        }
        List<Object> args = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(url)) {
            query += " & url==urlParam parameters String urlParam";
            args.add(url);
        }
        query += " order by createDate desc";

        PersistenceGateway persistence = context.getPersistence();
        List<Object> idlist = null;
        if (args != null && !args.isEmpty()) {
            // The range end is start + limit. For example, start 20 and limit 10 ask for ids 20 up
            // to 30, newest first. The full rows are then loaded with a second query.
            idlist = persistence.listQueryRangeArgs(query, start, start + limit, args.toArray());
        } else {
            idlist = persistence.listQueryRange(query, start, start + limit);
        }
        if (idlist != null && !idlist.isEmpty()) {
            String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where :p.contains(id) order by createDate desc";
            List<Crawler_CrawlUrlTable> list = (List<Crawler_CrawlUrlTable>) persistence.listQueryWithIds(q, idlist);
            return list;
        }
        return null;
    }

    /**
     * Counts the urls of a site matching the given url and status.
     *
     */
    @Override
    public int countUrls(final Long siteId, final String url, final String status) {
        // url must not be null, since it is trimmed first. It is escaped the same way addUrl does
        // it. A blank url drops both the hash and url filters, so only the site and status are
        // counted.
        String urls = url.trim();
        urls = UrlEscapers.urlFragmentEscaper().escape(urls);
        String query = "select from " + Crawler_CrawlUrlTable.class.getName();
        String and = " where ";
        if (StringUtils.isNotEmpty(urls)) {
            Long uHash = hashUrl(urls);
            query += and + " urlHash==" + uHash;
            and = " & ";
        }
        query += and + " siteId==" + siteId;
        if (StringUtils.isNotEmpty(status)) {
            query += " & status==" + Integer.valueOf(status.trim());
        }

        List<Object> args = new ArrayList<Object>();
        if (StringUtils.isNotEmpty(urls)) {
            query += " & url==urlParam parameters String urlParam";
            args.add(urls);
        }

        PersistenceGateway persistence = context.getPersistence();
        int result = persistence.countQueryArgs(query, args.toArray());
        return result;
    }

    @Override
    public List<Crawler_CrawlUrlTable> listValidUrls(final Long siteId, final int start, final int limit) {
        final PersistenceGateway persistence = context.getPersistence();
        String query = "select id from " + Crawler_CrawlUrlTable.class.getName() + " where siteId==" + siteId + " & isInvalid==false"
                + " order by createDate asc";
        List<Object> idlist = persistence.listQueryRange(query, start, start + limit);
        if (idlist != null && !idlist.isEmpty()) {
            String q = "select from " + Crawler_CrawlUrlTable.class.getName() + " where :p.contains(id) order by createDate asc";
            List<Crawler_CrawlUrlTable> list = (List<Crawler_CrawlUrlTable>) persistence.listQueryWithIds(q, idlist);
            return list;
        }
        return null;

    }
}
