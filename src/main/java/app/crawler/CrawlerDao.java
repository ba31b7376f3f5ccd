package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_PluginTable;

import java.util.List;
import java.util.Map;

/**
 * <p>
 * Crawler Dao interface
 * </p>
 * 
 */
public interface CrawlerDao {

	/**
	 * <p>
	 * Check if the plugin is enabled
	 * </p>
	 * 
	 * @param id
	 * @param pluginName
	 * @return true if is enabled
	 */
	public boolean isPluginEnabled(Long id, String pluginName);

	/**
	 * <p>
	 * list all plugins
	 * </p>
	 * 
	 * @return plugin list
	 */
	public List<Crawler_PluginTable> listPlugins();

	/**
	 * <p>
	 * find plugin by id
	 * </p>
	 * 
	 * @param id
	 * @return plugin
	 */
	public Crawler_PluginTable findPlugin(Long id);

	/**
	 * <p>
	 * delete plugin by id
	 * </p>
	 * 
	 * @param id
	 * @return true if delete successfull
	 */
	public boolean deletePlugin(Long id);

	/**
	 * save a plugin
	 * 
	 * @param author
	 * @param className
	 * @param label
	 * @param pluginName
	 * @param remark
	 * @param version
	 * @param paramNames
	 * @param paramValues
	 * @param description
	 * @param sortIndex
	 * @return the saved plugin object
	 */
	public Crawler_PluginTable savePlugin(String author, String className,
			String label, String pluginName, String remark, String version,
			String[] paramNames, String[] paramValues,
			String description, Integer sortIndex);

	/**
	 * Returns the crawl url row for the given id.
	 */
	public Crawler_CrawlUrlTable findUrlTable(Long id);
	
	/**
	 * Lists schedule beans with no due-time filter. The scheduler reads its due beans through the
	 * schedule service instead.
	 */
	public List<ScheduleBean> listScheduleBeans();
	
	/**
	 * Find the task id by crawl url id
	 * @param urlId
	 * @return task id
	 */
	public Long findTaskId(Long urlId);

    /**
     * Save result to store table
     *
     * @param taskId
     * @param urlFields
     * @param data
     * @return dataId
     */
    Long saveResult(Long taskId, Map<String, String> urlFields, List<String[]> data);

    /**
     * Save result to store table with header
     *
     * @param taskId
     * @param urlFields
     * @param data
     * @return dataId
     */
    public Long saveResultWithHeaders(Long taskId, Map<String, String> urlFields,
            List<String[]> data);

    /**
     * Save raw rows to raw row table
     *
     * @param taskId
     * @param data
     * @return rowId
     */
    public Long saveRawRows(Long taskId, List<String[]> data);

    /**
     * Is the task has been done?
     *
     * @param taskId
     * @return true if done
     */
    public boolean isTaskDone(Long taskId);
}
