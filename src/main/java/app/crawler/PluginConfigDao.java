/*
 * Declares a lookup of one stored plugin configuration row by id.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_PluginConfigTable;

/**
 * Stored plugin configurations.
 */
public interface PluginConfigDao {

    Crawler_PluginConfigTable findById(Long id);
}
