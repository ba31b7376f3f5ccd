package app.crawler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;

/**
 * Scheduler that ticks the queue runners.
 */
public class QueueExecutor extends ScheduledThreadPoolExecutor {

    public QueueExecutor(int corePoolSize, ThreadFactory threadFactory) {
        super(corePoolSize, threadFactory);
    }
}
