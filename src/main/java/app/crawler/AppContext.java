/*
 * Declares the crawler's service container. One object is set up once through init and then hands
 * out shared services, DAOs, caches and HTTP settings. Services receive the context and reach each
 * other through these getters. In AppContextImpl most getters return objects built during init, a
 * few delegate to a holder or registry, and getParamProcessor builds a new object on each call.
 * The handlers set through setFinishChecker, setWebhookHandler and setSiteHandler come from
 * outside and stay null until set.
 */
package app.crawler;

import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;

/**
 * Application context: builds and hands out the services of the crawler.
 */
public interface AppContext {

    /**
     * Must run before any other method. In AppContextImpl every service field is built here, and
     * setQueueLoader and the config-backed getters need what it assigns.
     */
    void init(PersistenceGateway persistence, AppSettings settings, Object options);

    PersistenceGateway getPersistence();

    AppSettings getConfig();

    /**
     * In AppContextImpl a value passed to setServiceUrl takes precedence over the configured URL.
     */
    String getServiceUrl();

    void setServiceUrl(String serviceUrl);

    String getWebRoot();

    void setQueueLoader(QueueLoader queueLoader);

    void setFinishChecker(CrawlDataLogDao finishChecker);

    CrawlDataLogDao getCrawlDataLogDao();

    void setWebhookHandler(WebhookApi webhookHandler);

    WebhookApi getWebhookHandler();

    void setSiteHandler(SiteCrawlApi siteHandler);

    SiteCrawlApi getFetchService();

    Scheduler getScheduler();

    Bootstrap getBootstrap();

    ServiceHolder getServiceHolder();

    CronScheduleService getScheduleService();

    SiteService getSiteService();

    AlarmService getAlarmService();

    CrawlCache getCrawlCache();

    CacheStore getCacheStore();

    CacheManager getCacheManager();

    CacheSet getCacheSet();

    CounterCache getCounterCache();

    CrawlerSettingsCache getModuleStore();

    MemberStore getMemberStore();

    SessionInfo getSessionInfo();

    LocaleService getLocaleService();

    ApiClient getApiClient();

    Statistics getStatistics();

    Database getDatabase();

    Daos getDaos();

    boolean isCleanupEnabled();

    boolean isCacheEnabled();

    boolean isRefreshStopped();

    RemoteAuthClient getRemoteAuthClient();

    TaskManager getTaskManager();

    CrawlService getCrawlService();

    QueueDao getQueueDao();

    QueueService getQueueService();

    CrawlUrlDao getCrawlUrlDao();

    DeployService getDeployService();

    CrawlerDao getCrawlerDao();

    PluginConfigDao getPluginConfigDao();

    HttpInterApi getHttpRequestService();

    BackupApi getBackupApi();

    BackupWorker getBackupWorker();

    Storage getStorage();

    CrawlerFactory getCrawlerFactory();

    CrawlDataSaver getCrawlDataSaver();

    UrlCheckDao getUrlCheckDao();

    CallbackSender getCallbackSender();

    CallbackSender getRetryCallbackSender();

    LogWriter getLogWriter();

    SpiderPool getSpiders();

    SessionFactory getSessionFactory();

    CrawlTasks getCrawlTasks();

    FailedTasks getFailedTasks();

    /**
     * AppContextImpl returns a new processor bound to the given plugin id on every call.
     */
    ParamProcessor getParamProcessor(Long pluginId);

    HttpService getHttpService();

    RequestConfig getHttpConfig();

    CookieStore getCookieStore();

    /**
     * Read in seconds: init multiplies it by 1000 to get the millisecond HTTP timeouts.
     */
    Integer getDefaultTimeout();

    int getRetryLimit();
}
