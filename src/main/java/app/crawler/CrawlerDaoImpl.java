/*
 * Handles plugin rows, plugin configuration rows, URL lookups and raw data rows through the
 * context's persistence gateway. Plugin methods load, list ordered by sortIndex, save and delete
 * plugin rows. saveResult and saveResultWithHeaders write a database plugin configuration whose
 * properties text toProperties builds from connection values and column headers. URL and log
 * lookups map a URL id to its site and check whether a log is finished.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;
import com.evsaro.crawler.model.Crawler_CrawlDataTable;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;
import com.evsaro.crawler.model.Crawler_PluginTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * Plugins, plugin configurations and the url lookups of the crawler.
 */
public class CrawlerDaoImpl implements CrawlerDao, PluginConfigDao {

    /**
     * The shared context, used to reach persistence and the schedule service.
     */
    private AppContext context;

    public CrawlerDaoImpl(AppContext context) {
        this.context = context;
    }

    @Override
    public boolean isPluginEnabled(Long id, String pluginName) {
        Crawler_PluginTable plugin = findPlugin(id);
        return plugin != null && plugin.getPluginName() != null && plugin.getPluginName().equals(pluginName);
    }

    @Override
    public List<Crawler_PluginTable> listPlugins() {
        return context.getPersistence().listQuery(
            "select from " + Crawler_PluginTable.class.getName() + " order by sortIndex asc");
    }

    @Override
    public Crawler_PluginTable findPlugin(Long id) {
        // A null id returns null without querying.
        return id == null ? null : context.getPersistence().loadOneOrNull(Crawler_PluginTable.class, id);
    }

    @Override
    public boolean deletePlugin(Long id) {
        // Always returns true, because no outcome from deleteById is checked.
        context.getPersistence().deleteById(Crawler_PluginTable.class, id);
        return true;
    }

    @Override
    public Crawler_PluginTable savePlugin(String author, String className, String label, String pluginName,
        String remark, String version, String[] paramNames, String[] paramValues, String description,
        Integer sortIndex) {
        Crawler_PluginTable plugin = new Crawler_PluginTable();
        plugin.setAuthor(author);
        plugin.setClassName(className);
        plugin.setLabel(label);
        plugin.setPluginName(pluginName);
        plugin.setRemark(remark);
        plugin.setVersion(version);
        // Each array is stored as one newline-joined string. StringUtils.join returns null for a
        // null array.
        plugin.setParamNames(StringUtils.join(paramNames, "\n"));
        plugin.setParamValues(StringUtils.join(paramValues, "\n"));
        plugin.setDescription(description);
        plugin.setSortIndex(sortIndex);
        context.getPersistence().save(plugin);
        return plugin;
    }

    @Override
    public Crawler_CrawlUrlTable findUrlTable(Long id) {
        return context.getPersistence().loadOneOrNull(Crawler_CrawlUrlTable.class, id);
    }

    @Override
    public List<ScheduleBean> listScheduleBeans() {
        return context.getScheduleService().listScheduleBeans();
    }

    @Override
    public Long findTaskId(Long urlId) {
        Crawler_CrawlUrlTable url = findUrlTable(urlId);
        // Gives the site id of the URL row, or null when no such row exists.
        return url == null ? null : url.getSiteId();
    }

    @Override
    public Long saveResult(Long siteId, Map<String, String> props, List<String[]> headers) {
        Crawler_PluginConfigTable config = new Crawler_PluginConfigTable();
        config.setSiteId(siteId);
        // The plugin name is always SourceType.Database. The returned id is the one persistence
        // assigned during save.
        config.setPluginName(SourceType.Database.name());
        config.setProperties(toProperties(props, headers));
        context.getPersistence().save(config);
        return config.getId();
    }

    @Override
    public Long saveResultWithHeaders(Long configId, Map<String, String> props, List<String[]> headers) {
        Crawler_PluginConfigTable config = new Crawler_PluginConfigTable();
        // The update object carries only the new properties text. It is applied to the existing
        // row by configId, and that same id is returned.
        config.setProperties(toProperties(props, headers));
        context.getPersistence().updateById(Crawler_PluginConfigTable.class, configId, config);
        return configId;
    }

    @Override
    public Long saveRawRows(Long taskId, List<String[]> data) {
        List<String> rows = new ArrayList<String>();
        // Cells of a row are joined with tabs and rows with newlines, and all of it is stored as
        // one data row's content.
        for (String[] row : data) {
            rows.add(StringUtils.join(row, "\t"));
        }
        Crawler_CrawlDataTable table = new Crawler_CrawlDataTable();
        table.setSiteId(taskId);
        table.setContent(StringUtils.join(rows, "\n"));
        table.setCreateDate(new Date());
        context.getPersistence().save(table);
        return table.getId();
    }

    @Override
    public boolean isTaskDone(Long taskId) {
        Crawler_CrawlDataLogTable log = context.getPersistence().loadOneOrNull(Crawler_CrawlDataLogTable.class, taskId);
        // Finished only when the flag is Boolean.TRUE. A missing log or a null flag gives false.
        return log != null && Boolean.TRUE.equals(log.getIsFinished());
    }

    @Override
    public Crawler_PluginConfigTable findById(Long id) {
        return context.getPersistence().loadOneOrNull(Crawler_PluginConfigTable.class, id);
    }

    private static String toProperties(Map<String, String> props, List<String[]> headers) {
        // Each header needs at least two entries: name and type. Example:
        // [["name","varchar"],["age","int"]] becomes "columns=name varchar,age int".
        List<String> columns = new ArrayList<String>();
        for (String[] header : headers) {
            columns.add(header[0] + " " + header[1]);
        }
        return "driver-url=jdbc:mysql://" + value(props, "HOST") + ":" + value(props, "PORT") + "/"
            + value(props, "DB") + "?useUnicode=true&characterEncoding=" + value(props, "CHARSET") + "\n"
            + "user=" + value(props, "USER") + "\n"
            + "password=" + value(props, "PASSWORD") + "\n"
            + "table=" + value(props, "TABLE") + "\n"
            + "columns=" + StringUtils.join(columns, ",");
    }

    private static String value(Map<String, String> props, String key) {
        // A missing key becomes an empty string, so that part of the properties text is left blank
        // rather than "null".
        return StringUtils.defaultString(props.get(key));
    }
}
