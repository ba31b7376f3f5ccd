/*
 * Keeps cache entries in one static ConcurrentHashMap reached through a lazily created singleton,
 * with string, list, map, byte and versioned operations over it. The list and map getters return
 * copies made by cloneValue, while put, putMap and putAllObjects store the caller's object itself.
 * Versioned writes keep a counter under the key plus a suffix. Large byte arrays are split into
 * numbered chunk entries plus an index entry holding the joined chunk names. Every lookup through
 * get that finds its key is counted as a hit.
 */
package app.crawler;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * 内存缓存存储实现类.
 */
public class LocalCache implements CacheStore {
	private static final Log log = LogFactory.getLog(LocalCache.class);

	/**
	 * Used only as the initial capacity of store; nothing here removes entries when it is
	 * exceeded.
	 */
	private static final int maxEntries = 1000;

	/**
	 * Static, so the data is shared by every LocalCache instance and outlives any one of them.
	 */
	private static Map<Object, Object> store = new ConcurrentHashMap<Object, Object>(maxEntries);

	/**
	 * Appended to a key to form its version counter key; for example, "page" keeps its counter
	 * under "page_$C".
	 */
	private static final String counterSuffix = "_$C";

	/**
	 * Public and mutable; putChunked reads it on each call, so changing it only affects later
	 * writes.
	 */
	public static int chunkSize = 1000000;

	private static final String cacheResetKey = "cacheResetDate";

	/**
	 * Counts every get that finds its key, including the internal ones made by readCounter,
	 * getBytes and getCacheResetDate.
	 */
	private final AtomicInteger hitCount = new AtomicInteger();

	/**
	 * Volatile so the double-checked creation in getInstance publishes a fully built instance to
	 * other threads.
	 */
	private static volatile LocalCache instance;

	private LocalCache() {
	}

	public static LocalCache getInstance() {
		if (instance == null) {
			synchronized (LocalCache.class) {
				if (instance == null) {
					instance = new LocalCache();
				}
			}
		}
		return instance;
	}

	@Override
	public boolean contains(String key) {
		return store.containsKey(key);
	}

	/**
	 * Counts a hit whenever the key is present; a value whose cloning throws is logged and
	 * returned as null, though the hit is still counted.
	 */
	@Override
	public Object get(String key) {
		if (store.containsKey(key)) {
			hitCount.incrementAndGet();
			Object result = null;
			try {
				result = cloneValue(store.get(key));
			} catch (Exception e) {
				log.error(e.getMessage());
			}
			return result;
		}
		return null;
	}

	@Override
	public void put(String key, Object val) {
		try {
			store.put(key, val);
		} catch (Exception e) {
			log.error(e.getMessage());
		}
	}

	@Override
	public void putWithTtl(String key, Object val, int ttl) {

	}

	@Override
	public long delete(String key) {
		return (store.remove(key) == null) ? 0 : 1;

	}

	@Override
	public long size() {
		return store.size();
	}

	@Override
	public int getCapacity() {
		return 0;
	}

	/**
	 * Returns the stored reference without cloning; a non-String value makes the cast throw
	 * ClassCastException.
	 */
	@Override
	public String getString(String key) {
		return (String) store.get(key);
	}

