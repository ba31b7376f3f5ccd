/*
 * Runs one pass over a single queue. It first re-reads the queue by key, so a queue that was
 * removed or disabled does no work. When the manager reports stored tasks, it refills from the
 * store. It then takes up to getNum() tasks, borrowing an executor from the keyed pool for each
 * task and returning it in a finally block. A pass that takes nothing asks the manager to remove
 * the queue if it is idle. Any throwable is logged, not thrown.
 */
package app.crawler;

import java.util.concurrent.ThreadPoolExecutor;

/**
 * One tick of a queue: refills the held tasks from the store and hands up to getNum() of them
 * to the queue's executor; removes the queue when it is idle.
 */
public class TaskQueueRunner implements Runnable {

    private RemoteAuthClient config;
    private ThreadPoolFactoryHolder<ThreadPoolExecutor> pool;
    private QueueInfo info;

    public TaskQueueRunner(RemoteAuthClient config, ThreadPoolFactoryHolder<ThreadPoolExecutor> pool, QueueInfo info) {
        this.config = config;
        this.pool = pool;
        this.info = info;
    }

    @Override
    public void run() {
        try {
            QueueInfo queue = config.findQueue(info.getKey());
            if (queue == null || queue.isDisabled()) {
                return;
            }
            TaskQueueManager manager = config.getQueueManager(queue.getKey());
            if (manager.hasPending(queue)) {
                manager.fetchPending(queue, 0);
            }
            // A getNum() of 0 or less still lets one task through per pass.
            int max = Math.max(1, queue.getNum());
            int taken = 0;
            while (taken < max) {
                TaskItem item = manager.nextTask(queue);
                if (item == null) {
                    break;
                }
                taken++;
                ThreadPoolExecutor executor;
                try {
                    executor = pool.borrowObject(queue);
                } catch (Exception e) {
                    // When no executor can be borrowed, the task is put back on its queue before
                    // the pass ends, so it runs on a later pass.
                    manager.addTask(queue, item);
                    ErrorLog.logError("No executor for queue " + queue.getKey(), e);
                    break;
                }
                try {
                    executor.execute(item);
                } finally {
                    pool.returnObject(queue, executor);
                }
            }
            if (taken == 0) {
                manager.removeIfIdle(queue);
            }
        } catch (Throwable e) {
            ErrorLog.logError(e);
        }
    }
}
