package app.crawler;

/**
 * Table operations over the persistence gateway.
 */
public class Database {
    private final AppContext context;

    public Database(AppContext context) {
        this.context = context;
    }

    public Database getTableApi() {
        return this;
    }

    /**
     * Deletes the rows of the filter's entity that match the "where" filter and that the filter accepts.
     *
     * @return how many rows were deleted
     */
    public int deleteByQuery(QueryBuilder builder) {
        QueryBuilder.Filter filter = builder.getFilter();
        // The "where" value goes into the query text as it stands; whereParams is cast to
        // Object[], so any other type throws ClassCastException.
        String query = "select from " + filter.getEntity().getName() + " where " + builder.get("where");
        int count = 0;
        for (Object row : context.getPersistence().listQueryArgs(query, (Object[]) builder.get("whereParams"))) {
            if (filter.accept(row)) {
                // Rows the filter rejects stay, and only deleted rows are counted.
                context.getPersistence().delete(row);
                count++;
            }
        }
        AppLog.info("Removed " + count + " rows of " + filter.getEntity().getSimpleName() + ".");
        return count;
    }
}
