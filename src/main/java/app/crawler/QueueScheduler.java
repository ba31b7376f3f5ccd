package app.crawler;

import com.google.common.collect.Interner;
import com.google.common.collect.Interners;
import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Schedules queue runners, one per queue key.
 */
public final class QueueScheduler {

    /**
     * Logger
     */
    private static final Log log = LogFactory.getLog(QueueScheduler.class);

    /**
     * Configuration data
     */
    private RemoteAuthClient config;

    /**
     * Thread pool
     */
    private ThreadPoolFactoryHolder<ThreadPoolExecutor> threadPool;

    /**
     * Storing futures
     */
    private static volatile Map<String, ScheduledTask> futures = new ConcurrentHashMap<String, ScheduledTask>();

    /**
     * Scheduler
     */
    private static volatile ScheduledThreadPoolExecutor scheduler;

    /**
     * Instance
     */
    private static volatile QueueScheduler instance;

    /**
     * Provides weak interning of Strings
     */
    private Interner<String> keyInterner = Interners.newWeakInterner();

    /**
     * Constructor
     */
    private QueueScheduler(RemoteAuthClient config) {
        this.config = config;

        int corePoolSize = config.getCorePoolSize();

        this.threadPool = ThreadPoolManager.getInstance(
                config.getMaxActive(), config.getMaxActivePerKey(),
                config.getMaxIdlePerKey(), config.getMaxThreadPerQueue());
        ThreadFactory factory = new ThreadFactoryBuilder().setNameFormat(
                "queue-thread-%d").build();

        // The field is static but assigned in the constructor, so it stays consistent only while
        // getInstance allows a single construction.
        scheduler = new ScheduledThreadPoolExecutor(corePoolSize, factory);
        // Cancelled tasks leave the work queue at once instead of waiting out their delay, so
        // repeated rescheduling does not pile up dead entries.
        scheduler.setRemoveOnCancelPolicy(true);

        // Logs pool status one second after start, then 60 seconds after each previous log run
        // ends.
        scheduler.scheduleWithFixedDelay(new ThreadPoolStatusLogger(scheduler,
                this.threadPool), 1, 60, TimeUnit.SECONDS);
    }

    /**
     * Get singleton instance
     * 
     * @return singleton instance of QueueScheduler
     */
    public static QueueScheduler getInstance(RemoteAuthClient config) {
        // Double-checked locking depends on instance being volatile, so other threads never see a
        // partly built scheduler. Only the first successful call uses its config; later calls
        // ignore the argument.
        if (instance == null) {
            synchronized (QueueScheduler.class) {
                if (instance == null) {
                    instance = new QueueScheduler(config);
                }
            }
        }
        return instance;
    }

    /**
     * Check scheduled builds
     * 
     * @return 1 if there is a queue runner scheduled for queueInfo, 0 otherwise
     */
    public int checkScheduled(QueueInfo queueInfo) {
        ScheduledTask task = futures.get(queueInfo.getKey());
        // A cancelled future also reports isDone, so any finished or cancelled runner counts as
        // not scheduled.
        if (task == null
                || task.getFuture().isDone()
                || task.getFuture().isCancelled()) {
            return 0;
        }
        return 1;
    }

    /**
     * Schedule job
     * 
     * @return true if scheduled, false if already running
     */
    public boolean schedule(QueueInfo queueInfo) {
        // Get the key for the queue and make sure we synchronize on a reference
        // to
        // the String so that jobs in different queues can be scheduled in
        // parallel,
        // but that jobs in the same queue are scheduled one thread at a time
        String key = queueInfo.getKey();
        // The weak interner returns one shared String object for equal keys while any of them is
        // referenced. Equal keys therefore share a lock, and different keys do not block each
        // other.
        synchronized (keyInterner.intern(key)) {
            boolean schedule = false;

            if (!futures.containsKey(key)) {
                schedule = true;
            } else {
                boolean isDone = futures.get(key).getFuture().isDone();
                boolean isCanceled = futures.get(key).getFuture().isCancelled();

                // A fixed-delay task becomes done only when cancelled or when a run throws, since
                // later runs are then suppressed. Such an entry is cleared and replaced.
                if (isDone || isCanceled) {
                    ScheduledTask task = futures.get(key);
                    task.getFuture().cancel(true);
                    scheduler.remove(task.getTask());
                    futures.remove(key);
                    schedule = true;
                }
            }

            if (schedule) {
                // The interval must be positive, or scheduleWithFixedDelay throws
                // IllegalArgumentException and nothing is stored for the key.
                TaskQueueRunner task = new TaskQueueRunner(this.config,
                        this.threadPool, queueInfo);

                // start in 1 second, then run every interval seconds
                ScheduledFuture<?> future = scheduler.scheduleWithFixedDelay(
                        task, 1, queueInfo.getIntervalSeconds(),
                        TimeUnit.SECONDS);

                // store future object
                ScheduledTask sTask = new ScheduledTask();
                sTask.setTask(task);
                sTask.setFuture(future);

                futures.put(key, sTask);

                return true;
            }
            // A live runner already exists for the key; the new queueInfo, including its interval,
            // is not applied.
            return false;
        }
    }

    /**
     * Cancel a scheduled job
     * 
     * @param key
     *            - the queue key
     */
    public void cancel(String key) {
        synchronized (keyInterner.intern(key)) {
            // Unknown keys are ignored.
            if (futures.containsKey(key)) {
                ScheduledTask task = futures.get(key);
                // Passing true interrupts a run that is in progress.
                task.getFuture().cancel(true);
                scheduler.remove(task.getTask());

                futures.remove(key);
            }
        }
    }

    /**
     * Helper class to store the Future and the queue runner task
     */
    class ScheduledTask {
        /**
         * Future
         */
        private ScheduledFuture<?> future;

        /**
         * Runnable queue task
         */
        private TaskQueueRunner task;

        /**
         * Getter method for Future
         */
        public ScheduledFuture<?> getFuture() {
            return future;
        }

        /**
         * Setter method for Future
         */
        public void setFuture(ScheduledFuture<?> future) {
            this.future = future;
        }

        /**
         * Getter method for runnable queue task
         */
        public TaskQueueRunner getTask() {
            return task;
        }

        /**
         * Setter method for runnable queue task
         */
        public void setTask(TaskQueueRunner task) {
            this.task = task;
        }
        
    }

}
