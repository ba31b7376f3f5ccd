package app.crawler;

/**
 * Holds one instance of each crawler service and job. All of them are built from the same
 * AppContext, so they share its persistence, caches and task manager.
 */
public class ServiceHolder {

    private RuleService ruleService;
    private InvalidDataCleanJob invalidDataCleanJob;
    private FetchService fetchService;
    private LogService logService;
    private ScheduleService scheduleService;
    private CacheService cacheService;
    private SiteService siteService;
    private AlarmService alarmService;
    private StatService statService;
    private DispatchService dispatchService;
    private CrawlDataCleanupJob crawlDataCleanupJob;

    /**
     * Every service is created eagerly here, so constructing a holder constructs all eleven of
     * them. None is null until a setter replaces it.
     */
    public ServiceHolder(AppContext appContext) {
        siteService = new SiteService(appContext);
        cacheService = new CacheService(appContext);
        ruleService = new RuleService(appContext);
        invalidDataCleanJob = new InvalidDataCleanJob(appContext);
        fetchService = new FetchService(appContext);
        logService = new LogService(appContext);
        scheduleService = new ScheduleService(appContext);
        alarmService = new AlarmService(appContext);
        statService = new StatService(appContext);
        dispatchService = new DispatchService(appContext);
        crawlDataCleanupJob = new CrawlDataCleanupJob(appContext);
    }

    /**
     * @return the siteService
     */
    public SiteService getSiteService() {
        return siteService;
    }

    /**
     * @param siteService the siteService to set
     */
    public void setSiteService(SiteService siteService) {
        // The setters only swap the reference held here. Callers that already fetched the previous
        // instance keep using it, and nothing is rebuilt or re-wired from the context.
        this.siteService = siteService;
    }

    /**
     * @return the cacheService
     */
    public CacheService getCacheService() {
        return cacheService;
    }

    /**
     * @param cacheService the cacheService to set
     */
    public void setCacheService(CacheService cacheService) {
        this.cacheService = cacheService;
    }

    /**
     * @return the ruleService
     */
    public RuleService getRuleService() {
        return ruleService;
    }

    /**
     * @param ruleService the ruleService to set
     */
    public void setRuleService(RuleService ruleService) {
        this.ruleService = ruleService;
    }

    /**
     * @return the invalidDataCleanJob
     */
    public InvalidDataCleanJob getInvalidDataCleanJob() {
        return invalidDataCleanJob;
    }

    /**
     * @param invalidDataCleanJob the invalidDataCleanJob to set
     */
    public void setInvalidDataCleanJob(InvalidDataCleanJob invalidDataCleanJob) {
        this.invalidDataCleanJob = invalidDataCleanJob;
    }

    /**
     * @return the fetchService
     */
    public FetchService getFetchService() {
        return fetchService;
    }

    /**
     * @param fetchService the fetchService to set
     */
    public void setFetchService(FetchService fetchService) {
        this.fetchService = fetchService;
    }

    /**
     * @return the logService
     */
    public LogService getLogService() {
        return logService;
    }

    /**
     * @param logService the logService to set
     */
    public void setLogService(LogService logService) {
        this.logService = logService;
    }

    /**
     * @return the scheduleService
     */
    public ScheduleService getScheduleService() {
        return scheduleService;
    }

    /**
     * @param scheduleService the scheduleService to set
     */
    public void setScheduleService(ScheduleService scheduleService) {
        this.scheduleService = scheduleService;
    }

    /**
     * @return the alarmService
     */
    public AlarmService getAlarmService() {
        return alarmService;
    }

    /**
     * @param alarmService the alarmService to set
     */
    public void setAlarmService(AlarmService alarmService) {
        this.alarmService = alarmService;
    }

    /**
     * @return the statService
     */
    public StatService getStatService() {
        return statService;
    }

    /**
     * @param statService the statService to set
     */
    public void setStatService(StatService statService) {
        this.statService = statService;
    }

    /**
     * @return the dispatchService
     */
    public DispatchService getDispatchService() {
        return dispatchService;
    }

    /**
     * @param dispatchService the dispatchService to set
     */
    public void setDispatchService(DispatchService dispatchService) {
        this.dispatchService = dispatchService;
    }

    /**
     * @return the crawlDataCleanupJob
     */
    public CrawlDataCleanupJob getCrawlDataCleanupJob() {
        return crawlDataCleanupJob;
    }

    /**
     * @param crawlDataCleanupJob the crawlDataCleanupJob to set
     */
    public void setCrawlDataCleanupJob(CrawlDataCleanupJob crawlDataCleanupJob) {
        this.crawlDataCleanupJob = crawlDataCleanupJob;
    }
}
