/*
 * Keeps queued tasks in the persistence store. saveTask writes each TaskItem with Java
 * serialization into one row under its queue key and sequence number. loadPending reads rows back
 * in id order from a start sequence number, deleting each row before decoding it.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_QueueTaskTable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Queue store over the persistence gateway: one Crawler_QueueTaskTable row per task, the task Java-serialized.
 */
public class JdoQueueStore implements QueueStore {

    private static final String TABLE = Crawler_QueueTaskTable.class.getName();
    private static final String PENDING = "select from " + TABLE
            + " where queueKey == keyParam && seqNo >= seqParam parameters String keyParam, Long seqParam order by id asc";
    private static final String ANY = "select id from " + TABLE + " where queueKey == keyParam parameters String keyParam";

    private AppContext context;

    public JdoQueueStore(AppContext context) {
        this.context = context;
    }

    @Override
    public boolean isForceFetch() {
        return false;
    }

    @Override
    public void saveTask(String key, long seqNo, TaskItem item) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream when this block ends flushes the serialized bytes before toByteArray
        // reads them.
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(item);
        } catch (IOException e) {
            throw new IllegalStateException("Task of queue " + key + " cannot be stored", e);
        }
        Crawler_QueueTaskTable row = new Crawler_QueueTaskTable();
        row.setQueueKey(key);
        row.setSeqNo(seqNo);
        row.setCreateDate(new Date());
        row.setData(bytes.toByteArray());
        context.getPersistence().save(row);
    }

    @Override
    public List<TaskItem> loadPending(String key, int limit, int startSeqNo, long batchSize) {
        // Caps the batch to an int and lowers it to a positive limit: batchSize 500 with limit 100
        // gives 100, limit 0 gives 500, and a batchSize above Integer.MAX_VALUE gives
        // Integer.MAX_VALUE.
        int max = (int) Math.min(batchSize, Integer.MAX_VALUE);
        if (limit > 0 && limit < max) {
            max = limit;
        }
        PersistenceGateway gateway = context.getPersistence();
        List<Crawler_QueueTaskTable> rows = gateway.listQueryRangeArgs(PENDING, 0, max, key, Long.valueOf(startSeqNo));
        List<TaskItem> items = new ArrayList<TaskItem>();
        for (Crawler_QueueTaskTable row : rows) {
            // A row whose delete returns null is skipped, so it is neither decoded nor returned.
            if (gateway.deleteById(Crawler_QueueTaskTable.class, row.getId()) == null) {
                continue;
            }
            try (ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(row.getData()))) {
                items.add((TaskItem) in.readObject());
            } catch (IOException | ClassNotFoundException e) {
                // The unreadable row is already deleted at this point; it is only logged and left
                // out of the result.
                ErrorLog.logError("Stored task " + row.getId() + " of queue " + key + " cannot be read", e);
            }
        }
        return items;
    }

    @Override
    public boolean hasPersistedTasks(String key) {
        // Fetches at most one id, which is enough to tell whether any row exists for the key.
        return !context.getPersistence().listQueryRangeArgs(ANY, 0, 1, key).isEmpty();
    }

    @Override
    public void close() {
        AppLog.debug("Queue store closed.");
    }
}
