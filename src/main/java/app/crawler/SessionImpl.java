/*
 * Implements the persistence gateway over a JDO PersistenceManagerFactory. Each plain method wraps
 * its work in inTx, which takes a fresh persistence manager, begins a transaction, runs one Work
 * and commits, then rolls back if needed and closes the manager. The In methods run the same
 * helpers in a manager the caller owns and leave its transaction alone. Lookups by id go through
 * find, object deletes through attached, and property updates through update, while query results
 * are copied into an ArrayList. Count methods load the matching rows and return the list size.
 */
package app.crawler;

import java.beans.IntrospectionException;
import java.beans.Introspector;
import java.beans.PropertyDescriptor;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.jdo.JDOHelper;
import javax.jdo.JDOObjectNotFoundException;
import javax.jdo.PersistenceManager;
import javax.jdo.PersistenceManagerFactory;
import javax.jdo.Query;
import javax.jdo.Transaction;

/**
 * JDO implementation of the persistence gateway. Each call runs in its own transaction; the *In variants run in the
 * caller's persistence manager.
 */
public class SessionImpl implements PersistenceGateway {
    /**
     * Must be set through setPersistenceManagerFactory before any non-In call, since inTx asks it
     * for a manager.
     */
    private PersistenceManagerFactory pmf;
    private int poolSize;
    private int batchSize;

    /**
     * One unit of work that inTx runs inside a transaction with the manager it supplies.
     */
    private abstract static class Work<T> {
        abstract T run(PersistenceManager pm);
    }

    /**
     * Example: if work.run throws, commit is skipped and the transaction is still active, so
     * finally rolls it back and closes the manager, and the exception reaches the caller.
     */
    private <T> T inTx(Work<T> work) {
        PersistenceManager pm = pmf.getPersistenceManager();
        Transaction tx = pm.currentTransaction();
        try {
            tx.begin();
            T result = work.run(pm);
            tx.commit();
            return result;
        } finally {
            // True only when commit was not reached; after a commit nothing is rolled back.
            if (tx.isActive()) {
                tx.rollback();
            }
            pm.close();
        }
    }

    @SuppressWarnings("unchecked")
    private static <T> List<T> list(Query query, Object[] args, List<?> ids, int start, int limit) {
        // A negative limit means no range; the value is passed to setRange as the exclusive end
        // index, so start 0 with limit 1 returns at most one row.
        if (limit >= 0) {
            query.setRange(start, limit);
        }
        // A non-null ids list is bound as the single query parameter; otherwise args fill the
        // declared parameters in order.
        Object result = ids != null ? query.execute(ids) : query.executeWithArray(args);
        // Copied into a plain list while the manager is still open, because JDO query results are
        // closed together with their manager.
        return new ArrayList<T>((Collection<T>) result);
    }

    private static Object find(PersistenceManager pm, Class<?> cls, Object id) {
        // A null id returns null without asking the manager.
        if (id == null) {
            return null;
        }
        try {
            return pm.getObjectById(cls, id);
        } catch (JDOObjectNotFoundException e) {
            return null;
        }
    }

    private static Object attached(PersistenceManager pm, Object obj) {
        // JDOHelper.getObjectId is null for a transient object, so such an object is neither found
        // nor deleted.
        Object id = JDOHelper.getObjectId(obj);
        // Loads the instance for the object's id into this manager, so a detached object can be
        // deleted or refreshed; unlike find, a missing row is not caught here.
        return id != null ? pm.getObjectById(id) : null;
    }

    private static void delete(PersistenceManager pm, Object obj) {
        Object stored = attached(pm, obj);
        if (stored != null) {
            pm.deletePersistent(stored);
        }
    }

    private static Object update(PersistenceManager pm, Class<?> cls, Object id, Object values) {
        // Returns null when no row has the id, and returns the stored row unchanged when values is
        // null.
        Object stored = find(pm, cls, id);
        if (stored == null || values == null) {
            return stored;
        }
        try {
            for (PropertyDescriptor p : Introspector.getBeanInfo(cls).getPropertyDescriptors()) {
                // Only properties with both a getter and a setter are copied, and id never is;
                // getClass has no setter, so it is skipped too.
                if (p.getReadMethod() == null || p.getWriteMethod() == null || "id".equals(p.getName())) {
                    continue;
                }
                Object value = p.getReadMethod().invoke(values);
                // Null values are skipped, so an update cannot clear a field: values with name set
                // and url null change only name.
                if (value != null) {
                    p.getWriteMethod().invoke(stored, value);
                }
            }
        } catch (IntrospectionException | ReflectiveOperationException e) {
            // Reflection failures become an IllegalStateException, which makes inTx roll back the
            // transaction in updateById.
            throw new IllegalStateException("Update of " + cls.getName() + " " + id + " failed", e);
        }
        return stored;
    }

