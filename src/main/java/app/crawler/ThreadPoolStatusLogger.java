/*
 * A Runnable that, on each run, logs the scheduled executor's active, completed and total task
 * counts, its core pool size and its queue length. It then logs the thread pool factory's maximum
 * thread total, executor total and queue thread limit, and finally clears the factory holder.
 */
package app.crawler;

import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 后台线程池状态输出
 */
public final class ThreadPoolStatusLogger implements Runnable {
	private static final Log log = LogFactory.getLog(ThreadPoolStatusLogger.class);
	private ScheduledThreadPoolExecutor executor;
	private ThreadPoolFactoryHolder<ThreadPoolExecutor> threadPoolFactory;

	public ThreadPoolStatusLogger(ScheduledThreadPoolExecutor executor, ThreadPoolFactoryHolder<ThreadPoolExecutor> threadPoolFactory) {
		this.executor = executor;
		this.threadPoolFactory = threadPoolFactory;
	}

	@Override
	public void run() {
		// Each counter is read separately while tasks keep running, so the logged figures are not
		// one consistent snapshot.
		log.info("Queue status, ActiveCount:" + executor.getActiveCount() + ", CompletedTaskCount:" + executor.getCompletedTaskCount() + ", CorePoolSize:" + executor.getCorePoolSize() + ", TaskCount:" + executor.getTaskCount() + ", QueueSize:" + executor.getQueue().size());
		log.info("Queue task thread pool factory status, maxThreadTotal:" + threadPoolFactory.getFactory().getMaxThreadTotal() + ", threadExecutorTotal:" + threadPoolFactory.getFactory().getThreadExecutorTotal() + ", queueThreadLimit:" + threadPoolFactory.getFactory().getQueueThreadLimit());
		// Runs only after both lines are logged, so the factory figures show the state before
		// clear was called.
		threadPoolFactory.clear();
	}
}
