/*
 * Query filter over Crawler_CrawlDataLogTable rows that accepts only the rows whose finished flag
 * is true.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

/**
 * Accepts the finished crawl data logs.
 */
public class CrawlDataLogCleanFilter implements QueryBuilder.Filter {

    @Override
    public Class<?> getEntity() {
        return Crawler_CrawlDataLogTable.class;
    }

    @Override
    public boolean accept(Object row) {
        // A null finished flag counts as not finished; a row of any other class makes the cast
        // throw.
        return Boolean.TRUE.equals(((Crawler_CrawlDataLogTable) row).getIsFinished());
    }
}
