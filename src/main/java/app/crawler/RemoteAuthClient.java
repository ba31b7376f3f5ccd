/*
 * Declares what a client for crawl work offers: submitting, cancelling and tracking CrawlTasks,
 * per-user and per-task admission checks, named task queues, and pool, retry and timeout settings.
 * QueueServiceImpl depends on getQueueInfos and countPending.
 */
package app.crawler;

import java.util.Map;

public interface RemoteAuthClient {
	
	void submitTask(CrawlTask task);
	
	void submitTaskData(CrawlTask task, byte[] data);
	
	void submitTaskDataKey(CrawlTask task, byte[] data, String key);
	
	void cancelTask(CrawlTask task);
	
	MessageSender getMessageSender();
	
	void setMessageSender(MessageSender messageSender);
	
	void reload();
	
	void configure(String userkey, String userconfig, Integer limit, Integer count, Integer acquirable, Integer holds, Integer st);
	/**
	 * QueueServiceImpl calls this once per remote queue and sums the results by queue name into
	 * row sizes.
	 */
	int countPending(QueueInfo info);
	
	TaskQueueManager getQueueManager(String userkey);

	TaskQueueManager getDefaultQueue();

	TaskQueueManager getPrimaryQueue();

	boolean tryAcquire(String userkey, Long projectid);

	boolean isAllowed(String userkey, Long taskid);

	int countFor(String userkey, Long taskid);

    boolean isBlocked(Long userId);

	int getLimit();

	void setLimit(int limit);

    int getActiveCount();

    void setActiveCount(int activeCount);

	boolean isRunning(String userkey, Long taskid);

	boolean hasAccess(Long userId);

	boolean isReady();

	int getWaitTime();

	void setWaitTime(int waitTime);

	int getRetryCount();

	void setRetryCount(int retryCount);

	int getTimeout();

	void setTimeout(int timeout);

	int getPriority();

	void setPriority(int priority);

	int getMaxSize();

	void setMaxSize(int maxSize);

	void removeQueue(String name);

	void addQueue(QueueInfo info);

	QueueInfo findQueue(String name);

	/**
	 * QueueServiceImpl looks entries up by queue name and walks all values to build its list.
	 */
	Map<String, QueueInfo> getQueueInfos();

	int getCorePoolSize();

	int getMaxActive();

	int getMaxActivePerKey();

	int getMaxIdlePerKey();

	int getMaxThreadPerQueue();

	void registerQueue(int limit, String groupKey);

	boolean isGroupReady(String groupKey);

	void removeAllTasks(String key);

}
