// Stands in for the remote crawl engine: fetches the request's url over HTTP and reports the page to the crawl-data callback.
package app.crawler;

import com.evsaro.crawler.bean.CrawlItem;
import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_SiteTable;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.http.client.CookieStore;

public class HttpSpider implements Spider {
    private final AppContext context;

    public HttpSpider(AppContext context) {
        this.context = context;
    }

    @Override
    public String getName() {
        return "http";
    }

    @Override
    public void execute(FetchRequest request) throws Exception {
        String url = request.getUrl();
        HttpRequest httpRequest = new HttpRequest(HttpClientHolder.getClient());
        httpRequest.setUrl(url);
        httpRequest.setHttpConfig(context.getHttpConfig());
        httpRequest.setTimeout(context.getDefaultTimeout());
        Object session = request.getSession();
        httpRequest.setCookieStore(session instanceof CookieStore ? (CookieStore) session : context.getCookieStore());
        HttpResponse response = context.getHttpService().doGet(httpRequest);
        if (response.getStatus() != 200) {
            throw new IOException("HTTP " + response.getStatus());
        }
        String body = response.getBody();
        Crawler_SiteTable site = context.getSiteService().findSite(request.getSiteId());
        if (site == null) {
            throw new ObjectNotFoundException(Messages.get("site.not.found.id", request.getSiteId()));
        }

        List<DataBean> row = new ArrayList<DataBean>();
        row.add(field("url", url));
        row.add(field("content", body));
        extractFields(site.getRulesJson(), body, row);

        Map<String, String> info = new HashMap<String, String>();
        info.put("siteId", String.valueOf(site.getId()));
        info.put("rulesVerId", site.getRulesVerId() == null ? "0" : String.valueOf(site.getRulesVerId()));
        if (request.getLogId() != null) {
            info.put("crawlDataLogId", String.valueOf(request.getLogId()));
        }
        info.put("originalUrlId", String.valueOf(request.getUrlId()));
        info.put("originalUrl", request.getOriginalUrl() == null ? url : request.getOriginalUrl());
        info.put("crawlUrl", url);
        info.put("countRows", String.valueOf(request.getCountRows()));
        info.put("fetchTimes", String.valueOf(request.getFetchTimes()));
        info.put("exceptionTimes", String.valueOf(request.getRetryCount()));
        info.put("status", String.valueOf(CrawlStatus.NEXT_PAGE));
        info.put("pageTimes", String.valueOf(request.getPageTimes() == null ? 1 : request.getPageTimes().intValue()));
        info.put("isShareUrl", String.valueOf(request.isShareUrl()));
        info.put("isFirstReturn", String.valueOf(request.isFirstReturn()));
        info.put("log", "Fetched " + url);
        info.put("logEnd", "end");
        info.put("nextLink", "");
        info.put("crawlData", JsonUtil.toJson(Collections.singletonList(row)));
        new CrawlDataHandler(context).handleCrawlData(info, request.getCallback(), false);
    }

    private void extractFields(String rulesJson, String body, List<DataBean> row) {
        JsonElement rules;
        try {
            rules = rulesJson == null ? null : JsonParser.parseString(rulesJson);
        } catch (JsonParseException e) {
            return;
        }
        if (rules == null || !rules.isJsonObject()) {
            return;
        }
        ChainHandler<CrawlItem> end = new ChainHandler<CrawlItem>() {
            @Override
            public void proceed(CrawlItem item, List<CrawlItem> items, List<List<CrawlItem>> allItems,
                Map<String, String> extras) {
            }
        };
        RegexExtractProcessor processor = new RegexExtractProcessor();
        for (Map.Entry<String, JsonElement> rule : rules.getAsJsonObject().entrySet()) {
            CrawlItem item = new CrawlItem();
            item.setRegex(rule.getValue().isJsonPrimitive() ? rule.getValue().getAsString() : null);
            item.setContent(body);
            item.setFirstOnly(true);
            processor.process(item, null, null, null, end);
            row.add(field(rule.getKey(), item.getResult() == null ? "" : item.getResult()));
        }
    }

    private static DataBean field(String name, String value) {
        DataBean bean = new DataBean();
        bean.setName(name);
        bean.setValue(value);
        return bean;
    }
}
