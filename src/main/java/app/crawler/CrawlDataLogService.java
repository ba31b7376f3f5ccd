/*
 * Tracks crawl log records: a busy counter per log gates completion, open child logs are found or
 * created under a parent log, and finishing a log copies the cached IN, OUT, FD, PS, FE and ERRS
 * counts into the stored record, caches its finish date and updates site statistics. Locks are
 * taken per log id on the canonical String returned by a weak interner, so every thread using this
 * instance locks the same object for the same id. finishLog refuses while the busy count is above
 * zero, so a log can finish only after each markLogBusy call has been matched by a markLogDone
 * call. Paging methods first fetch a range of ids, then load the records for those ids.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.Date;
import java.util.List;

import javax.jdo.PersistenceManager;

public class CrawlDataLogService implements CrawlDataLogDao {
    /**
     * Equal id strings map to one canonical instance that serves as the lock, and entries can be
     * collected once no thread holds them, so the lock table does not keep every id ever seen.
     */
    private Interner<String> keyInterner = Interners.newWeakInterner();
    /**
     * Supplies the caches, persistence gateway, statistics, webhook handler and remote client used
     * by every method.
     */
    private AppContext dataAccess;

    public CrawlDataLogService(AppContext da) {
        this.dataAccess = da;
    }

    /**
     * Adds one to this log's busy count under its id lock; while the count is above zero,
     * finishLog returns false.
     */
    @Override
    public void markLogBusy(Long id) {
        String key = id.toString();
        synchronized (keyInterner.intern(key)) {
            dataAccess.getCounterCache().addCount(id, 1);
        }
    }

    /**
     * Takes one from the busy count and is the counterpart of markLogBusy; the log can finish only
     * once the count is back to zero.
     */
    @Override
    public void markLogDone(Long id) {
        String key = id.toString();
        synchronized (keyInterner.intern(key)) {
            dataAccess.getCounterCache().addCount(id, -1);
        }
    }

    /**
     * Called from finishLog while the same interned lock is already held; Java monitors are
     * reentrant, so taking it again does not block.
     */
    private long getCounter(Long id) {
        Long count = 0L;
        String key = id.toString();
        synchronized (keyInterner.intern(key)) {
            count = dataAccess.getCounterCache().getCount(id);
        }
        return count;
    }

    /**
     * Finds or creates the open child, then, under that child's lock, marks it busy and looks it
     * up again; if the second lookup returns a different id, the loop marks and checks that id
     * instead. The lock stays on the first id's string for the whole loop.
     */
    @Override
    public Long findChildLogId(Long parentLogId, Long siteId, String name, String queueName) {
        Long childLogId = findOrCreateChildLog(parentLogId, siteId, name, queueName);
        synchronized (keyInterner.intern(childLogId.toString())) {
            while (true) {
                // The busy mark is set before the second lookup, so a matching result shows the
                // child was still unfinished after it was marked.
                dataAccess.getCrawlDataLogDao().markLogBusy(childLogId);
                Long logId = findOrCreateChildLog(parentLogId, siteId, name, queueName);
                if (childLogId.equals(logId)) {
                    break;
                }
                else {
                    childLogId = logId;
                }
            }
        }
        return childLogId;
    }

    /**
     * A null id, or a log with no cached children, counts as finished. A child counts as finished
     * when the date cache has a finish date for it, or else when its stored flag is set; the loop
     * stops at the first unfinished child. Example: children 5 and 6, with a cached date for 5 and
     * 6 unfinished in storage, gives false.
     */
    @Override
    public boolean areChildrenFinished(Long id) {
        if (id == null) {
            return true;
        }
        boolean allFinished = true;
        DateCache dateCache = dataAccess.getCacheSet().getDateCache();
        List<Long> childIds = dataAccess.getCacheSet().getChildCache().getChildIds(id);
        if (childIds != null && !childIds.isEmpty()) {
            for (Long childId : childIds) {
                Date finDate = (Date) dateCache.getDate(String.valueOf(childId));
                allFinished = allFinished && (finDate != null || isLogFinished(childId));
                if (!allFinished) {
                    break;
                }
            }
        }
        return allFinished;
    }

    /**
     * Reached only for children that have no cached finish date; it loads the record to read its
     * flag.
     */
    private boolean isLogFinished(Long id) {
        return getLogById(id).getIsFinished();
    }

    /**
     * Calls finishLog only when every child is finished and the IN and OUT counts match or are
     * both absent. Example: IN 10 and OUT 10 finishes the log, IN 10 and OUT 9 returns false. The
     * result can still be false, because finishLog refuses while the busy count is above zero.
     */
    @Override
    public boolean checkFinished(Long id) {
        CounterCache cc = dataAccess.getCounterCache();
        String key = String.valueOf(id);
        synchronized (keyInterner.intern(key)) {
            Integer in = cc.getCount(CrawlFlag.IN.name(), key);
            Integer out = cc.getCount(CrawlFlag.OUT.name(), key);
            if (areChildrenFinished(id)) {
                if ((in == null && out == null) || in.equals(out)) {
                    return finishLog(id);
                }
            }
        }
        return false;
    }

    /**
     * Uses the current time as the finish date.
     */
    @Override
    public boolean finishLog(Long id) {
        return this.finishLog(id, new Date());
    }

    /**
     * Under the id lock, this returns false while the log is busy; otherwise it writes the
     * counters into the record inside a transaction and, only after the commit, updates the caches
     * and statistics.
     */
    @Override
    public boolean finishLog(Long id, Date finishDate) {
        CounterCache cc = dataAccess.getCounterCache();
        String key = String.valueOf(id);
        synchronized (keyInterner.intern(key)) {
            long count = getCounter(id);
            if (count > 0) {
                return false;
            }
            // Counts are read from the cache before the transaction starts; any that have no cache
            // entry are null and go to the setters unchanged.
            Integer urlQueueIn = cc.getCount(CrawlFlag.IN.name(), key);
            Integer urlQueueOut = cc.getCount(CrawlFlag.OUT.name(), key);
            Integer fetchData = cc.getCount(CrawlFlag.FD.name(), key);
            Integer pushData = cc.getCount(CrawlFlag.PS.name(), key);
            Integer fetchExp = cc.getCount(CrawlFlag.FE.name(), key);
            Integer errs = cc.getCount(CrawlFlag.ERRS.name(), key);
            boolean change = false;
            Long siteId = null;
            PersistenceGateway ds = dataAccess.getPersistence();
            Transaction session = TransactionManager.getInstance().beginTransaction(ds.getPersistenceManagerFactory());
            PersistenceManager pm = session.getPersistenceManager();
            try {
                session.begin();
                Crawler_CrawlDataLogTable obj = pm.getObjectById(Crawler_CrawlDataLogTable.class, id);
                obj.setUrlQueueIn(urlQueueIn);
                obj.setUrlQueueOut(urlQueueOut);
                obj.setDataCount(fetchData);
                obj.setDeploySuccess(pushData);
                obj.setUrlException(fetchExp);
                obj.setRulesError(errs);
                // Only the first finish sets the date, status 1 and the flag; a repeat call
                // refreshes the counters but keeps the original date.
                if (!obj.getIsFinished()) {
                    obj.setFinishDate(finishDate);
                    obj.setStatus(1);
                    obj.setIsFinished(true);
                    // statistics
                    if (TaskType.CRAWL.name().equals(obj.getTaskName())) {
                        change = true;
                    }
                }
                else {
                    // The stored date replaces the argument, so the date cache and webhook below
                    // use the first finish time.
                    finishDate = obj.getFinishDate();
                }
                siteId = obj.getSiteId();
                obj = pm.makePersistent(obj);
                session.commit();
            }
            catch (Exception ex) {
                AppLog.error("finished(Long id(" + id + "), Date finishDate), Log:" + ex.getMessage());
                // The finally block still runs and rolls back the uncommitted work; the caches and
                // statistics below are left untouched.
                return false;
            }
            finally {
                // After a successful commit the transaction is no longer active, so rollback
                // happens only on the failure path.
                if (session.isActive()) {
                    session.rollback();
                }
                session.close();
            }
            // Caching the date lets areChildrenFinished on the parent skip a database load for
            // this log.
            dataAccess.getCacheSet().getDateCache().putDate(key, finishDate);
            dataAccess.getStatistics().getSiteStats().updateStats(siteId, urlQueueOut, fetchData, fetchExp, errs);
            // statistics
            if (change) {
                // change is set only on the first finish of a log whose task name is CRAWL, so a
                // repeat finish sends nothing.
                dataAccess.getWebhookHandler().recordStats(siteId, finishDate, urlQueueIn, urlQueueOut, fetchData, fetchExp, errs);
            }
            // Once the log is finished, its children list is dropped from the child cache.
            dataAccess.getCacheSet().getChildCache().removeChildren(id);
        }
        return true;
    }

    /**
     * Tries the parent cache first, keyed by the id string; on a miss it loads the record and
     * caches its site id for later calls.
     */
    @Override
    public Long findLogSiteId(Long id) {
        String key = id.toString();
        Long siteId = (Long) dataAccess.getCacheSet().getParentCache().getParent(key);
        if (siteId == null) {
            siteId = getLogById(id).getSiteId();
            dataAccess.getCacheSet().getParentCache().putParent(key, siteId);
        }
        return siteId;
    }

    @Override
    public Crawler_CrawlDataLogTable getLogById(Long id) {
        // Returns null when no record has this id.
        return dataAccess.getPersistence().loadOneOrNull(Crawler_CrawlDataLogTable.class, id);
    }

    @Override
    public Long createLog(Long siteId, String taskName, String queueName) {
        return this.createLog(siteId, taskName, queueName, false, null);
    }

    @Override
    public Long createLog(Long siteId, String taskName, String queueName, boolean finished) {
        return this.createLog(siteId, taskName, queueName, finished, null);
    }

    /**
     * A finished log starts with zero queue counts, status 1 and a finish date equal to its create
     * date; otherwise it has status 0. The rate config is copied when the remote client finds the
     * queue. After the save, the global CDL total and, when there is a site, the per-site CDL
     * count go up. The new id is registered as a child of dependId so areChildrenFinished sees it.
     */
    private Long createLog(Long siteId, String taskName, String queueName, boolean finished, Long dependId) {
        PersistenceGateway ds = dataAccess.getPersistence();
        Crawler_CrawlDataLogTable log = new Crawler_CrawlDataLogTable();
        log.setCreateDate(new Date());
        log.setSiteId(siteId);
        log.setQueueName(queueName);
        log.setTaskName(taskName);
        log.setStatus(0);
        log.setIsFinished(finished);
        if (finished) {
            log.setUrlQueueIn(0);
            log.setUrlQueueOut(0);
            log.setFinishDate(log.getCreateDate());
            log.setStatus(1);
        }
        QueueInfo rateInfo = dataAccess.getRemoteAuthClient().findQueue(log.getQueueName());
        if (rateInfo != null) {
            log.setRate(rateInfo.getRateConfig());
        }
        log.setDependId(dependId);
        ds.save(log);
        dataAccess.getCounterCache().addTotal(1, CrawlFlag.CDL.name());
        if (siteId != null) {
            dataAccess.getCounterCache().addCount(1, CrawlFlag.CDL.name(), String.valueOf(siteId));
        }
        if (dependId != null) {
            dataAccess.getCacheSet().getChildCache().putChild(dependId, log.getId());
        }
        return log.getId();
    }

    /**
     * A log with an id gets a new update date and is replaced by the result of updateById. A log
     * without one is reset to unfinished with status 0, saved, and counted in the CDL total only;
     * unlike createLog, no per-site count is added.
     */
    @Override
    public Long saveLog(Crawler_CrawlDataLogTable log) {
        PersistenceGateway ds = dataAccess.getPersistence();
        Long lid = log.getId();
        if (lid != null) {
            log.setUpdateDate(new Date());
            log = (Crawler_CrawlDataLogTable) ds.updateById(Crawler_CrawlDataLogTable.class, lid, log);
        }
        else {
            log.setIsFinished(false);
            log.setStatus(0);
            log.setCreateDate(new Date());
            log.setUpdateDate(log.getCreateDate());
            ds.save(log);
            dataAccess.getCounterCache().addTotal(1, CrawlFlag.CDL.name());
        }
        return log.getId();
    }

    /**
     * Counts the unfinished logs for the site and task for which the remote client's
     * countFor(null, id) returns exactly 1. The task name is bound as a declared query parameter,
     * and the site id is written into the filter text.
     */
    @Override
    public int countLogsByStatus(Long siteId, String taskName) {
        String selectIdBySiteQuery = "select  id from " + Crawler_CrawlDataLogTable.class.getName() + " where siteId==" + siteId + " && isFinished==false && taskName==taskNameParam parameters String taskNameParam";
        PersistenceGateway ds = dataAccess.getPersistence();
        int updates = 0;
        List<Long> idList = ds.listQueryArgs(selectIdBySiteQuery, taskName);
        if (idList != null && !idList.isEmpty()) {
            RemoteAuthClient rac = dataAccess.getRemoteAuthClient();
            for (Long id : idList) {
                if (rac.countFor(null, id) == 1) {
                    ++updates;
                }
            }
        }
        return updates;
    }

    /**
     * Two-step paging: ids come from the range index to index + pageSize, newest first (for
     * example 20 to 30 for page size 10), then the matching records are loaded and sorted by
     * createDate again. A null siteId drops the filter, and an empty page gives null rather than
     * an empty list.
     */
    @Override
    public List<Crawler_CrawlDataLogTable> listLogsPage(Long siteId, int index, Integer pageSize) {
        String whereClause = "";
        if (siteId != null) {
            whereClause = " where siteId==" + siteId;
        }
        String fromClause = Crawler_CrawlDataLogTable.class.getName();
        String selectIdBySiteQuery = "select id from " + fromClause + whereClause + " order by createDate desc";
        PersistenceGateway ds = dataAccess.getPersistence();
        List<Long> idList = ds.listQueryRange(selectIdBySiteQuery, index, index + pageSize);
        List<Crawler_CrawlDataLogTable> logList = null;
        if (idList != null && !idList.isEmpty()) {
            logList = ds.listQueryWithIds("select from " + fromClause + " where :p.contains(id) order by createDate desc", idList);
        }
        return logList;
    }

    /**
     * Same two-step paging, limited to finished logs of one site.
     */
    @Override
    public List<Crawler_CrawlDataLogTable> listFinishedLogsPage(Long siteId, int index, Integer pageSize) {
        String selectIdBySiteQuery = "select id from " + Crawler_CrawlDataLogTable.class.getName() + " where siteId==" + siteId + " && isFinished == true  order by createDate desc";
        PersistenceGateway ds = dataAccess.getPersistence();
        List<Long> idList = ds.listQueryRange(selectIdBySiteQuery, index, index + pageSize);
        List<Crawler_CrawlDataLogTable> logList = null;
        if (idList != null && !idList.isEmpty()) {
            String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id)";
            query += " order by createDate desc";
            logList = ds.listQueryWithIds(query, idList);
        }
        return logList;
    }

    @Override
    public void updateStatus(Long id, int status) {
        PersistenceGateway ds = dataAccess.getPersistence();
        Transaction session = TransactionManager.getInstance().beginTransaction(ds.getPersistenceManagerFactory());
        PersistenceManager pm = session.getPersistenceManager();
        try {
            session.begin();
            Crawler_CrawlDataLogTable obj = pm.getObjectById(Crawler_CrawlDataLogTable.class, id);
            obj.setStatus(status);
            pm.makePersistent(obj);
            session.commit();
        }
        catch (Exception ex) {
            AppLog.error("updateStatus(Long id(" + id + "), int status), Log:" + ex.getMessage());
        }
        finally {
            if (session.isActive()) {
                session.rollback();
            }
            session.close();
        }
    }

    /**
     * Same two-step paging across all sites, limited to unfinished logs with status 0.
     */
    @Override
    public List<Crawler_CrawlDataLogTable> listUnfinishedLogs(int index, Integer pageSize) {
        String selectIdBySiteQuery = "select id from " + Crawler_CrawlDataLogTable.class.getName() + " where isFinished == false && status==0  order by createDate desc";
        PersistenceGateway ds = dataAccess.getPersistence();
        List<Long> idList = ds.listQueryRange(selectIdBySiteQuery, index, index + pageSize);
        List<Crawler_CrawlDataLogTable> logList = null;
        if (idList != null && !idList.isEmpty()) {
            String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where :p.contains(id)";
            query += " order by createDate desc";
            logList = ds.listQueryWithIds(query, idList);
        }
        return logList;
    }

    /**
     * Under the parent id's lock, this returns the first unfinished log that has the same site,
     * task and queue and a dependId equal to the parent; if there is none, it creates one linked
     * to the parent. The lock makes lookup and creation happen one at a time for each parent
     * within this instance.
     */
    @Override
    public Long findOrCreateChildLog(Long parentLogId, Long siteId, String taskName, String queueName) {
        String query = "select from " + Crawler_CrawlDataLogTable.class.getName() + " where siteId == " + siteId
                + " && isFinished == false && taskName == taskNameParam && queueName == queueNameParam && dependId ==" + parentLogId
                + " parameters String taskNameParam, String queueNameParam";
        PersistenceGateway ds = dataAccess.getPersistence();
        Crawler_CrawlDataLogTable childLog = null;
        synchronized (keyInterner.intern(parentLogId.toString())) {
            List<Crawler_CrawlDataLogTable> logList = ds.listQueryArgs(query, new Object[] { taskName, queueName });
            if (logList != null && !logList.isEmpty()) {
                childLog = logList.get(0);
            }
            else {
                // Returning here releases the parent lock only after the new log is saved and
                // registered.
                return this.createLog(siteId, taskName, queueName, false, parentLogId);
            }
        }
        return childLog.getId();
    }

    /**
     * Reads the children from the stored dependId field rather than from the child cache.
     */
    @Override
    public List<Long> listChildIds(Long parentId) {
        String query = "select id from " + Crawler_CrawlDataLogTable.class.getName() + " where dependId ==" + parentId;
        return dataAccess.getPersistence().listQuery(query);
    }
}
