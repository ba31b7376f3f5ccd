/*
 * Reads and writes Crawler_QueueTable rows through the context's persistence gateway; the
 * existence checks fetch at most one row or load a single row by id.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_QueueTable;

import java.util.List;

/**
 * Stored queue definitions (Crawler_QueueTable).
 */
public class QueueDao {

    /**
     * JDOQL names the candidate class by its fully qualified name, so every query text here starts
     * from this string.
     */
    private static final String TABLE = Crawler_QueueTable.class.getName();

    private AppContext context;

    public QueueDao(AppContext context) {
        this.context = context;
    }

    /**
     * All stored queues, as a modifiable list of detached rows.
     */
    public List<Crawler_QueueTable> listQueues() {
        return context.getPersistence().listQuery("select from " + TABLE + " order by id asc");
    }

    public Long insertQueue(Crawler_QueueTable queue) {
        context.getPersistence().save(queue);
        return queue.getId();
    }

    public boolean updateQueue(Crawler_QueueTable queue) {
        // False when no row has the id; otherwise only the non-null properties of queue other than
        // id are copied onto the stored row.
        return context.getPersistence().updateById(Crawler_QueueTable.class, queue.getId(), queue) != null;
    }

    public boolean isNameEnabled(String name) {
        // Fetches at most one id, which is enough to tell whether any row has exactly this name.
        return !context.getPersistence()
                .listQueryRangeArgs("select id from " + TABLE + " where name == nameParam parameters String nameParam",
                        0, 1, name)
                .isEmpty();
    }

    public boolean isUserEnabled(Long id) {
        // True exactly when a queue row with this id exists; a null id gives false.
        return context.getPersistence().loadOneOrNull(Crawler_QueueTable.class, id) != null;
    }

    public boolean isEnabled() {
        return !context.getPersistence().listQueryRange("select id from " + TABLE, 0, 1).isEmpty();
    }
}
