/*
 * Commons-pool2 factory that makes one ThreadPoolExecutor per QueueInfo key, sized from the
 * queue's max-concurrent value and capped by maxThreadPerQueue. Every executor it creates goes
 * into a concurrent set, so the totals methods can sum over live executors. Destroying an executor
 * shuts it down and removes it from the set, and validation fails once an executor is shut down.
 * Every thread comes from one shared factory, runs as a daemon and is named queue-task-N.
 */
package app.crawler;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

import java.util.Collections;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.apache.commons.pool2.BaseKeyedPooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Makes the fixed-size executor of a queue: max-concurrent threads, at most maxThreadPerQueue.
 */
public class ExecutorFactory extends BaseKeyedPooledObjectFactory<QueueInfo, ThreadPoolExecutor> {

    private final int maxThreadPerQueue;
    private final Set<ThreadPoolExecutor> executors = Collections
            .newSetFromMap(new ConcurrentHashMap<ThreadPoolExecutor, Boolean>());
    /**
     * Daemon threads do not keep the JVM alive, so queued tasks may not run at exit; the N in the
     * thread name counts across all executors.
     */
    private final ThreadFactory threadFactory = new ThreadFactoryBuilder().setNameFormat("queue-task-%d")
            .setDaemon(true).build();

    public ExecutorFactory(int maxThreadPerQueue) {
        this.maxThreadPerQueue = maxThreadPerQueue;
    }

    @Override
    public ThreadPoolExecutor create(QueueInfo queue) {
        // A null max-concurrent value counts as one thread.
        int concurrent = queue.getMaxConcurrent() == null ? 1 : queue.getMaxConcurrent().intValue();
        // Clamps the value to between 1 and maxThreadPerQueue: with max-concurrent 8 and a limit
        // of 5 it gives 5, with 0 it gives 1, and a limit of 0 or less still gives 1.
        int threads = Math.max(1, Math.min(concurrent, maxThreadPerQueue));
        // Core size equals max size and the queue is unbounded, so the pool never grows past
        // threads and extra tasks wait instead of being rejected.
        ThreadPoolExecutor executor = new ThreadPoolExecutor(threads, threads, 0L, TimeUnit.MILLISECONDS,
                new LinkedBlockingQueue<Runnable>(), threadFactory);
        executors.add(executor);
        return executor;
    }

    @Override
    public PooledObject<ThreadPoolExecutor> wrap(ThreadPoolExecutor executor) {
        return new DefaultPooledObject<ThreadPoolExecutor>(executor);
    }

    @Override
    public void destroyObject(QueueInfo queue, PooledObject<ThreadPoolExecutor> pooled) {
        // shutdown lets tasks already queued finish but accepts no new ones.
        pooled.getObject().shutdown();
        executors.remove(pooled.getObject());
    }

    @Override
    public boolean validateObject(QueueInfo queue, PooledObject<ThreadPoolExecutor> pooled) {
        return !pooled.getObject().isShutdown();
    }

    /**
     * Sums the max pool size of every tracked executor, which equals its fixed thread count.
     */
    public int getMaxThreadTotal() {
        int total = 0;
        for (ThreadPoolExecutor executor : executors) {
            total += executor.getMaximumPoolSize();
        }
        return total;
    }

    public int getThreadExecutorTotal() {
        return executors.size();
    }

    public int getQueueThreadLimit() {
        return maxThreadPerQueue;
    }
}