	@Override
	public void putString(String key, String val) {
		store.put(key, val);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, String> getMap(String key) {
		return (Map<String, String>) cloneValue(store.get(key));
	}

	@SuppressWarnings("unchecked")
	@Override
	public String getMapString(String key, String mapKey) {
		Map<String, String> map = (Map<String, String>) store.get(key);
		if (map == null) {
			return null;
		} else {
			return map.get(mapKey);
		}
	}

	@Override
	public void putMap(String key, Map<String, String> val) {
		store.put(key, val);
	}

	/**
	 * Mutates the stored map in place, creating a ConcurrentHashMap when the key is absent; a null
	 * mapKey or val is ignored because ConcurrentHashMap rejects nulls.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void putMapEntry(String key, String mapKey, String val) {
		if (mapKey == null || val == null) {
			return;
		}
		Map<String, String> map = (Map<String, String>) store.get(key);
		if (map == null) {
			map = new ConcurrentHashMap<String, String>();
		}
		map.put(mapKey, val);
		store.put(key, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean mapContainsKey(String key, String mapKey) {
		Map<String, String> map = (Map<String, String>) store.get(key);
		if (map == null) {
			return false;
		} else {
			return map.containsKey(mapKey);
		}
	}

	/**
	 * Synchronized on the singleton so concurrent appends to the same ArrayList do not interleave;
	 * it shares that lock with the other synchronized methods here.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public synchronized void appendStrings(String key, String... vals) {
		List<String> list = (List<String>) store.get(key);
		if (list == null) {
			list = new ArrayList<String>();
		}
		for (String val : vals) {
			list.add(val);
		}
		store.put(key, list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<String> getList(String key) {
		return (List<String>) cloneValue(store.get(key));
	}

	@Override
	public boolean containsObject(Object key) {
		return store.containsKey(key);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void appendObjects(Object key, Object... vals) {
		List<Object> list = (List<Object>) store.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
		}
		for (Object val : vals) {
			list.add(val);
		}
		store.put(key, list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public synchronized void addAllObjects(Object key, List<Object> val) {
		List<Object> list = (List<Object>) store.get(key);
		if (list == null) {
			list = new ArrayList<Object>();
		}
		list.addAll(val);
		store.put(key, list);
	}

	@SuppressWarnings("unchecked")
	@Override
	public int listSize(Object key) {
		List<Object> list = (List<Object>) store.get(key);
		if (list == null || list.isEmpty()) {
			return 0;
		} else {
			return list.size();
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public List<Object> getObjectList(Object key) {
		List<Object> list = (List<Object>) cloneValue(store.get(key));
		if (list == null) {
			return null;
		} else {
			return list;
		}
	}

	/**
	 * Returns 1 whether or not the key existed, unlike delete, which reports 0 for a missing key.
	 */
	@Override
	public long removeObject(Object key) {
		store.remove(key);
		return 1L;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<Object, Object> getObjectMap(Object key) {
		Map<Object, Object> map = (Map<Object, Object>) cloneValue(store.get(key));
		if (map == null) {
			return null;
		} else {
			return map;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getMapObject(Object key, Object mapKey) {
		Map<Object, Object> map = (Map<Object, Object>) store.get(key);
		if (map == null || !map.containsKey(mapKey)) {
			return null;
		} else {
			return cloneValue(map.get(mapKey));
		}
	}

	/**
	 * When the key is absent the caller's map itself is stored, so later writes under this key
	 * change the caller's object too.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void putAllObjects(Object key, Map<Object, Object> val) {
		Map<Object, Object> map = (Map<Object, Object>) store.get(key);
		if (map == null) {
			map = val;
		} else {
			map.putAll(val);
		}
		store.put(key, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void putMapObject(Object key, Object mapKey, Object val) {
		if (mapKey == null || val == null) {
			return;
		}
		Map<Object, Object> map = (Map<Object, Object>) store.get(key);
		if (map == null) {
			map = new ConcurrentHashMap<Object, Object>();
		}
		map.put(mapKey, val);
		store.put(key, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void removeMapKey(String key, String mapKey) {
		Map<String, String> map = (Map<String, String>) store.get(key);
		if (map == null) {
			return;
		} else {
			map.remove(mapKey);
		}
		store.put(key, map);
	}

	@Override
	public void putStringTtl(String key, String val, int ttl) {
		store.put(key, val);
	}

	@SuppressWarnings("unchecked")
	@Override
	public Map<String, Object> getNamedMap(String key) {
		Map<String, Object> val = (Map<String, Object>) cloneValue(store.get(key));
		if (val == null) {
			return null;
		} else {
			return val;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public Object getMapValueObject(String key, String mapKey) {
		Map<String, Object> map = (Map<String, Object>) store.get(key);
		if (map == null || !map.containsKey(mapKey) || map.get(mapKey) == null) {
			return null;
		} else {
			return cloneValue(map.get(mapKey));
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public void putMapObjects(String key, Map<String, Object> val) {
		if (val == null) {
			return;
		}
		Map<String, Object> map = (Map<String, Object>) store.get(key);
		if (map == null) {
			map = new ConcurrentHashMap<String, Object>();
		}
		map.putAll(val);
		store.put(key, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public void putMapValue(String key, String mapKey, Object val) {
		if (mapKey == null || val == null) {
			return;
		}
		Map<String, Object> map = (Map<String, Object>) store.get(key);
		if (map == null) {
			map = new ConcurrentHashMap<String, Object>();
		}
		map.put(mapKey, val);
		store.put(key, map);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean mapHasKey(String key, String mapKey) {
		Map<String, Object> map = (Map<String, Object>) store.get(key);
		if (map == null) {
			return false;
		} else {
			return map.containsKey(mapKey);
		}
	}

	/**
	 * Copies are shallow: an ArrayList is cloned and a ConcurrentHashMap is copied entry by entry,
	 * so the elements inside are still shared. Arrays and objects that are not Cloneable come back
	 * as the same reference.
	 */
	@SuppressWarnings("unchecked")
	private Object cloneValue(Object value) {
		if (value == null) {
			return null;
		} else if (value instanceof ArrayList) {
			return ((ArrayList<Object>) value).clone();
		} else if (value instanceof ConcurrentHashMap) {
			Map<Object, Object> map = (ConcurrentHashMap<Object, Object>) value;
			Map<Object, Object> newMap = new ConcurrentHashMap<Object, Object>();
			newMap.putAll(map);
			return newMap;
		} else if (value instanceof byte[]) {
			return value;
		} else if (value instanceof Object[]) {
			return value;
		} else if (value instanceof Cloneable) {
			try {
				// Calls a public clone() by reflection; a Cloneable class without one makes
				// getMethod fail, and the RuntimeException below is thrown.
				value = value.getClass().getMethod("clone").invoke(value);
			} catch (Exception e) {
				throw new RuntimeException("Can't clone object '" + value.getClass() + "'", e);
			}
		}
		return value;
	}


	@Override
	public synchronized VersionToken getVersionToken(String key) {
		Integer counter = readCounter(key);
		VersionToken vToken = new VersionToken();
		vToken.setVersion(counter);
		return vToken;
	}

	/**
	 * Check and write happen under the instance lock, so of two callers holding the same token
	 * only the first succeeds. Example: with no counter stored, token 0 matches, the counter
	 * becomes 1 and the value is stored; a second put with token 0 then returns false.
	 */
	@Override
	public synchronized boolean putIfVersionMatches(String key, VersionToken vToken, Object value) {
		String counterKey = key + counterSuffix;
		Integer counter = readCounter(key);
		if (!((Integer) vToken.getVersion()).equals(counter)) {
			return false;
		}
		store.put(counterKey, ++counter);
		store.put(key, value);
		return true;
	}

	/**
	 * A missing counter reads as 0, so a fresh key starts at version 0.
	 */
	private synchronized Integer readCounter(String key) {
		Integer counter = 0;
		Object obj = get(key + counterSuffix);
		if (obj != null) {
			counter = (Integer) obj;
		}
		return counter;
	}

	/**
	 * Keys arrive as UTF-8 bytes and are decoded to strings before the lookup; only entries
	 * actually removed are counted.
	 */
	@SuppressWarnings("unchecked")
	@Override
	public Long removeBytes(byte[] key, byte[]... mapKeys) {
		Map<String, Object> map = (Map<String, Object>) store.get(new String(key, StandardCharsets.UTF_8));
		if (map == null || map.isEmpty()) {
			return 0L;
		}
		long count = 0L;
		for (byte[] mapKey : mapKeys) {
			if (map.remove(new String(mapKey, StandardCharsets.UTF_8)) != null) {
				count++;
			}
		}
		return count;
	}

	@SuppressWarnings("unchecked")
	@Override
	public Long removeMapKeys(String key, String... mapKeys) {
		Map<String, Object> map = (Map<String, Object>) store.get(key);
		if (map == null || map.isEmpty()) {
			return 0L;
		}
		long count = 0L;
		for (String mapKey : mapKeys) {
			if (map.containsKey(mapKey)) {
				map.remove(mapKey);
				count++;
			}
		}
		return count;
	}

	/**
	 * The value under key is the joined list of chunk names; if any chunk is missing, the whole
	 * read gives null rather than partial bytes.
	 */
	@Override
	public byte[] getBytes(String key) {
		String chunkedKey = (String) get(key);
		if (chunkedKey != null) {
			List<byte[]> l = new ArrayList<byte[]>();
			for (String ckey : KeyCodec.split(chunkedKey)) {
				byte[] bytes = (byte[]) get(ckey);
				if (bytes == null) {
					return null;
				}
				l.add(bytes);
			}
			return ByteChunks.merge(l);
		}
		return null;
	}

	@Override
	public void putBytes(String key, byte[] bytes) {
		putChunked(key, bytes, -1);
	}

	/**
	 * Each piece from ByteChunks.split is stored under key plus its index, so "img" gives "img0",
	 * "img1" and so on. The index entry is written under key itself only afterwards, so by the
	 * time it is visible its chunks are already stored.
	 */
	@Override
	public void putChunked(String key, byte[] bytes, int ttl) {
		List<String> chunks = new ArrayList<String>();
		int i = 0;
		for (byte[] data : ByteChunks.split(bytes, chunkSize)) {
			String cname = key + String.valueOf(i);
			put(cname, data);
			chunks.add(cname);
			++i;
		}
		String chunkedName = KeyCodec.join(chunks);
		put(key, chunkedName);
	}

	/**
	 * Returns null until a Date is stored under the reset key; a value of another type makes the
	 * cast fail.
	 */
	@Override
	public Date getCacheResetDate() {
		return (Date) get(cacheResetKey);
	}

	@Override
	public int getHitCount() {
		return hitCount.get();
	}
}
