/*
 * Manages stored HTTP interface definitions and keeps a cache from interface id to URL. Changes go
 * through save, createRequest and delete, and each of these updates or evicts the cached URL.
 * resolveUrl reads the cache first and falls back to persistence. findById converts a stored row
 * into an HttpRequestInfo, parsing its header and post-parameter strings with ParamParser.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpInterTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Business service for HTTP interface.
 * 
 */
public final class HttpInterService implements HttpInterApi {

    private AppContext context;

    public HttpInterService(AppContext context) {
        this.context = context;
    }

    @Override
    public boolean isNameTaken(Long interfaceId, String interfaceName) {
        // Escape the name for use inside the query's string literal
        String quotedName = interfaceName == null ? null
            : interfaceName.replace("\\", "\\\\").replace("'", "\\'");
        // Backslashes are doubled before quotes are escaped, so the backslash added in front of a
        // quote is not doubled again; for example, a'b becomes a\'b.
        List<Crawler_HttpInterTable> resultSet = (List<Crawler_HttpInterTable>) context.getPersistence()
            .listQuery("select from " + Crawler_HttpInterTable.class.getName() + " where name=='" + quotedName + "'");
        if (resultSet != null && !resultSet.isEmpty()) {
            // With no id, any row with this name counts as taken. With an id, only rows that have
            // a different id count: for id 5, rows {5} give false and rows {5, 7} give true.
            if (interfaceId == null) {
                return true;
            }
            for (Crawler_HttpInterTable model : resultSet) {
                if (!model.getId().equals(interfaceId)) {
                    return true;
                }
            }
        }
        return false;
    }

    @Override
    public Long save(Crawler_HttpInterTable model) {
        PersistenceGateway persistence = context.getPersistence();
        Long id = model.getId();

        // A model with an id is updated, and the returned object replaces it. A model without an
        // id is inserted.
        if (id != null) {
            model.setUpdateDate(new Date());
            model = (Crawler_HttpInterTable) persistence.updateById(Crawler_HttpInterTable.class, id, model);
            // The cache manager's site entry for this id is invalidated.
            context.getCacheManager().invalidateSite(id);

        } else {
            model.setCreateDate(new Date());
            // The creation and update dates share the same Date instance.
            model.setUpdateDate(model.getCreateDate());
            persistence.save(model);
        }

        // Runs on both paths. After an insert the model must carry an id, or toString throws here.
        context.getCacheManager().getHttpInterCache().put(model.getId().toString(), model.getUrl());
        return model.getId();
    }

    @Override
    public boolean delete(Long key) {
        // Always returns true. The cached URL is evicted after the row is deleted.
        context.getPersistence().deleteById(Crawler_HttpInterTable.class, key);
        context.getCacheManager().getHttpInterCache().evict(key.toString());
        return true;
    }

    @Override
    public List<Crawler_HttpInterTable> findAll() {
        return (List<Crawler_HttpInterTable>) context.getPersistence()
            .listQuery("select from " + Crawler_HttpInterTable.class.getName() + " order by createDate asc");
    }

    @Override
    public String resolveUrl(Long interfaceId) {
        PersistenceGateway persistence = context.getPersistence();
        String url = null;
        // containsKey is checked rather than a null get, so a cached null is returned as well.
        if (context.getCacheManager().getHttpInterCache().containsKey(interfaceId.toString())) {
            url = context.getCacheManager().getHttpInterCache().get(interfaceId.toString());
            return url;
        }
        Crawler_HttpInterTable table = persistence.loadOneOrNull(Crawler_HttpInterTable.class,
            interfaceId);
        if (table != null) {
            url = table.getUrl();
        }
        // The loaded URL is cached, null included when no row exists.
        context.getCacheManager().getHttpInterCache().put(interfaceId.toString(), url);
        return url;
    }

    @Override
    public HttpRequestInfo findById(Long id) {
        Crawler_HttpInterTable model = context.getPersistence().loadOneOrNull(Crawler_HttpInterTable.class, id);
        if (model == null) {
            return null;
        }
        HttpRequestInfo info = new HttpRequestInfo();
        info.setMethod(model.getMethod());
        info.setEncoding(model.getCharset());
        info.setUserAgent(model.getUserAgent());
        info.setTimeout(model.getTimeout());
        Map<String, String> headers = new HashMap<String, String>();
        // Only the first value of each header name is kept, while post parameters below keep every
        // value. A name with values [1, 2] gives header a=1 but post pairs (a, 1) and (a, 2).
        for (Map.Entry<String, String[]> header : ParamParser.parse(model.getHeaders()).entrySet()) {
            headers.put(header.getKey(), header.getValue()[0]);
        }
        info.setHeaders(headers);
        List<String[]> postParams = new ArrayList<String[]>();
        for (Map.Entry<String, String[]> param : ParamParser.parse(model.getPostParams()).entrySet()) {
            for (String value : param.getValue()) {
                postParams.add(new String[] { param.getKey(), value });
            }
        }
        info.setPostParams(postParams);
        return info;
    }

    @Override
    public Long createRequest(String name, String charset, String url, String method) {
        Crawler_HttpInterTable model = new Crawler_HttpInterTable();
        model.setName(name);
        model.setCharset(charset);
        model.setUrl(url);
        model.setMethod(method);
        // The new model has no id, so save inserts it.
        return save(model);
    }
}
