/*
 * Wires up the crawler. init stores the persistence gateway and settings, then builds every shared
 * service and passes itself to most of them so they can reach one another through the getters.
 * After init, most getters return those single instances. A few read settings live on each call:
 * the URLs, the enable flags, the timeout and the retry limit. A few delegate to the service
 * holder, the component registry or the scheduler. The HTTP request config is built once from the
 * timeout, so a later change to the timeout setting does not reach it.
 */
package app.crawler;

import org.apache.commons.lang.StringUtils;
import org.apache.http.client.CookieStore;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.BasicCookieStore;

/**
 * Builds the services of the crawler at init and hands them out.
 */
public class AppContextImpl implements AppContext {
    private PersistenceGateway persistence;
    private AppSettings config;
    /**
     * Null until setServiceUrl is called. While null, getServiceUrl falls back to the configured
     * URL.
     */
    private String serviceUrl;
    /**
     * Set only through setFinishChecker and null until then. init does not build it.
     */
    private CrawlDataLogDao crawlDataLogDao;
    /**
     * Set only through setWebhookHandler. CrawlExecutor calls it when a task carries webhooks, so
     * it must be set first.
     */
    private WebhookApi webhookHandler;
    /**
     * Set only through setSiteHandler and returned by getFetchService.
     */
    private SiteCrawlApi siteHandler;
    private CacheStore cacheStore;
    private CounterCache counterCache;
    private CacheManager cacheManager;
    private CacheSet cacheSet;
    private Daos daos;
    private Statistics statistics;
    private ComponentRegistry componentRegistry;
    private CrawlerSettingsCache moduleStore;
    private MemberStore memberStore;
    private SessionInfo sessionInfo;
    private LocaleService localeService;
    private ApiClient apiClient;
    private CronScheduleService scheduleService;
    private ServiceHolder serviceHolder;
    private Scheduler scheduler;
    private Bootstrap bootstrap;
    private Database database;
    private RemoteAuthClient remoteAuthClient;
    private TaskManager taskManager;
    private CrawlService crawlService;
    private QueueDao queueDao;
    private QueueService queueService;
    private CrawlUrlDao crawlUrlDao;
    private DeployService deployService;
    /**
     * Kept as the implementation type because the one object answers both getCrawlerDao and
     * getPluginConfigDao.
     */
    private CrawlerDaoImpl crawlerDao;
    private HttpInterApi httpInterService;
    private BackupApi backupApi;
    private BackupWorker backupWorker;
    private Storage storage;
    private CrawlerFactory crawlerFactory;
    private CrawlDataSaver crawlDataSaver;
    private UrlCheckDao urlCheckDao;
    private CallbackSender callbackSender;
    private CallbackSender retryCallbackSender;
    private LogWriter logWriter;
    private SpiderPool spiders;
    private SessionFactory sessionFactory;
    private CrawlTasks crawlTasks;
    private FailedTasks failedTasks;
    private HttpService httpService;
    /**
     * Built at the end of init from getDefaultTimeout and reused on every getHttpConfig call.
     */
    private RequestConfig httpConfig;
    private CookieStore cookieStore;

