package app.crawler;

/**
 * Queue administration and the queue status of crawl-data logs.
 */
public interface QueueService {

    boolean isQueueEnabled();

    boolean isQueueNameEnabled(String name);

    String buildQueueList();

    boolean isQueueUserEnabled(Long userId);

    Long addQueue(QueueParams params);

    boolean updateQueue(QueueParams params);

    /**
     * One task of log logId came back from the spider.
     */
    void updateQueueStatus(String queueName, Long logId);
}
