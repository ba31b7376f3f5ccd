package app.crawler;

import java.util.LinkedList;
import java.util.List;

/**
 * The tasks of one queue held in memory, FIFO. Used under the queue's key lock.
 */
public class TaskEntry {

    private final LinkedList<TaskItem> items = new LinkedList<TaskItem>();
    private boolean loaded;
    private int limit;

    public void setLoaded(boolean loaded) {
        this.loaded = loaded;
    }

    public void setLimit(int limit) {
        this.limit = limit;
    }

    /**
     * True when the store may hold tasks of this queue and there is room for them.
     */
    public boolean needsFetch() {
        return loaded && (limit <= 0 || items.size() < limit);
    }

    public int getCount() {
        return items.size();
    }

    public int getSeqNo() {
        return limit;
    }

    public void add(TaskItem item) {
        items.add(item);
    }

    public void addAll(List<TaskItem> list) {
        items.addAll(list);
    }

    public TaskItem poll() {
        return items.poll();
    }
}
