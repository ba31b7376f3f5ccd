package app.crawler;

import com.evsaro.crawler.model.Crawler_SiteTable;

import org.apache.commons.lang.StringUtils;

/**
 * Accepts the sites that were never named, i.e. never set up.
 */
public class SiteCleanFilter implements QueryBuilder.Filter {

    @Override
    public Class<?> getEntity() {
        return Crawler_SiteTable.class;
    }

    @Override
    public boolean accept(Object row) {
        return StringUtils.isBlank(((Crawler_SiteTable) row).getName());
    }
}
