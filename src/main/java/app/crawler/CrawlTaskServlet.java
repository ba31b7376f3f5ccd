/*
 * Accepts a crawl-task submission by POST. It reads the form parameters, packs storage and
 * publishing options into a DbSettings and crawl options into a CrawlTask, and hands both to the
 * executor from the crawler factory. The executor's result map is written back as JSON. GET only
 * answers with a fixed not-found text.
 */
package app.crawler;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class CrawlTaskServlet extends HttpServlet {
	/**
	 * Looked up once when the servlet is created and shared by every request it serves.
	 */
	private AppContext context = ServiceLocator.getInstance().getContext();

	@Override
	public void doPost(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		saveCrawlTask(req, resp);
	}

	@Override
	public void doGet(HttpServletRequest req, HttpServletResponse resp) throws IOException {
		resp.getWriter().print("Service Not Found.");
	}

	/**
	 * Parameters are read independently; absent ones stay null or take the defaults set below:
	 * delay 1, skipRows 0, maxSize 0, pin2Sidebar true, newDataInEndPage false.
	 */
	private void saveCrawlTask(HttpServletRequest req, final HttpServletResponse resp) throws IOException {
		String url = null;
		String cronDate = req.getParameter("cronDate");
		String cronTime = req.getParameter("cronTime");
		String charset = req.getParameter("charset");
		String headers = req.getParameter("headers");
		String cronIdStr = req.getParameter("cronId");
		Long cronId = null;
		// An empty or absent cronId leaves null; any other non-numeric text makes Long.parseLong
		// throw NumberFormatException out of the request.
		if (cronIdStr != null && !"".equals(cronIdStr)) {
			cronId = Long.parseLong(cronIdStr);
		}

		String isJsStr = req.getParameter("isJs");
		boolean isJs = false;
		// Matched case-sensitively, so only the exact text "true" enables JS; "TRUE" leaves isJs
		// false, unlike the equalsIgnoreCase flags further down.
		if ("true".equals(isJsStr)) {
			isJs = true;
		}

		String pluginIdStr = req.getParameter("pluginId");
		Long pluginId = null;
		if (pluginIdStr != null && !"".equals(pluginIdStr)) {
			pluginId = Long.parseLong(pluginIdStr);
		}

		String rulesJson = req.getParameter("rulesJson");
		String webhooks = req.getParameter("webhooks");

		String taskName = req.getParameter("taskName");

		// 发布参数
		String deployName = req.getParameter("deployName");
		String deployUrl = req.getParameter("deployUrl");
		String deployParams = req.getParameter("deployParams");
		String isUploadImage = req.getParameter("isUploadImage");
		String imageLabels = req.getParameter("imageLabels");
		String message = req.getParameter("message");

		String isRealtimeCrawl = req.getParameter("isRealtimeCrawl");

		Integer updateMode = null;
		// Only null is checked for the numeric options, so an empty or non-numeric value makes
		// Integer.valueOf throw NumberFormatException.
		if (req.getParameter("updateMode") != null) {
			updateMode = Integer.valueOf(req.getParameter("updateMode"));
		}

		Integer delay = 1;
		if (req.getParameter("delay") != null) {
			delay = Integer.valueOf(req.getParameter("delay"));
		}

		String dbType = req.getParameter("dbType");
		String dbHost = req.getParameter("dbHost");
		String dbPort = req.getParameter("dbPort");
		String dbName = req.getParameter("dbName");
		String dbUser = req.getParameter("dbUser");
		String dbPassword = req.getParameter("dbPassword");
		String dbCharset = req.getParameter("dbCharset");
		String dbTable = req.getParameter("dbTable");

		String httpRequestName = req.getParameter("httpRequestName");

		String export2Rss = req.getParameter("export2RSS");

		DbSettings dbSettings = new DbSettings();
		dbSettings.setCharset(dbCharset);
		dbSettings.setHost(dbHost);
		dbSettings.setDb(dbName);
		dbSettings.setPassword(dbPassword);
		dbSettings.setPort(dbPort);
		dbSettings.setDbType(dbType);
		dbSettings.setUser(dbUser);
		dbSettings.setTable(dbTable);

		// The deployName parameter is stored as the settings' source type.
		dbSettings.setSourceType(deployName);
		dbSettings.setDeployUrl(deployUrl);
		dbSettings.setDeployParams(deployParams);
		dbSettings.setIsUploadImage(isUploadImage);
		dbSettings.setImageLabels(imageLabels);
		dbSettings.setExport2Rss(export2Rss);

		dbSettings.setMessage(message);

		dbSettings.setHttpRequestName(httpRequestName);

		String publishJson = req.getParameter("publishJson");
		// Parsed only when non-empty; otherwise the settings keep whatever publish list DbSettings
		// starts with.
		if (publishJson != null && !"".equals(publishJson)) {
			// 匿名子类用于保留泛型类型信息
			List<Map<String, String>> publishList = new JsonUtil<List<Map<String, String>>>() {
			}.fromJson(publishJson);
			dbSettings.setPublishList(publishList);
		}

		boolean addUrl = false;

		boolean autoInterval = false;
		Integer interval = null;
		Integer intervalMin = null;
		Integer intervalMax = null;
		Boolean pin2Sidebar = true;
		Integer maxSize = 0;
		Boolean newDataInEndPage = false;

		Integer skipRows = 0;
		if (req.getParameter("skipRows") != null) {
			skipRows = Integer.valueOf(req.getParameter("skipRows"));
		}

		if (req.getParameter("newDataInEndPage") != null) {
			newDataInEndPage = "true".equalsIgnoreCase(req.getParameter("newDataInEndPage"));
		}

		if (req.getParameter("maxSize") != null) {
			maxSize = Integer.valueOf(req.getParameter("maxSize"));
		}

		if (req.getParameter("pin2Sidebar") != null) {
			pin2Sidebar = "true".equalsIgnoreCase(req.getParameter("pin2Sidebar"));
		}

		if (req.getParameter("autoInterval") != null) {
			autoInterval = "true".equalsIgnoreCase(req.getParameter("autoInterval"));
		}
		// Interval values are read only when autoInterval is true; otherwise they stay null even
		// if sent.
		if (autoInterval) {
			if (req.getParameter("interval") != null) {
				interval = Integer.valueOf(req.getParameter("interval"));
			}

			if (req.getParameter("intervalMin") != null) {
				intervalMin = Integer.valueOf(req.getParameter("intervalMin"));
			}
			if (req.getParameter("intervalMax") != null) {
				intervalMax = Integer.valueOf(req.getParameter("intervalMax"));
			}
		}

		if (req.getParameter("addUrl") != null) {
			addUrl = "true".equalsIgnoreCase(req.getParameter("addUrl"));
		}

		url = req.getParameter("url");
		boolean siteValid = false;
		Long siteId = null;
		Long rulesVerId = null;

		CrawlExecutor executor = context.getCrawlerFactory().getExecutor();

		Map<String, Object> map = null;
		// Both siteId and rulesVerId must be non-empty; if only one is sent, both stay null on the
		// task and the plain execute path is taken.
		if (req.getParameter("siteId") != null && !"".equals(req.getParameter("siteId"))
			&& req.getParameter("rulesVerId") != null && !"".equals(req.getParameter("rulesVerId"))) {
			siteId = Long.valueOf(req.getParameter("siteId"));
			rulesVerId = Long.valueOf(req.getParameter("rulesVerId"));

			// Validity is checked on siteId alone; rulesVerId is only passed along inside the
			// task.
			siteValid = context.getSiteService().isRulesVersionValid(siteId);
		}
		CrawlTask task = new CrawlTask(url, siteId, rulesVerId, rulesJson, null, cronDate, cronTime, isJs, pluginId, charset, headers, webhooks, pin2Sidebar, maxSize);
		task.setAutoInterval(autoInterval);
		task.setInterval(interval);
		task.setIntervalMax(intervalMax);
		task.setIntervalMin(intervalMin);
		task.setHttpRequestName(httpRequestName);
		task.setNewDataInEndPage(newDataInEndPage);
		task.setSkipRows(skipRows);
		task.setTaskName(taskName);
		task.setRealtimeCrawl(isRealtimeCrawl);
		task.setAddUrl(addUrl);
		task.setUpdateMode(updateMode);
		task.setDelay(delay);
		// Only the site path clears taskId and attaches cronId, so a cronId sent without a valid
		// site is read but not used.
		if (siteValid) {
			task.setTaskId(null);
			task.setCronId(cronId);
			map = executor.executeWithSite(task, dbSettings);
		} else {
			map = executor.execute(task, dbSettings);
		}
		String str = JsonUtil.toJson(map);

		resp.setContentType("text/html");
		resp.setCharacterEncoding("UTF-8");
		// The body is the JSON of the result map, or the fixed fallback text when toJson returns
		// null, labelled text/html in UTF-8.
		resp.getWriter().print(str != null ? str : "{code:\"0\"}");
		resp.getWriter().close();
	}
}
