package app.crawler;

import java.util.List;

/**
 * The rows read from a backup, being imported.
 */
public class SiteImportContext {
    private final List<?> rows;

    public SiteImportContext(List<?> rows) {
        this.rows = rows;
    }

    public List<?> getRows() {
        return rows;
    }
}
