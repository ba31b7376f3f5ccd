package app.crawler;

import org.apache.commons.pool2.impl.GenericKeyedObjectPool;

/**
 * Pool of task executors, keyed by queue.
 */
public interface ThreadPoolFactoryHolder<T> {

    void close();

    void logPoolStatus();

    /**
     * Destroys the idle executors.
     */
    void clear();

    ExecutorFactory getFactory();

    GenericKeyedObjectPool<QueueInfo, T> getPool();

    void returnObject(QueueInfo queue, T object);

    T borrowObject(QueueInfo queue) throws Exception;
}
