/*
 * Holds the crawler's queue settings and hands out one TaskQueueManager, built lazily over a
 * JdoQueueStore and shared by every queue key. The default message sender puts each message into
 * the DEFAULT queue, seeded by the constructor, after marking busy the log named by the message's
 * crawlDataLogId parameter. Task counts per crawl-data log come from the context's counter cache
 * as IN minus OUT. Size, pool and thread limits are read from the context configuration on each
 * call, with fixed fallbacks. Remote submission, cancellation, reload and configure throw
 * UnsupportedOperationException, and the access and admission checks return fixed answers that
 * never block.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The task queue configuration: the configured queues, the queue manager, the message sender,
 * the pool sizes and the per-log task counts.
 */
public class QueueConfig implements RemoteAuthClient {

    /**
     * Name and map key of the queue that findQueue falls back to and that the default message
     * sender targets.
     */
    public static final String DEFAULT = "DEFAULT";

    private AppContext context;
    /**
     * Queue definitions by key, kept in a concurrent map so lookups can run beside addQueue and
     * removeQueue; getQueueInfos returns this map itself, not a copy.
     */
    private final Map<String, QueueInfo> queues = new ConcurrentHashMap<String, QueueInfo>();
    private final Map<String, Integer> groups = new ConcurrentHashMap<String, Integer>();
    /**
     * Created on the first getQueueManager call under that method's lock and then shared by every
     * key.
     */
    private TaskQueueManager queueManager;
    private int limit;
    private int activeCount;
    private int waitTime;
    private int retryCount;
    private int timeout;
    private int priority;

    private MessageSender messageSender = new MessageSender() {
        @Override
        public void send(Message message) {
            // Always resolves the DEFAULT entry, so nothing in the message plays a part in
            // choosing the queue.
            QueueInfo info = findQueue(DEFAULT);
            String logParam = message.getParams() == null ? null : message.getParams().get("crawlDataLogId");
            // A missing params map or parameter gives a null log id, so no log is marked and the
            // task carries null; a non-numeric value throws NumberFormatException and nothing is
            // queued.
            Long logId = logParam == null ? null : Long.valueOf(logParam);
            if (logId != null) {
                // the log must not finish while its urls are still being queued
                context.getCrawlDataLogDao().markLogBusy(logId);
            }
            // The task is keyed by the queue's key and keeps the message together with its log id.
            getQueueManager(info.getKey()).addTask(info, new TaskItem(info.getKey(), logId, message));
        }
    };

    public QueueConfig(AppContext context) {
        this.context = context;
        QueueInfo defaultQueue = new QueueInfo();
        defaultQueue.setName(DEFAULT);
        // Seeds the fallback entry so findQueue has a queue to return before any addQueue call.
        queues.put(DEFAULT, defaultQueue);
    }

