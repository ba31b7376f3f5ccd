/*
 * Declares a JDO persistence facade over a PersistenceManagerFactory for saving, merging,
 * deleting, loading by id, counting and listing through query strings. Most operations come in two
 * forms: one without a PersistenceManager, and an In variant that takes a PersistenceManager as
 * its first argument. Queries take positional arguments or an id list. UrlRefreshTask uses it in
 * two steps: it pages ids with listQueryRange, then loads the whole rows with listQueryWithIds.
 */
package app.crawler;

import java.util.List;

import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;

public interface PersistenceGateway
{
    PersistenceManagerFactory getPersistenceManagerFactory();

    void setPersistenceManagerFactory(PersistenceManagerFactory pmf);

    void saveAll(List<?> list);

    void save(Object obj);

    void deleteAll(List<?> list);

    Object delete(Object obj);

    Object deleteById(Class<?> cls, Object id);

    Long queryCount(String query);

    Long deleteByQuery(String query, Object... args);

    Long queryCountWithArgs(String query, Object... args);

    Long queryCountPaged(String query, int start, int limit, Object... args);

    Long queryCountWithIds(String query, List<?> ids);

    <T> T mergeObject(T obj);

    /**
     * values is an untyped Object, so the compiler does not check the shape the update expects.
     */
    Object updateById(Class<?> cls, Object id, Object values);

    int countQuery(String query);

    int countQueryArgs(String query, Object... args);

    int countQueryPaged(String query, int start, int limit, Object... args);

    Object loadOne(Class<?> cls, Object id);

    List listQuery(String query);

    /**
     * UrlRefreshTask passes the page's start offset and that offset plus the page size as these
     * two values, for example 1000 and 2000 for the second page of 1000.
     */
    List listQueryRange(String query, int start, int limit);

    List listQueryRangeArgs(String query, int start, int limit, Object... args);

    List listQueryArgs(String query, Object... args);

    void saveIn(PersistenceManager pm, Object obj);

    void deleteAllIn(PersistenceManager pm, List<?> list);

    Object mergeObjectIn(PersistenceManager pm, Object obj);

    Object deleteByIdIn(PersistenceManager pm, Class<?> cls, Object id);

    Long queryCountIn(PersistenceManager pm, String query);

    Long deleteByQueryIn(PersistenceManager pm, String query, Object... args);

    Long queryCountWithArgsIn(PersistenceManager pm, String query, Object... args);

    Long queryCountPagedIn(PersistenceManager pm, String query, int start, int limit, Object... args);

    void saveAllIn(PersistenceManager pm, List<?> list);

    Long deleteByQueryWithIdsIn(PersistenceManager pm, String query, List<?> ids);

    Object refreshObjectIn(PersistenceManager pm, Object obj);

    Object updateByIdIn(PersistenceManager pm, Class<?> cls, Object id, Object values);

    int countQueryIn(PersistenceManager pm, String query);

    int countQueryArgsIn(PersistenceManager pm, String query, Object... args);

    int countQueryPagedIn(PersistenceManager pm, String query, int start, int limit, Object... args);

    Object loadOneIn(PersistenceManager pm, Class<?> cls, Object id);

    List<?> listQueryIn(PersistenceManager pm, String query);

    List<?> listQueryRangeIn(PersistenceManager pm, String query, int start, int limit);

    List<?> listQueryRangeArgsIn(PersistenceManager pm, String query, int start, int limit, Object... args);

    List<?> listQueryArgsIn(PersistenceManager pm, String query, Object... args);

    /**
     * The id list fills the query parameter; UrlRefreshTask's query names it :p and filters with
     * :p.contains(id).
     */
    List listQueryWithIds(String query, List<?> ids);

    List<?> listQueryWithIdsIn(PersistenceManager pm, String query, List<?> ids);

    List<?> listQueryWithIdsRange(String query, List<?> ids, int start, int limit);

    List<?> listQueryWithIdsRangeIn(PersistenceManager pm, String query, List<?> ids, int start, int limit);

    <T> T loadOneOrNull(Class<T> cls, Object id);

    Object loadOneOrNullIn(PersistenceManager pm, Class<?> cls, Object id);

    int getPoolSize();

    void setPoolSize(int n);

    int getBatchSize();

    void setBatchSize(int n);
}