    @Override
    public void init(PersistenceGateway persistence, AppSettings settings, Object options) {
        this.persistence = persistence;
        this.config = settings;
        // Taken from LocalCache.getInstance() rather than built here like the other services.
        cacheStore = LocalCache.getInstance();
        counterCache = new CounterCache();
        cacheManager = new CacheManager(this);
        cacheSet = new CacheSet(this);
        daos = new Daos(this);
        statistics = new Statistics(this);
        componentRegistry = new ComponentRegistry(this);
        moduleStore = new CrawlerSettingsCache(this);
        memberStore = new MemberStore();
        sessionInfo = new SessionInfo();
        localeService = new LocaleService(this);
        apiClient = new ApiClient(this);
        scheduleService = new CronScheduleService(this);
        serviceHolder = new ServiceHolder(this);
        scheduler = new Scheduler(this);
        bootstrap = new Bootstrap();
        database = new Database(this);
        // The remote auth client is backed by a QueueConfig instance.
        remoteAuthClient = new QueueConfig(this);
        taskManager = new TaskManager(this);
        crawlService = new CrawlService(this);
        queueDao = new QueueDao(this);
        queueService = new QueueServiceImpl(this);
        crawlUrlDao = new CrawlUrlDaoImpl(this);
        deployService = new DeployTableManager(this);
        crawlerDao = new CrawlerDaoImpl(this);
        httpInterService = new HttpInterService(this);
        backupApi = new BackupApiImpl(this);
        backupWorker = new BackupWorker(this);
        storage = new Storage(this);
        crawlerFactory = new CrawlerFactory(this);
        crawlDataSaver = new CrawlDataSaver(this);
        urlCheckDao = new UrlCheckDao(this);
        // The two callback senders differ only in the boolean flag: false here and true for the
        // retry sender returned by getRetryCallbackSender.
        callbackSender = new CallbackSender(this, false);
        retryCallbackSender = new CallbackSender(this, true);
        logWriter = new LogWriter();
        spiders = new SpiderPool(this);
        sessionFactory = new SessionFactory();
        crawlTasks = new CrawlTasks(this);
        failedTasks = new FailedTasks(this);
        httpService = new HttpService();
        cookieStore = new BasicCookieStore();
        // Worked example: with crawler.http.timeout unset the default 30 gives 30000.
        // RequestConfig takes milliseconds, so both the connect and socket timeouts become 30
        // seconds.
        int timeout = getDefaultTimeout() * 1000;
        httpConfig = RequestConfig.custom().setConnectTimeout(timeout).setSocketTimeout(timeout).build();
    }

    @Override
    public PersistenceGateway getPersistence() {
        return persistence;
    }

    @Override
    public AppSettings getConfig() {
        return config;
    }

    @Override
    public String getServiceUrl() {
        // An explicitly set URL wins. Otherwise the system.env.web.service.url property is read
        // again on each call.
        return serviceUrl != null ? serviceUrl : config.getProperty("system.env.web.service.url");
    }

    @Override
    public void setServiceUrl(String serviceUrl) {
        this.serviceUrl = serviceUrl;
    }

    @Override
    public String getWebRoot() {
        // StringUtils.defaultString turns a missing property into an empty string, so callers
        // never get null.
        return StringUtils.defaultString(config.getProperty("system.env.web.root"));
    }

    @Override
    public void setQueueLoader(QueueLoader queueLoader) {
        // Passes straight to the task manager, so this throws if init has not run yet.
        taskManager.setQueueSettings(queueLoader);
    }

    @Override
    public void setFinishChecker(CrawlDataLogDao finishChecker) {
        this.crawlDataLogDao = finishChecker;
    }

    @Override
    public CrawlDataLogDao getCrawlDataLogDao() {
        return crawlDataLogDao;
    }

    @Override
    public void setWebhookHandler(WebhookApi webhookHandler) {
        this.webhookHandler = webhookHandler;
    }

    @Override
    public WebhookApi getWebhookHandler() {
        return webhookHandler;
    }

    @Override
    public void setSiteHandler(SiteCrawlApi siteHandler) {
        this.siteHandler = siteHandler;
    }

    @Override
    public SiteCrawlApi getFetchService() {
        return siteHandler;
    }

    @Override
    public Scheduler getScheduler() {
        return scheduler;
    }

    @Override
    public Bootstrap getBootstrap() {
        return bootstrap;
    }

    @Override
    public ServiceHolder getServiceHolder() {
        return serviceHolder;
    }

    @Override
    public CronScheduleService getScheduleService() {
        return scheduleService;
    }

    @Override
    public SiteService getSiteService() {
        // Resolved through the service holder on each call rather than cached here. The same holds
        // for getAlarmService.
        return serviceHolder.getSiteService();
    }

    @Override
    public AlarmService getAlarmService() {
        return serviceHolder.getAlarmService();
    }

    @Override
    public CrawlCache getCrawlCache() {
        // Comes from the component registry built in init.
        return componentRegistry.getCrawlCache();
    }

    @Override
    public CacheStore getCacheStore() {
        return cacheStore;
    }

    @Override
    public CacheManager getCacheManager() {
        return cacheManager;
    }