    @Override
    public PersistenceManagerFactory getPersistenceManagerFactory() {
        return pmf;
    }

    @Override
    public void setPersistenceManagerFactory(PersistenceManagerFactory pmf) {
        this.pmf = pmf;
    }

    @Override
    public void saveAll(final List<?> list) {
        inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                // All elements are made persistent in one transaction, so a failure commits none
                // of them.
                return pm.makePersistentAll(list);
            }
        });
    }

    @Override
    public void save(final Object obj) {
        inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                return pm.makePersistent(obj);
            }
        });
    }

    @Override
    public void deleteAll(final List<?> list) {
        inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                deleteAllIn(pm, list);
                return null;
            }
        });
    }

    @Override
    public Object delete(final Object obj) {
        return inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                // Returns the argument, not the stored instance, whether or not a row was deleted.
                delete(pm, obj);
                return obj;
            }
        });
    }

    @Override
    public Object deleteById(final Class<?> cls, final Object id) {
        return inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                // Returns the deleted instance, or null when no row had the id.
                Object stored = find(pm, cls, id);
                if (stored != null) {
                    pm.deletePersistent(stored);
                }
                return stored;
            }
        });
    }

    @Override
    public Long queryCount(String query) {
        // Counts by loading every matching row and taking the list size, so the cost grows with
        // the number of rows.
        return (long) countQueryArgs(query);
    }

    @Override
    public Long deleteByQuery(final String query, final Object... args) {
        return inTx(new Work<Long>() {
            Long run(PersistenceManager pm) {
                // Returns the number of deleted rows reported by deletePersistentAll.
                return deleteByQueryIn(pm, query, args);
            }
        });
    }

    @Override
    public Long queryCountWithArgs(String query, Object... args) {
        return (long) countQueryArgs(query, args);
    }

    @Override
    public Long queryCountPaged(String query, int start, int limit, Object... args) {
        return (long) countQueryPaged(query, start, limit, args);
    }

    @Override
    public Long queryCountWithIds(String query, List<?> ids) {
        // The ids list is bound as one query parameter, as in listQueryWithIds.
        return (long) listQueryWithIds(query, ids).size();
    }

    @Override
    public <T> T mergeObject(final T obj) {
        return inTx(new Work<T>() {
            T run(PersistenceManager pm) {
                // For a detached object makePersistent returns the attached persistent instance,
                // so callers should use the result rather than the argument.
                return pm.makePersistent(obj);
            }
        });
    }

    @Override
    public Object updateById(final Class<?> cls, final Object id, final Object values) {
        return inTx(new Work<Object>() {
            Object run(PersistenceManager pm) {
                // Returns null when the row is missing; the copied values commit with the
                // transaction.
                return update(pm, cls, id, values);
            }
        });
    }

    @Override
    public int countQuery(String query) {
        return countQueryArgs(query);
    }

    @Override
    public int countQueryArgs(String query, Object... args) {
        return listQueryArgs(query, args).size();
    }

    @Override
    public int countQueryPaged(String query, int start, int limit, Object... args) {
        return listQueryRangeArgs(query, start, limit, args).size();
    }

    @Override
    public Object loadOne(Class<?> cls, Object id) {
        return loadOneOrNull(cls, id);
    }

    @Override
    public List listQuery(String query) {
        // Limit -1 tells list to take the whole result without a range.
        return listQueryRangeArgs(query, 0, -1);
    }

    @Override
    public List listQueryRange(String query, int start, int limit) {
        return listQueryRangeArgs(query, start, limit);
    }

    @Override
    public List listQueryRangeArgs(final String query, final int start, final int limit, final Object... args) {
        return inTx(new Work<List<?>>() {
            List<?> run(PersistenceManager pm) {
                // The query runs and its rows are copied inside the transaction, before inTx
                // closes the manager.
                return list(pm.newQuery(query), args, null, start, limit);
            }
        });
    }

    @Override
    public List listQueryArgs(String query, Object... args) {
        return listQueryRangeArgs(query, 0, -1, args);
    }

    @Override
    public void saveIn(PersistenceManager pm, Object obj) {
        // Runs in the caller's manager and transaction; nothing is committed here.
        pm.makePersistent(obj);
    }

    @Override
    public void deleteAllIn(PersistenceManager pm, List<?> list) {
        // Each element is resolved through attached, so transient elements are passed over.
        for (Object obj : list) {
            delete(pm, obj);
        }
    }

    @Override
    public Object mergeObjectIn(PersistenceManager pm, Object obj) {
        return pm.makePersistent(obj);
    }

    @Override
    public Object deleteByIdIn(PersistenceManager pm, Class<?> cls, Object id) {
        Object stored = find(pm, cls, id);
        if (stored != null) {
            pm.deletePersistent(stored);
        }
        return stored;
    }

    @Override
    public Long queryCountIn(PersistenceManager pm, String query) {
        return (long) countQueryIn(pm, query);
    }

    @Override
    public Long deleteByQueryIn(PersistenceManager pm, String query, Object... args) {
        // The args array fills the declared parameters; the result is the number of deleted rows.
        return pm.newQuery(query).deletePersistentAll(args);
    }

    @Override
    public Long queryCountWithArgsIn(PersistenceManager pm, String query, Object... args) {
        return (long) countQueryArgsIn(pm, query, args);
    }

    @Override
    public Long queryCountPagedIn(PersistenceManager pm, String query, int start, int limit, Object... args) {
        return (long) countQueryPagedIn(pm, query, start, limit, args);
    }

    @Override
    public void saveAllIn(PersistenceManager pm, List<?> list) {
        pm.makePersistentAll(list);
    }

    @Override
    public Long deleteByQueryWithIdsIn(PersistenceManager pm, String query, List<?> ids) {
        // The ids list is passed as a single parameter value, not spread out as an array.
        return pm.newQuery(query).deletePersistentAll(ids);
    }

    @Override
    public Object refreshObjectIn(PersistenceManager pm, Object obj) {
        // Only a persistent or detached object has an id; a transient one gives null and nothing
        // is refreshed.
        Object stored = attached(pm, obj);
        if (stored != null) {
            // Reloads the managed instance's fields from the datastore within the caller's
            // manager.
            pm.refresh(stored);
        }
        return stored;
    }

    @Override
    public Object updateByIdIn(PersistenceManager pm, Class<?> cls, Object id, Object values) {
        // Same as updateById, but the caller's transaction decides whether the copied values are
        // committed.
        return update(pm, cls, id, values);
    }

    @Override
    public int countQueryIn(PersistenceManager pm, String query) {
        return countQueryArgsIn(pm, query);
    }

    @Override
    public int countQueryArgsIn(PersistenceManager pm, String query, Object... args) {
        return listQueryArgsIn(pm, query, args).size();
    }

    @Override
    public int countQueryPagedIn(PersistenceManager pm, String query, int start, int limit, Object... args) {
        return listQueryRangeArgsIn(pm, query, start, limit, args).size();
    }

    @Override
    public Object loadOneIn(PersistenceManager pm, Class<?> cls, Object id) {
        return find(pm, cls, id);
    }

    @Override
    public List<?> listQueryIn(PersistenceManager pm, String query) {
        return listQueryArgsIn(pm, query);
    }

    @Override
    public List<?> listQueryRangeIn(PersistenceManager pm, String query, int start, int limit) {
        return listQueryRangeArgsIn(pm, query, start, limit);
    }

    @Override
    public List<?> listQueryRangeArgsIn(PersistenceManager pm, String query, int start, int limit, Object... args) {
        // Results are copied, and the caller's manager stays open.
        return list(pm.newQuery(query), args, null, start, limit);
    }

    @Override
    public List<?> listQueryArgsIn(PersistenceManager pm, String query, Object... args) {
        return list(pm.newQuery(query), args, null, 0, -1);
    }

    @Override
    public List listQueryWithIds(final String query, final List<?> ids) {
        return inTx(new Work<List<?>>() {
            List<?> run(PersistenceManager pm) {
                return list(pm.newQuery(query), null, ids, 0, -1);
            }
        });
    }

    @Override
    public List<?> listQueryWithIdsIn(PersistenceManager pm, String query, List<?> ids) {
        return list(pm.newQuery(query), null, ids, 0, -1);
    }

    @Override
    public List<?> listQueryWithIdsRange(final String query, final List<?> ids, final int start, final int limit) {
        return inTx(new Work<List<?>>() {
            List<?> run(PersistenceManager pm) {
                return list(pm.newQuery(query), null, ids, start, limit);
            }
        });
    }

    @Override
    public List<?> listQueryWithIdsRangeIn(PersistenceManager pm, String query, List<?> ids, int start, int limit) {
        return list(pm.newQuery(query), null, ids, start, limit);
    }

    @Override
    public <T> T loadOneOrNull(final Class<T> cls, final Object id) {
        return inTx(new Work<T>() {
            T run(PersistenceManager pm) {
                // find already gives null for a null id or a missing row; the cast types the
                // result for the caller.
                return cls.cast(find(pm, cls, id));
            }
        });
    }

    @Override
    public Object loadOneOrNullIn(PersistenceManager pm, Class<?> cls, Object id) {
        return find(pm, cls, id);
    }

    @Override
    public int getPoolSize() {
        return poolSize;
    }

    @Override
    public void setPoolSize(int n) {
        this.poolSize = n;
    }

    @Override
    public int getBatchSize() {
        return batchSize;
    }

    @Override
    public void setBatchSize(int n) {
        this.batchSize = n;
    }
}
