/*
 * A queued unit of work that dispatches on its payload type when run: fetch requests go to
 * runCrawl, CRAWL_URL messages to the task submitter, backup tasks to the backup worker. It holds
 * only serializable fields and takes the AppContext from ServiceLocator at run time. A fetch that
 * returns failure or throws is released, which counts it out and marks its log done.
 */
package app.crawler;

import java.io.Serializable;

/**
 * One queued task: a fetch request, a message or a backup task, run by its handler.
 */
public class TaskItem implements Serializable, Runnable {

    private static final long serialVersionUID = 1L;

    private final String queueKey;
    private final Long taskId;
    private final Serializable payload;

    public TaskItem(String queueKey, Long taskId, Serializable payload) {
        this.queueKey = queueKey;
        this.taskId = taskId;
        this.payload = payload;
    }

    @Override
    public void run() {
        AppContext context = ServiceLocator.getInstance().getContext();
        try {
            if (payload instanceof FetchRequest) {
                String result = context.getFetchService().runCrawl((FetchRequest) payload, queueKey);
                // Only the result string failure triggers a release here; any other result leaves
                // the task counted as still in flight.
                if ("failure".equals(result)) {
                    release(context);
                }
            } else if (payload instanceof Message) {
                Message message = (Message) payload;
                try {
                    if (message.getType() == MessageType.CRAWL_URL) {
                        context.getCrawlService().getTaskSubmitter().execute(message);
                    } else {
                        AppLog.warn("Queue " + queueKey + ": no handler for message " + message.getType());
                    }
                } finally {
                    // The log is marked done whether the message handler succeeded, threw or had
                    // no handler for the type.
                    if (taskId != null) {
                        context.getCrawlDataLogDao().markLogDone(taskId);
                    }
                }
            } else if (payload instanceof BackupTask) {
                context.getBackupWorker().run((BackupTask) payload);
            }
        } catch (Exception e) {
            // Only fetch requests are released on an exception; message logs were already marked
            // done by the finally block and backup tasks have no release step.
            if (payload instanceof FetchRequest) {
                release(context);
            }
            ErrorLog.logError(e);
        }
    }

    /**
     * A fetch that failed left the queue without a callback: it is counted out and no longer in flight.
     */
    private void release(AppContext context) {
        if (taskId != null) {
            // Adds one OUT count for this task id in the counter cache, then closes its log.
            context.getCounterCache().addCount(1, CrawlFlag.OUT.name(), String.valueOf(taskId));
            context.getCrawlDataLogDao().markLogDone(taskId);
        }
    }
}
