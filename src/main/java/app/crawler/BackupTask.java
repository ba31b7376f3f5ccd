/*
 * Serializable description of one backup or restore job: its id, queue, target sites, user, extra
 * parameters, type and file name. The class has no setters, so only its Builder fills the fields.
 */
package app.crawler;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * A backup or restore task for the backup queues.
 */
public class BackupTask implements Serializable {
    private static final long serialVersionUID = 1L;

    private Long id;
    private String queueName;
    private Long[] ids;
    private String[] names;
    private String user;
    /**
     * Declared as HashMap, a serializable type, so the task can be serialized with its parameters.
     */
    private HashMap<String, Object> params;
    private String type;
    private String filename;

    public Long getId() {
        return id;
    }

    public String getQueueName() {
        return queueName;
    }

    public Long[] getIds() {
        return ids;
    }

    public String[] getNames() {
        return names;
    }

    public String getUser() {
        return user;
    }

    public Map<String, Object> getParams() {
        return params;
    }

    public String getType() {
        return type;
    }

    public String getFilename() {
        return filename;
    }

    /**
     * Writes into a single BackupTask created along with the builder. build returns that same
     * instance, so any builder call after build changes the built task; use one builder per task.
     */
    public static class Builder {
        private final BackupTask task = new BackupTask();

        public Builder id(Long id) {
            task.id = id;
            return this;
        }

        public Builder queueName(String queueName) {
            task.queueName = queueName;
            return this;
        }

        public Builder ids(Long[] ids) {
            task.ids = ids;
            return this;
        }

        public Builder names(String[] names) {
            task.names = names;
            return this;
        }

        public Builder user(String user) {
            task.user = user;
            return this;
        }

        /**
         * The params are copied into a new HashMap, so later changes to the caller's map do not
         * reach the task; null stays null. The ids and names arrays, by contrast, are stored as
         * given.
         */
        public Builder params(Map<String, Object> params) {
            task.params = params == null ? null : new HashMap<String, Object>(params);
            return this;
        }

        public Builder type(String type) {
            task.type = type;
            return this;
        }

        public Builder filename(String filename) {
            task.filename = filename;
            return this;
        }

        public BackupTask build() {
            return task;
        }
    }
}
