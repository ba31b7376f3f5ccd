/*
 * Keeps an in-memory holding queue of TaskItem objects for each queue key and spills tasks to a
 * QueueStore when memory is not allowed or full. addTask holds or saves a task and then asks
 * QueueScheduler to schedule the queue. fetchPending refills a holding queue from the store in
 * batches, and nextTask polls it. removeTask and shutdown write held tasks back to the store and
 * cancel scheduling. Each per-key operation synchronizes on an interned copy of the key, so calls
 * for one queue run one at a time.
 */
package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class TaskQueueManager {

	private static final Log log = LogFactory
			.getLog(TaskQueueManager.class);

	/**
	 * A ConcurrentHashMap, so shutdown can iterate over it while removeTask deletes entries.
	 */
	private Map<String, TaskEntry> entries = new ConcurrentHashMap<>();
	private int maxSize = 10;
	private boolean forceFetch = false;
	private RemoteAuthClient crawlerConfig;
	private QueueStore queueStore;
	// Set while shutting down. No task can then be fetched from this queue
	// and held entries are handed to the queue store.
	private volatile boolean shuttingDown = false;
	/**
	 * Equal key strings intern to one lock object, giving a monitor per queue; the interner is
	 * weak, so locks for keys no longer referenced can be collected.
	 */
	private Interner<String> keyLocks = Interners.newWeakInterner();
	
	public TaskQueueManager(RemoteAuthClient crawlerConfig, QueueStore queueStore) {
		this.crawlerConfig = crawlerConfig;
		this.queueStore = queueStore;
		this.maxSize = crawlerConfig.getMaxSize();
		this.forceFetch = queueStore.isForceFetch();
	}

	public void restoreTasks() {
		Map<String, QueueInfo> infoMap = crawlerConfig.getQueueInfos();
		for (String key : infoMap.keySet()) {
	    	QueueInfo info = infoMap.get(key);
			crawlerConfig.registerQueue(info.getLimit(), info.getGroupKey());
		}
	}
	
	public void shutdown() {
		shuttingDown = true;
		log.info("Shutting down task queue.");
		if (entries == null || entries.isEmpty()) {
			queueStore.close();
			return;
		}
		// Keys that crawlerConfig no longer finds are skipped.
		for (String key : entries.keySet()) {
			QueueInfo info = crawlerConfig.findQueue(key);
			if (info != null) {
				removeTask(info);
			}
		}
		queueStore.close();
	}

	public void removeTask(QueueInfo info) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			if (!info.isPersistent()) {
				crawlerConfig.removeAllTasks(key);
			}
			TaskEntry entry = entries.remove(key);
			if (entry != null && entry.getCount() > 0) {
				while (true) {
					TaskItem ti = entry.poll();
					if (ti == null)
						break;
					queueStore.saveTask(key, entry.getSeqNo(), ti);
				}
			}
			QueueScheduler queueScheduler = QueueScheduler.getInstance(crawlerConfig);
			queueScheduler.cancel(key);
		}
	}

	/**
	 * Removes the queue only when nothing is held in memory and, for a grouped queue,
	 * crawlerConfig reports the group ready; a queue with no group key counts as ready. Exceptions
	 * are logged, not rethrown, and removeTask re-enters the same key lock.
	 */
	public void removeIfIdle(QueueInfo info) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			int count = getPendingCount(info);
			if (count == 0) {
				try {
					boolean isReady = (info.getGroupKey() == null);
					if (info.getGroupKey() != null) {
						isReady = crawlerConfig.isGroupReady(info
								.getGroupKey());
					}
					if (isReady) {
						removeTask(info);
					}
				} catch (Exception e) {
					log.error(e.getMessage(), e);
				}
			}
		}
	}

	public void fetchPending(QueueInfo info, int startSeqNo) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			// Looks the queue up again under the lock, so a queue disabled or removed since the
			// caller got info is not refilled.
			info = crawlerConfig.findQueue(key);
			if (shuttingDown || info == null || info.isDisabled()) {
				return;
			}
			TaskEntry entry = getOrCreateEntry(info);
			if (forceFetch == false && entry.needsFetch() == false)
				return;
			long batchSize = 1000L;
			List<TaskItem> items = queueStore.loadPending(key, info.getLimit(),
					startSeqNo, batchSize);
			if (items != null && !items.isEmpty()) {
				// Add rows to holding queue
				entry.addAll(items);
			} else {
				// An empty batch clears the loaded flag; addTask sets it again whenever it spills
				// a task to the store.
				entry.setLoaded(false);
			}
		}
	}

	/**
	 * Take the next task from the holding queue.
	 * 
	 * @return the task, or null if there is none or the queue is unavailable.
	 */
	public TaskItem nextTask(QueueInfo info) {
		String key = info.getKey();
		TaskItem retVal = null;
		synchronized (keyLocks.intern(key)) {
			info = crawlerConfig.findQueue(key);
			if (shuttingDown || info == null || info.isDisabled()) {
				return null;
			}
			TaskEntry entry = getOrCreateEntry(info);
			retVal = entry.poll();
		}
		return retVal;
	}

	/**
	 * Add a task to the holding queue, or hand it to the queue store when the
	 * holding queue cannot take it.
	 */
	public void addTask(QueueInfo info, TaskItem ti) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			TaskEntry entry = getOrCreateEntry(info);
			// maxSize is read once in the constructor. With maxSize 10, tasks stay in memory until
			// the count reaches 11, and later adds go to the store. A maxSize of 0, a disabled
			// queue, shutdown or forceFetch also send the task to the store.
			if (shuttingDown || info.isDisabled() || forceFetch == true ||
								maxSize == 0 || entry.getCount() > maxSize) {
				queueStore.saveTask(key, info.getLimit(), ti);
				entry.setLoaded(true);
			} else {
				entry.add(ti);
			}
			if (!shuttingDown && !info.isDisabled()) {
				QueueScheduler queueScheduler = QueueScheduler.getInstance(crawlerConfig);
				queueScheduler.schedule(info);
			}
		}
	}

	public int getPendingCount(QueueInfo info) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			TaskEntry entry = getOrCreateEntry(info);
			if (entry != null)
				return entry.getCount();
			return 0;
		}
	}

	/**
	 * Unlike getPendingCount, which counts only held tasks, this also reports tasks still in the
	 * queue store.
	 */
	public boolean hasPending(QueueInfo info) {
		String key = info.getKey();
		synchronized (keyLocks.intern(key)) {
			TaskEntry entry = getOrCreateEntry(info);
			if (entry != null && entry.getCount() > 0) {
				return true;
			}
			return queueStore.hasPersistedTasks(info.getKey());
		}
	}

	private TaskEntry getOrCreateEntry(QueueInfo info) {
		String key = info.getKey();
		// Double-checked creation. Callers already hold the key lock, so the inner block re-enters
		// it. A new entry starts marked loaded when the store already has tasks for the key.
		if (!entries.containsKey(key)) {
			synchronized (keyLocks.intern(key)) {
				if (!entries.containsKey(key)) {
					TaskEntry entry = new TaskEntry();
					entry.setLoaded(queueStore.hasPersistedTasks(key));
					entry.setLimit(info.getLimit());
					entries.put(key, entry);
				}
			}
		}
		return entries.get(key);
	}

	public QueueStore getQueueStore() {
		return queueStore;
	}

	/**
	 * True when lastSyncDate is earlier than now minus the given minutes: with a window of 30, a
	 * sync 40 minutes ago is expired and one 20 minutes ago is not.
	 */
	private boolean isExpired(Date lastSyncDate, int lastSyncWithinMinutes) {
		GregorianCalendar calendar = new GregorianCalendar();
		calendar.setTime(new Date());
		calendar.add(Calendar.MINUTE, -lastSyncWithinMinutes);
		if (lastSyncDate.before(calendar.getTime())) {
			return true;
		}
		return false;
	}

}
