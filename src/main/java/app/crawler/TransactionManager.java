/*
 * Singleton that opens a new PersistenceManager from the given factory on each call and wraps it;
 * the transaction is returned unbegun, so the caller calls begin.
 */
package app.crawler;

import javax.jdo.PersistenceManagerFactory;

public final class TransactionManager {
    private static final TransactionManager instance = new TransactionManager();

    private TransactionManager() {
    }

    public static TransactionManager getInstance() {
        return instance;
    }

    public Transaction beginTransaction(PersistenceManagerFactory pmf) {
        return new Transaction(pmf.getPersistenceManager());
    }
}
