package app.crawler;

/**
 * A crawl engine that fetches the url of a request and reports the page to the crawl-data callback.
 */
public interface Spider {

    String getName();

    void execute(FetchRequest request) throws Exception;
}
