/*
 * Pools UrlFetchPlugin instances made by a PluginFactory for one plugin name and parameter set,
 * and hands them out through typed calls and through the untyped ManagedPool borrow and return
 * calls. initPool must run first, because every other method uses the pool it creates.
 */
package app.crawler;

import com.evsaro.plugin.UrlFetchPlugin;

import org.apache.commons.pool2.impl.GenericObjectPool;
import org.apache.commons.pool2.impl.GenericObjectPoolConfig;

/**
 * <p>
 * 抓取插件对象池
 * </p>
 * 
 */
public class FetchPluginPool implements ManagedPool {

	private GenericObjectPool<UrlFetchPlugin> pool;
	private AppContext context;

	public FetchPluginPool(AppContext context) {
		this.context = context;
	}

	@Override
	public void initPool(String pluginName, String[] paramNames,
			String paramsText) {
		GenericObjectPoolConfig config = new GenericObjectPoolConfig();
		// Allows at most 2 idle and 50 total plugins; a borrow on an exhausted pool waits up to
		// 20000 ms.
		config.setMaxIdle(2);
		config.setMaxTotal(50);
		config.setMaxWaitMillis(1000 * 20);
		PluginFactory factory = new PluginFactory(context, pluginName,
				paramNames, paramsText);
		pool = new GenericObjectPool<UrlFetchPlugin>(factory, config);
	}

	@Override
	public void close() {
		pool.close();
	}

	public UrlFetchPlugin borrowPlugin() {
		try {
			return pool.borrowObject();
		} catch (Exception e) {
			// Any pool failure, including a wait that times out, is rethrown as a RuntimeException
			// that keeps the cause.
			throw new RuntimeException("Unable to borrow UrlFetchPlugin from pool "
                    + e.toString(), e);
		}
	}

	public void returnPlugin(UrlFetchPlugin plugin) {
		pool.returnObject(plugin);
	}

	@Override
	public void clear() {
		pool.clear();
	}

	@Override
	public void logPoolStatus() {
		AppLog.logStatus("Fetch Plugin Pool, CreatedCount:" + pool.getCreatedCount()
				+ ",BorrowedCount:" + pool.getBorrowedCount()
				+ ",ReturnedCount:" + pool.getReturnedCount()
				+ ",DestroyedCount:" + pool.getDestroyedCount()
				+ ",NumActive:" + pool.getNumActive() + ",NumIdle"
				+ pool.getNumIdle() + ",NumWaiters" + pool.getNumWaiters());
	}

	@Override
	public void returnObject(Object object) {
		// The cast fails with ClassCastException for anything other than a UrlFetchPlugin.
		returnPlugin((UrlFetchPlugin) object);
	}

	@Override
	public Object borrowObject() {
		return borrowPlugin();
	}

}
