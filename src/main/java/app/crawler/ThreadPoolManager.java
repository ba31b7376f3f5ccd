/*
 * Keeps one process-wide keyed pool of ThreadPoolExecutors with one key per QueueInfo. Callers
 * borrow an executor for a queue, run work on it, and return it under the same key. Executors are
 * created by an ExecutorFactory given maxThreadPerQueue, and both the factory and the raw pool are
 * exposed to callers that need them directly.
 */
package app.crawler;

import java.util.concurrent.ThreadPoolExecutor;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.commons.pool2.impl.GenericKeyedObjectPool;
import org.apache.commons.pool2.impl.GenericKeyedObjectPoolConfig;

public class ThreadPoolManager implements ThreadPoolFactoryHolder {

	private static final Log log = LogFactory.getLog(ThreadPoolManager.class);
	private GenericKeyedObjectPool<QueueInfo, ThreadPoolExecutor> pool;
	private static volatile ThreadPoolFactoryHolder<ThreadPoolExecutor> instance = null;
	private ExecutorFactory factory;
	
	private ThreadPoolManager(int maxActive,int maxActivePerKey,int maxIdlePerKey,int maxThreadPerQueue) {
		GenericKeyedObjectPoolConfig config = new GenericKeyedObjectPoolConfig();
		// maxActive limits executors across all queues and maxActivePerKey limits them per queue;
		// when either limit is reached, a borrow blocks for up to 30000 ms.
		config.setMaxTotal(maxActive);
		config.setMaxTotalPerKey(maxActivePerKey);
		config.setBlockWhenExhausted(true);
		config.setMaxIdlePerKey(maxIdlePerKey);
		config.setMaxWaitMillis(30000);
		// Integer.MAX_VALUE makes each eviction run, every 300000 ms, examine all idle executors;
		// those idle for more than 600000 ms are removed.
		config.setNumTestsPerEvictionRun(Integer.MAX_VALUE);
		// The factory validates executors on borrow only, never on return or while idle.
		config.setTestOnBorrow(true);
		config.setTestOnReturn(false);
		config.setTestWhileIdle(false);
		config.setTimeBetweenEvictionRunsMillis(5 * 60 * 1000);
		config.setMinEvictableIdleTimeMillis(10 * 60 * 1000);
		config.setTestWhileIdle(false);
		factory = new ExecutorFactory(maxThreadPerQueue);
		pool = new GenericKeyedObjectPool<QueueInfo, ThreadPoolExecutor>(factory, config);
	}

	/**
	 * Only the first call's sizes take effect, and later calls return the existing manager and
	 * ignore their arguments; creation is locked on the interface class.
	 */
	public static ThreadPoolFactoryHolder<ThreadPoolExecutor> getInstance(int maxActive,int maxActivePerKey,int maxIdlePerKey,int maxThreadPerQueue) {
		if (instance == null) {
			synchronized (ThreadPoolFactoryHolder.class) {
				if (instance == null) {
					instance = new ThreadPoolManager(maxActive,maxActivePerKey,maxIdlePerKey,maxThreadPerQueue);
				}
			}
		}
		return instance;
	}

	public ThreadPoolExecutor borrowExecutor(QueueInfo queue) throws Exception {
		return pool.borrowObject(queue);
	}

	public void returnExecutor(QueueInfo queue,ThreadPoolExecutor executor) {
		// The executor must go back under the same queue key it was borrowed with.
		pool.returnObject(queue,executor);
	}

	@Override
	public void close() {
		pool.close();
	}


	@Override
	public void logPoolStatus() {
		log.info("Queue task thread pool status,"
				+ "CreatedCount:" + pool.getCreatedCount()
				+ ",BorrowedCount:" + pool.getBorrowedCount()
				+ ",ReturnedCount:" + pool.getReturnedCount()
				+ ",DestroyedCount:" + pool.getDestroyedCount()
				+ ",NumActive:" + pool.getNumActive()
				+ ",NumIdle:" + pool.getNumIdle()
				+ ",NumWaiters:" + pool.getNumWaiters());
	}

	@Override
	public void clear() {
		pool.clear();
	}

	@Override
	public ExecutorFactory getFactory() {
		return factory;
	}

	@Override
	public GenericKeyedObjectPool<QueueInfo, ThreadPoolExecutor> getPool() {
		return pool;
	}

	@Override
	public void returnObject(QueueInfo queue, Object object) {
		returnExecutor(queue,(ThreadPoolExecutor) object);
	}

	@Override
	public Object borrowObject(QueueInfo queue) throws Exception {
		return borrowExecutor(queue);
	}
}
