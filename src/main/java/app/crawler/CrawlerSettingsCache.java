package app.crawler;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * 抓取配置缓存
 */
public final class CrawlerSettingsCache extends AbstractCacheStore {

	public CrawlerSettingsCache(ServiceContainer context) {
		super(context.getCacheStore());
	}

	public String getValue(String key) {
		return getStore().get(getCacheKey(), key);
	}

	public void putValues(Map<String, Integer> settings) {
		if (null == settings)
			return;
		Map<String, String> map = new ConcurrentHashMap<String, String>();
		for (String key : settings.keySet()) {
			map.put(key, String.valueOf(settings.get(key)));
		}
		getStore().putAll(getCacheKey(), map);
	}

	public void putValue(String key, String value) {
		getStore().put(getCacheKey(), key, value);
	}

	public boolean containsKey(String key) {
		return getStore().containsKey(getCacheKey(), key);
	}

	public void remove(String key) {
		getStore().remove(getCacheKey(), key);
	}

	public void clear() {
		getStore().clear(getCacheKey());
	}

	public boolean isEmpty() {
		return getStore().isEmpty(getCacheKey());
	}

	@Override
	public String getCacheKey() {
		return ClientType.PC.name();
	}
}
