/*
 * Turns crawl fetches, fetch retries and backup jobs into task items on named queues, and starts
 * and stops those queues through the remote auth client's default queue manager. enqueueCrawl and
 * enqueue each build a FetchRequest, and submit passes a BackupTask; all three end in the private
 * add. For a fetch that carries a log id, add first raises that log's IN counter and marks the log
 * busy. It then resolves the queue by name and hands the item to that queue's manager.
 * enqueueCrawl also counts dispatches per url id in a concurrent map that resetCounter clears.
 */
package app.crawler;

import java.io.Serializable;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Puts fetch and backup tasks on the task queues and starts and stops the queues.
 */
public class TaskManager {

    private AppContext context;
    private QueueLoader queueSettings;
    /**
     * Dispatch count per url id, keyed by the id as text. putIfAbsent with a starting value of 1,
     * plus incrementAndGet on a counter that already exists, keeps the count exact when threads
     * enqueue the same url at once. Example: three calls for url 7 leave a count of 3.
     */
    private final Map<String, AtomicInteger> dispatches = new ConcurrentHashMap<String, AtomicInteger>();

    public TaskManager(AppContext context) {
        this.context = context;
    }

    /**
     * Starts the queues, resuming those with stored tasks.
     */
    public void start() {
        RemoteAuthClient config = context.getRemoteAuthClient();
        TaskQueueManager manager = config.getDefaultQueue();
        // Restores before the loop below, which looks in the store to decide which queues to
        // schedule.
        manager.restoreTasks();
        for (QueueInfo info : config.getQueueInfos().values()) {
            // Disabled queues are skipped even when they hold stored tasks; here only enabled
            // queues with stored tasks get scheduled.
            if (!info.isDisabled() && manager.getQueueStore().hasPersistedTasks(info.getKey())) {
                QueueScheduler.getInstance(config).schedule(info);
            }
        }
        AppLog.info("Task queues started.");
    }

    /**
     * Stops the queues; the held tasks go to the store.
     */
    public void shutdown() {
        context.getRemoteAuthClient().getDefaultQueue().shutdown();
    }

    /**
     * This accessor and the next three all return this same instance, so the main queue, the
     * backup queue, the restore queue and the counter are all one object.
     */
    public TaskManager getQueue() {
        return this;
    }

    public TaskManager getBackupQueue() {
        return this;
    }

    public TaskManager getRestoreQueue() {
        return this;
    }

    public TaskManager getCounter() {
        return this;
    }

    public QueueLoader getQueueSettings() {
        return queueSettings;
    }

    /**
     * submit reads queueSettings, so it must be set before any backup task is submitted.
     */
    public void setQueueSettings(QueueLoader queueSettings) {
        this.queueSettings = queueSettings;
    }

    /**
     * Queues the fetch of a url for crawl-data log logId.
     */
    public void enqueueCrawl(Long siteId, Long urlId, String originalUrl, String url, boolean urlChanged,
            boolean shareUrl, String callback, Integer pageTimes, String queueName, Long logId, int currentCount,
            int outCount, int exceptionTimes, Integer delay, int phase, int countRows, int fetchTimes) {
        // In the slots where enqueue passes firstReturn and nextUrl, this passes !urlChanged and
        // the new url only when it changed. Spider name, headers, task name and last error stay
        // null, and the slot that enqueue fills with extra gets 0.
        FetchRequest request = new FetchRequest(null, null, urlId, originalUrl, url, callback, pageTimes, urlChanged,
                logId, currentCount, outCount, exceptionTimes, phase, null, null, !urlChanged,
                urlChanged ? url : null, 0, shareUrl, delay, countRows, fetchTimes);
        request.setSiteId(siteId);
        // A request without a url id is queued but adds no dispatch count.
        if (urlId != null) {
            AtomicInteger count = dispatches.putIfAbsent(urlId.toString(), new AtomicInteger(1));
            if (count != null) {
                count.incrementAndGet();
            }
        }
        add(queueName, logId, request);
    }

    /**
     * Queues the retry of a failed fetch.
     */
    public void enqueue(Long siteId, Long urlId, String originalUrl, String url, boolean urlChanged,
            boolean shareUrl, String callback, Integer pageTimes, String queueName, Long logId, Integer currentCount,
            Integer outCount, Integer retryCount, String taskName, String lastError, int phase, String nextUrl,
            List headers, boolean firstReturn, String spiderName, Integer delay, int unused, String baseUrl, int extra) {
        // Null counters become 0 through toInt, while this call passes 0 in the two last slots,
        // where enqueueCrawl passes countRows and fetchTimes.
        FetchRequest request = new FetchRequest(spiderName, headers, urlId, originalUrl, url, callback, pageTimes,
                urlChanged, logId, toInt(currentCount), toInt(outCount), toInt(retryCount), phase, taskName,
                lastError, firstReturn, nextUrl, extra, shareUrl, delay, 0, 0);
        request.setSiteId(siteId);
        request.setBaseUrl(baseUrl);
        add(queueName, logId, request);
    }

    public void submit(BackupTask task) {
        // Backup tasks go to the queue that the settings name for "backup". They carry no log id,
        // so no log counter changes.
        add(queueSettings.getQueueName("backup"), null, task);
    }

    /**
     * Clears the dispatch count of a url.
     */
    public void resetCounter(String urlId) {
        dispatches.remove(urlId);
    }

    private void add(String queueName, Long logId, Serializable payload) {
        // Only fetch requests with a log id touch the crawl-data log. IN goes up by one before the
        // task is queued, so the log counts the task as in flight while it waits; a later OUT
        // balances it.
        if (logId != null && payload instanceof FetchRequest) {
            context.getCounterCache().addCount(1, CrawlFlag.IN.name(), String.valueOf(logId));
            context.getCrawlDataLogDao().markLogBusy(logId);
        }
        RemoteAuthClient config = context.getRemoteAuthClient();
        QueueInfo info = config.findQueue(queueName);
        // The queue's key chooses the manager and is also stored in the item, so the item returns
        // to the same queue.
        config.getQueueManager(info.getKey()).addTask(info, new TaskItem(info.getKey(), logId, payload));
    }

    /**
     * Maps null to 0. Example: a retry whose outCount is null is queued with 0.
     */
    private static int toInt(Integer value) {
        return value == null ? 0 : value.intValue();
    }
}