    @Override
    public CacheSet getCacheSet() {
        return cacheSet;
    }

    @Override
    public CounterCache getCounterCache() {
        return counterCache;
    }

    @Override
    public CrawlerSettingsCache getModuleStore() {
        return moduleStore;
    }

    @Override
    public MemberStore getMemberStore() {
        return memberStore;
    }

    @Override
    public SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    @Override
    public LocaleService getLocaleService() {
        return localeService;
    }

    @Override
    public ApiClient getApiClient() {
        return apiClient;
    }

    @Override
    public Statistics getStatistics() {
        return statistics;
    }

    @Override
    public Database getDatabase() {
        return database;
    }

    @Override
    public Daos getDaos() {
        return daos;
    }

    @Override
    public boolean isCleanupEnabled() {
        // Only the exact value "false" disables cleanup. A missing property, "FALSE" or any other
        // text leaves it on. isCacheEnabled follows the same rule.
        return !"false".equals(config.getProperty("crawler.cleanup.enabled"));
    }

    @Override
    public boolean isCacheEnabled() {
        return !"false".equals(config.getProperty("crawler.cache.enabled"));
    }

    @Override
    public boolean isRefreshStopped() {
        // Reflects the scheduler's own stopped state.
        return scheduler.isStopped();
    }

    @Override
    public RemoteAuthClient getRemoteAuthClient() {
        return remoteAuthClient;
    }

    @Override
    public TaskManager getTaskManager() {
        return taskManager;
    }

    @Override
    public CrawlService getCrawlService() {
        return crawlService;
    }

    @Override
    public QueueDao getQueueDao() {
        return queueDao;
    }

    @Override
    public QueueService getQueueService() {
        return queueService;
    }

    @Override
    public CrawlUrlDao getCrawlUrlDao() {
        return crawlUrlDao;
    }

    @Override
    public DeployService getDeployService() {
        return deployService;
    }

    @Override
    public CrawlerDao getCrawlerDao() {
        return crawlerDao;
    }

    @Override
    public PluginConfigDao getPluginConfigDao() {
        // Returns the same object as getCrawlerDao, seen through its PluginConfigDao interface.
        return crawlerDao;
    }

    @Override
    public HttpInterApi getHttpRequestService() {
        return httpInterService;
    }

    @Override
    public BackupApi getBackupApi() {
        return backupApi;
    }

    @Override
    public BackupWorker getBackupWorker() {
        return backupWorker;
    }

    @Override
    public Storage getStorage() {
        return storage;
    }

    @Override
    public CrawlerFactory getCrawlerFactory() {
        return crawlerFactory;
    }

    @Override
    public CrawlDataSaver getCrawlDataSaver() {
        return crawlDataSaver;
    }

    @Override
    public UrlCheckDao getUrlCheckDao() {
        return urlCheckDao;
    }

    @Override
    public CallbackSender getCallbackSender() {
        return callbackSender;
    }

    @Override
    public CallbackSender getRetryCallbackSender() {
        return retryCallbackSender;
    }

    @Override
    public LogWriter getLogWriter() {
        return logWriter;
    }

    @Override
    public SpiderPool getSpiders() {
        return spiders;
    }

    @Override
    public SessionFactory getSessionFactory() {
        return sessionFactory;
    }

    @Override
    public CrawlTasks getCrawlTasks() {
        return crawlTasks;
    }

    @Override
    public FailedTasks getFailedTasks() {
        return failedTasks;
    }

    @Override
    public ParamProcessor getParamProcessor(Long pluginId) {
        // Not cached: every call gets its own processor for the given plugin id.
        return new ParamProcessor(this, pluginId);
    }

    @Override
    public HttpService getHttpService() {
        return httpService;
    }

    @Override
    public RequestConfig getHttpConfig() {
        return httpConfig;
    }

    @Override
    public CookieStore getCookieStore() {
        return cookieStore;
    }

    @Override
    public Integer getDefaultTimeout() {
        return config.getInt("crawler.http.timeout", 30);
    }

    @Override
    public int getRetryLimit() {
        // Read on each call, with a default of 3 when crawler.retry.limit is unset.
        return config.getInt("crawler.retry.limit", 3);
    }
}
