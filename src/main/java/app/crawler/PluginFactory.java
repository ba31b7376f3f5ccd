/*
 * A commons-pool2 object factory. create() finds the registered plugin with a matching name,
 * builds its class through the no-argument constructor and calls init with settings taken from
 * parameter text. wrap puts each instance in a default pooled wrapper.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_PluginTable;
import com.evsaro.plugin.UrlFetchPlugin;

import java.util.HashMap;
import java.util.Map;

import org.apache.commons.pool2.BasePooledObjectFactory;
import org.apache.commons.pool2.PooledObject;
import org.apache.commons.pool2.impl.DefaultPooledObject;

/**
 * Creates fetch plugins of one registered plugin, initialised with its settings.
 */
public class PluginFactory extends BasePooledObjectFactory<UrlFetchPlugin> {

    private AppContext context;
    private String pluginName;
    private String[] paramNames;
    private String paramsText;

    public PluginFactory(AppContext context, String pluginName, String[] paramNames, String paramsText) {
        this.context = context;
        this.pluginName = pluginName;
        this.paramNames = paramNames;
        this.paramsText = paramsText;
    }

    @Override
    public UrlFetchPlugin create() throws Exception {
        Crawler_PluginTable plugin = null;
        // Scans the whole plugin list on every create; the first row with an equal name wins, so
        // later rows with the same name are never used.
        for (Crawler_PluginTable candidate : context.getCrawlerDao().listPlugins()) {
            if (pluginName.equals(candidate.getPluginName())) {
                plugin = candidate;
                break;
            }
        }
        if (plugin == null) {
            // Thrown out of create, so whoever asked the pool for an object receives this failure.
            throw new ObjectNotFoundException("Plugin \"" + pluginName + "\" not found");
        }
        UrlFetchPlugin instance = (UrlFetchPlugin) Class.forName(plugin.getClassName())
            .getDeclaredConstructor().newInstance();
        Map<String, String[]> params = ParamParser.parse(paramsText);
        Map<String, String> settings = new HashMap<String, String>();
        // With no name list, every parsed parameter is passed on; with a list, only listed names
        // that appear in the text are passed.
        if (paramNames == null) {
            for (Map.Entry<String, String[]> param : params.entrySet()) {
                // Only the first value of a repeated name is kept, so "a=1&a=2" gives a=1.
                settings.put(param.getKey(), param.getValue()[0]);
            }
        } else {
            for (String name : paramNames) {
                String[] values = params.get(name);
                if (values != null) {
                    settings.put(name, values[0]);
                }
            }
        }
        instance.init(settings);
        return instance;
    }

    @Override
    public PooledObject<UrlFetchPlugin> wrap(UrlFetchPlugin plugin) {
        return new DefaultPooledObject<UrlFetchPlugin>(plugin);
    }
}