    @Override
    public void submitTask(CrawlTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void submitTaskData(CrawlTask task, byte[] data) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void submitTaskDataKey(CrawlTask task, byte[] data, String key) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void cancelTask(CrawlTask task) {
        throw new UnsupportedOperationException();
    }

    @Override
    public MessageSender getMessageSender() {
        return messageSender;
    }

    @Override
    public void setMessageSender(MessageSender messageSender) {
        this.messageSender = messageSender;
    }

    @Override
    public void reload() {
        throw new UnsupportedOperationException();
    }

    @Override
    public void configure(String userkey, String userconfig, Integer limit, Integer count, Integer acquirable,
            Integer holds, Integer st) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int countPending(QueueInfo info) {
        // The key only selects the manager, which is the same for every key; the count depends on
        // info.
        return getQueueManager(info.getKey()).getPendingCount(info);
    }

    @Override
    public synchronized TaskQueueManager getQueueManager(String key) {
        // The method is synchronized so that concurrent first calls build only one manager; the
        // key argument never picks among managers.
        if (queueManager == null) {
            queueManager = new TaskQueueManager(this, new JdoQueueStore(context));
        }
        return queueManager;
    }

    @Override
    public TaskQueueManager getDefaultQueue() {
        return getQueueManager(DEFAULT);
    }

    @Override
    public TaskQueueManager getPrimaryQueue() {
        return getQueueManager(DEFAULT);
    }

    @Override
    public boolean tryAcquire(String key, Long projectId) {
        // Admission is never limited here: tryAcquire, isAllowed, hasAccess and isReady answer
        // true, and isBlocked answers false.
        return true;
    }

    @Override
    public boolean isAllowed(String key, Long taskId) {
        return true;
    }

    /**
     * Tasks of crawl-data log taskId queued or running: its IN count minus its OUT count.
     */
    @Override
    public int countFor(String key, Long taskId) {
        // With no log id nothing is counted, so isRunning reports false.
        if (taskId == null) {
            return 0;
        }
        String id = String.valueOf(taskId);
        CounterCache counters = context.getCounterCache();
        // Example: a log with IN 5 and OUT 3 has 2 tasks queued or running, so isRunning returns
        // true; when IN equals OUT the result is 0.
        return counters.getCount(CrawlFlag.IN.name(), id) - counters.getCount(CrawlFlag.OUT.name(), id);
    }

    @Override
    public boolean isBlocked(Long userId) {
        return false;
    }

    @Override
    public int getLimit() {
        return limit;
    }

    @Override
    public void setLimit(int limit) {
        this.limit = limit;
    }

    @Override
    public int getActiveCount() {
        return activeCount;
    }

    @Override
    public void setActiveCount(int activeCount) {
        this.activeCount = activeCount;
    }

    @Override
    public boolean isRunning(String key, Long taskId) {
        return countFor(key, taskId) > 0;
    }

    @Override
    public boolean hasAccess(Long userId) {
        return true;
    }

    @Override
    public boolean isReady() {
        return true;
    }

    @Override
    public int getWaitTime() {
        return waitTime;
    }

    @Override
    public void setWaitTime(int waitTime) {
        this.waitTime = waitTime;
    }

    @Override
    public int getRetryCount() {
        return retryCount;
    }

    @Override
    public void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    @Override
    public int getTimeout() {
        return timeout;
    }

    @Override
    public void setTimeout(int timeout) {
        this.timeout = timeout;
    }

    @Override
    public int getPriority() {
        return priority;
    }

    @Override
    public void setPriority(int priority) {
        this.priority = priority;
    }

    /**
     * Cap on the tasks held in memory per queue; more go to the store.
     */
    @Override
    public int getMaxSize() {
        // Clamped to at least 1: a configured 0 or a negative value yields 1, and a missing key
        // yields 100.
        return Math.max(1, context.getConfig().getInt("queue.max.size", 100));
    }

    @Override
    public void setMaxSize(int maxSize) {
        // Written to the shared configuration, so the next getMaxSize call sees it, subject to the
        // same minimum of 1.
        context.getConfig().setProperty("queue.max.size", String.valueOf(maxSize));
    }

    @Override
    public void removeQueue(String name) {
        queues.remove(name);
    }

    @Override
    public void addQueue(QueueInfo info) {
        queues.put(info.getKey(), info);
    }

    /**
     * The queue of this name, or the DEFAULT queue when there is none.
     */
    @Override
    public QueueInfo findQueue(String name) {
        QueueInfo info = name == null ? null : queues.get(name);
        // A null name and an unknown name both return the DEFAULT queue.
        return info != null ? info : queues.get(DEFAULT);
    }

    @Override
    public Map<String, QueueInfo> getQueueInfos() {
        return queues;
    }

    @Override
    public int getCorePoolSize() {
        // The second argument is the fallback used when the key is absent; the value is re-read on
        // each call.
        return context.getConfig().getInt("queue.core.pool.size", 2);
    }

    @Override
    public int getMaxActive() {
        return context.getConfig().getInt("queue.pool.max.total", 20);
    }

    @Override
    public int getMaxActivePerKey() {
        return context.getConfig().getInt("queue.pool.max.per.queue", 5);
    }

    @Override
    public int getMaxIdlePerKey() {
        return context.getConfig().getInt("queue.pool.max.idle", 8);
    }

    @Override
    public int getMaxThreadPerQueue() {
        return context.getConfig().getInt("queue.thread.per.queue", 5);
    }

    @Override
    public void registerQueue(int limit, String groupKey) {
        if (groupKey != null) {
            // putIfAbsent keeps the first limit given for a group; later calls with the same key,
            // or with a null key, change nothing.
            groups.putIfAbsent(groupKey, Integer.valueOf(limit));
        }
    }

    /**
     * True when no queue of the group has stored tasks (the store is read without the queues' locks).
     */
    @Override
    public boolean isGroupReady(String groupKey) {
        // Returns false at the first queue of the group whose key has stored tasks; a group with
        // no queues counts as ready.
        for (QueueInfo info : queues.values()) {
            if (groupKey.equals(info.getGroupKey())
                    && getQueueManager(info.getKey()).getQueueStore().hasPersistedTasks(info.getKey())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Drops the stored tasks of a queue.
     */
    @Override
    public void removeAllTasks(String key) {
        // loadPending removes what it returns: limit 0 means no cap, and start 0 with batch size
        // Integer.MAX_VALUE takes every stored task of the key; the returned list is discarded.
        getQueueManager(key).getQueueStore().loadPending(key, 0, 0, Integer.MAX_VALUE);
    }
}
