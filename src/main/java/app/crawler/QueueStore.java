package app.crawler;

import java.util.List;

/**
 * Durable store of queued tasks that are not held in memory.
 */
public interface QueueStore {

    /**
     * True when every task is to go through the store.
     */
    boolean isForceFetch();

    void saveTask(String key, long seqNo, TaskItem item);

    /**
     * Removes and returns the oldest tasks of a queue (seqNo >= startSeqNo), at most batchSize,
     * and at most limit when limit > 0.
     */
    List<TaskItem> loadPending(String key, int limit, int startSeqNo, long batchSize);

    boolean hasPersistedTasks(String key);

    void close();
}
