package app.crawler;

import java.util.Map;

/**
 * Takes the data a spider fetched for one page.
 */
public interface DataHandler {

    String handleCrawlData(Map<String, String> info, String callback, boolean isDynamicUpdate);
}
