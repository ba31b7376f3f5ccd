/*
 * Two string keys, each the fully qualified name of a model class, so renaming or moving that
 * class changes its key.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpInterTable;
import com.evsaro.crawler.model.Crawler_PluginTable;

/**
 * Kinds of ids remapped while importing sites.
 */
public final class IdKind {
    public static final String HTTP_REQUEST_KIND = Crawler_HttpInterTable.class.getName();
    public static final String URLFETCH_PLUGIN_KIND = Crawler_PluginTable.class.getName();

    private IdKind() {
    }
}
