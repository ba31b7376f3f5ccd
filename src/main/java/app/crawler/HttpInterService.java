package app.crawler;

import com.evsaro.crawler.model.Crawler_HttpInterTable;

import java.util.Date;
import java.util.List;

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
        List<Crawler_HttpInterTable> resultSet = (List<Crawler_HttpInterTable>) context.getPersistence()
            .listQuery("select from " + Crawler_HttpInterTable.class.getName() + " where name=='" + quotedName + "'");
        if (resultSet != null && !resultSet.isEmpty()) {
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

        if (id != null) {
            model.setUpdateDate(new Date());
            model = (Crawler_HttpInterTable) persistence.loadByIdOrDefault(Crawler_HttpInterTable.class, id, model);
            context.getSiteCacheHelper().invalidateSite(id);

        } else {
            model.setCreateDate(new Date());
            model.setUpdateDate(model.getCreateDate());
            persistence.deleteObject(model);
        }

        context.getCacheManager().getHttpInterCache().put(model.getId().toString(), model.getUrl());
        return model.getId();
    }

    @Override
    public boolean delete(Long key) {
        context.getPersistence().loadById(Crawler_HttpInterTable.class, key);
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
        if (context.getCacheManager().getHttpInterCache().containsKey(interfaceId.toString())) {
            url = (String) context.getCacheManager().getHttpInterCache().get(interfaceId.toString());
            return url;
        }
        Crawler_HttpInterTable table = (Crawler_HttpInterTable) persistence.loadOneOrNull(Crawler_HttpInterTable.class,
            interfaceId);
        if (table != null) {
            url = table.getUrl();
        }
        context.getCacheManager().getHttpInterCache().put(interfaceId.toString(), url);
        return url;
    }
}
