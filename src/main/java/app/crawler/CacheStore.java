/*
 * Contract of a key-value store that holds strings, byte arrays, lists, maps and plain objects
 * under keys. It also offers time-to-live writes, chunked byte writes and version tokens for
 * conditional writes. It reports its size, capacity, hit count and reset date. Implementations
 * decide how each kind of value is kept; callers must read a key with the same kind of method they
 * used to write it.
 */
package app.crawler;

import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Key-value cache store.
 */
public interface CacheStore {

    boolean contains(String key);
    Object get(String key);
    void put(String key, Object val);
    void putWithTtl(String key, Object val, int ttl);
    long delete(String key);
    long size();
    int getCapacity();
    String getString(String key);
    void putString(String key, String val);
    Map<String, String> getMap(String key);
    String getMapString(String key, String mapKey);
    void putMap(String key, Map<String, String> val);
    void putMapEntry(String key, String mapKey, String val);
    boolean mapContainsKey(String key, String mapKey);
    void appendStrings(String key, String... vals);
    List<String> getList(String key);
    boolean containsObject(Object key);
    void appendObjects(Object key, Object... vals);
    void addAllObjects(Object key, List<Object> val);
    int listSize(Object key);
    List<Object> getObjectList(Object key);
    long removeObject(Object key);
    Map<Object, Object> getObjectMap(Object key);
    Object getMapObject(Object key, Object mapKey);
    void putAllObjects(Object key, Map<Object, Object> val);
    void putMapObject(Object key, Object mapKey, Object val);
    void removeMapKey(String key, String mapKey);
    void putStringTtl(String key, String val, int ttl);
    Map<String, Object> getNamedMap(String key);
    Object getMapValueObject(String key, String mapKey);
    void putMapObjects(String key, Map<String, Object> val);
    void putMapValue(String key, String mapKey, Object val);
    boolean mapHasKey(String key, String mapKey);
    VersionToken getVersionToken(String key);
    boolean putIfVersionMatches(String key, VersionToken vToken, Object value);
    Long removeBytes(byte[] key, byte[]... mapKeys);
    Long removeMapKeys(String key, String... mapKeys);
    byte[] getBytes(String key);
    void putBytes(String key, byte[] bytes);
    void putChunked(String key, byte[] bytes, int ttl);
    Date getCacheResetDate();
    int getHitCount();

    /**
     * A key with no map, or with an empty map, both count as empty, so callers need not tell the
     * two apart.
     */
    default boolean isEmpty(String key) {
        Map<String, String> map = getMap(key);
        return map == null || map.isEmpty();
    }
}
