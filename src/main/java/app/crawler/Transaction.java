/*
 * Thin wrapper over one JDO PersistenceManager whose methods delegate to its current transaction.
 * begin must come before commit or rollback, and close comes last because it closes the manager
 * itself.
 */
package app.crawler;

import javax.jdo.PersistenceManager;

/**
 * A persistence manager with its transaction, for work that spans several gateway calls.
 */
public class Transaction {
    private final PersistenceManager pm;

    public Transaction(PersistenceManager pm) {
        this.pm = pm;
    }

    public PersistenceManager getPersistenceManager() {
        return pm;
    }

    public void begin() {
        pm.currentTransaction().begin();
    }

    public void commit() {
        pm.currentTransaction().commit();
    }

    public boolean isActive() {
        return pm.currentTransaction().isActive();
    }

    public void rollback() {
        pm.currentTransaction().rollback();
    }

    public void close() {
        pm.close();
    }
}
