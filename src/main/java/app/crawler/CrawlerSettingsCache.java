/*
 * Keeps crawl settings as entries of one map in the shared cache store, under the PC client type
 * name as the map key. Every read, write, removal and clear goes through getCacheKey, so all
 * instances share that one map.
 */
package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 抓取配置缓存
 */
public final class CrawlerSettingsCache extends AbstractCacheStore {

	public CrawlerSettingsCache(AppContext context) {
		super(context.getCacheStore());
	}

	public String getValue(String key) {
		return getStore().getMapString(getCacheKey(), key);
	}

	/**
	 * Integer values are stored as decimal strings, and a null value becomes the string "null". A
	 * null map is ignored, and putMap hands the whole converted map to the store in one call.
	 */
	public void putValues(Map<String, Integer> settings) {
		if (null == settings)
			return;
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		for (String key : settings.keySet()) {
			map.put(key, String.valueOf(settings.get(key)));
		}
		getStore().putMap(getCacheKey(), map);
	}

	public void putValue(String key, String value) {
		getStore().putMapEntry(getCacheKey(), key, value);
	}

	public boolean containsKey(String key) {
		return getStore().mapContainsKey(getCacheKey(), key);
	}

	public void remove(String key) {
		getStore().removeMapKey(getCacheKey(), key);
	}

	public void clear() {
		getStore().delete(getCacheKey());
	}

	public boolean isEmpty() {
		return getStore().isEmpty(getCacheKey());
	}

	@Override
	public String getCacheKey() {
		return ClientType.PC.name();
	}
}
