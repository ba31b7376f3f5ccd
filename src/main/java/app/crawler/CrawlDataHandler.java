/*
 * Handles one crawl callback passed as a string map. It parses ids, counters and flags, loads the
 * site, forwards the log text to a callback sender, then branches on status. ERROR and SAVE go to
 * retry scheduling, STOP counts an error, and NEXT_PAGE saves the data, checks for repeats and
 * enqueues the following page. When isError is set and the site has a URL check, handleErrorCheck
 * first updates error counts and sets the decision flags. Exceptions inside the try are logged and
 * reported to the callback, and the finally block marks the log done whenever a log id was parsed.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;
import com.evsaro.crawler.model.Crawler_SiteTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;

/**
 * 抓取数据处理类，该类负责处理抓取接口回调的数据的核心逻辑。
 * 
 * 
 */
public final class CrawlDataHandler implements DataHandler {

  private AppContext context;

  public CrawlDataHandler(AppContext context) {
    this.context = context;
  }

  @Override
  public String handleCrawlData(Map<String, String> info,
      String originalFetchCallback, boolean isDynamicUpdate) {
    // When an original fetch callback is given, the retry sender is used for every message in this
    // call, including those sent from the catch block.
    CallbackSender callbackSender = context.getCallbackSender();
    if (StringUtils.isNotEmpty(originalFetchCallback)) {
      callbackSender = context.getRetryCallbackSender();
    }
    // A null map, a bad crawlDataLogId or a bad siteId fails outside the try, so it reaches the
    // caller with no callback message and no log completion.
    if (info == null)
      throw new ObjectNotFoundException(
          Messages.get("site.crawl.data.notfound"));

    Long logId = null;
    String logIdParam = info.get("crawlDataLogId");// 抓取日志ID
    if (logIdParam != null) {
      // crawlDataLogId is optional; when it is absent logId stays null, the ERRS count and
      // log-done steps are skipped, and the queue update receives null.
      logId = Long.parseLong(logIdParam);
    }
    Long siteId = Long.parseLong(info.get("siteId"));
    try {

      // The fields below are required; a missing or non-numeric value throws inside the try, and
      // the catch reports the message and still returns "success".
      Long rulesVerId = Long.parseLong(info.get("rulesVerId"));
      String dataXml = info.get("crawlData");
      String currentUrl = info.get("crawlUrl");
      String nextPageUrl = info.get("nextLink");
      String originalUrl = info.get("originalUrl");
      Long originalUrlId = Long.parseLong(info.get("originalUrlId"));

      boolean isShareUrl = false;
      if (info.containsKey("isShareUrl")) {
        isShareUrl = Boolean.parseBoolean(info.get("isShareUrl"));
      }
      int countRows = Integer.parseInt(info.get("countRows"));
      int fetchTimes = Integer.parseInt(info.get("fetchTimes"));
      int exceptionTimes = Integer.parseInt(info.get("exceptionTimes"));

      String statusStr = info.get("status");
      Integer status = Integer.valueOf(statusStr);
      String errorLog = info.get("errorLog");

      boolean isError = false;
      if (info.containsKey("isError")) {
        isError = Boolean.parseBoolean(info.get("isError"));
      }
      // pageTimes defaults to 1 when it is missing or empty; the next page is enqueued as
      // pageTimes + 1, so page 1 leads to page 2.
      Integer pageTimes = 1;
      String pageTimesStr = info.get("pageTimes");
      if (pageTimesStr != null && !"".equals(pageTimesStr))
        pageTimes = Integer.valueOf(pageTimesStr);

      boolean isFirstReturn = true;
      String isFirstReturnStr = info.get("isFirstReturn");
      if (isFirstReturnStr != null) {
        isFirstReturn = Boolean.parseBoolean(isFirstReturnStr);
      }

      // currentCount and outCount are fixed at 0 and 1 and passed to both retry scheduling and the
      // next-page enqueue.
      int currentCount = 0;
      int outCount = 1;

      // The counter keyed by the original URL id is reset on every callback.
      context.getTaskManager().getCounter()
          .resetCounter(originalUrlId.toString());

      String logFetchCallback = info.get("log");
      String logParam = info.get("logEnd");
      AppLog.debug(logFetchCallback);

      String response = "success";// 抓取回调是否成功
      /*
       * 根据siteId查询站点
       */
      Crawler_SiteTable site = context.getSiteService().findSite(siteId);
      if (site == null) {
        throw new ObjectNotFoundException(Messages.get("site.not.found"));
      }

      // 发送回调日志
      callbackSender.sendCallback(siteId, originalFetchCallback, logFetchCallback);

      // eventFlags carries handleErrorCheck's decisions back here: whether the queue status may be
      // updated, whether the error path continues as ERROR, and whether a failed retry saves an
      // error report. The defaults keep status updates on and the other two off.
      Map<String, Object> eventFlags = new HashMap<String, Object>();
      eventFlags.put("IS_UPDATE_STATUS", true);
      eventFlags.put("IS_TRIGGER_EXCEPTION", false);
      eventFlags.put("IS_SAVE", false);

      QueueService queueService = context.getQueueService();
      queueService.updateQueueStatus(site.getQueueName(), logId);

      CrawlUrlDao crawlUrlDao = context.getCrawlUrlDao();
      Crawler_CrawlUrlTable originalCrawlUrl = crawlUrlDao
          .getCrawlUrlById(originalUrlId);
      // If the check sets IS_TRIGGER_EXCEPTION, status becomes ERROR and the code falls through to
      // the retry branch; otherwise an ERROR_REPORT log is saved and the method returns at once.
      if (isError && (site.getUrlCheckId() != null)) {
        UrlCheckDao checkDao = context.getUrlCheckDao();
        CrawlOutcome outcome = checkDao.findById(site.getUrlCheckId());
        handleErrorCheck(originalCrawlUrl, eventFlags, site, outcome, isError,
            errorLog, currentUrl, dataXml, logId);
        if ((Boolean) eventFlags.get("IS_TRIGGER_EXCEPTION")) {
          status = CrawlStatus.ERROR;
        } else {
          CrawlDataSaver saver = context.getCrawlDataSaver();
          // 此路径处理抓取异常错误的报告
          saver.saveCrawlLog(originalUrlId, null, currentUrl,
              "ERROR_REPORT", site.getId(), 1, new Date(),
              logId, errorLog, originalCrawlUrl.getFetchTimes(), 0);
          return response;
        }
      }
      boolean isQueueUpdate, isSaveLog;
      if (status == CrawlStatus.ERROR || status == CrawlStatus.SAVE) {
        isQueueUpdate = (Boolean) eventFlags.get("IS_UPDATE_STATUS");
        isSaveLog = (Boolean) eventFlags.get("IS_SAVE");
        boolean isUrlChanged = !currentUrl.equals(originalUrl);

        FetchRequest request = new FetchRequest(null, null, originalUrlId,
            originalUrl, currentUrl, originalFetchCallback, pageTimes,
            isUrlChanged, logId, currentCount, outCount, exceptionTimes, 0,
            null, null, isFirstReturn, null, 0, isShareUrl, site.getDelay(),
            countRows, fetchTimes);
        // The isQueueUpdate flag comes from eventFlags, so a shared check that already set the
        // URL's status disables the queue status update. If the retry cannot be scheduled and the
        // check asked to save, an error report is logged instead.
        boolean result = context.getFetchService().scheduleRetry(request, siteId,
            site.getQueueName(), status, isQueueUpdate);
        if (!result && isSaveLog) {
          CrawlDataSaver saver = context.getCrawlDataSaver();
          // 此路径处理抓取异常错误的报告
          saver.saveCrawlLog(originalUrlId, null, currentUrl,
              "ERROR_REPORT", site.getId(), 1, new Date(),
              logId, errorLog, originalCrawlUrl.getFetchTimes(), 0);
        }
      } else if (status == CrawlStatus.STOP) {
        // STOP adds one to this log's ERRS counter.
        if (logId != null)
          context.getCounterCache().addCount(1, CrawlFlag.ERRS.name(),
              String.valueOf(logId));
        // 当日志被废弃时，不再更新共享链接的状态
        if (!isShareUrl) {
          crawlUrlDao.setUrlStatus(originalUrlId, status);
        }
      } else if (status == CrawlStatus.NEXT_PAGE) {
        CrawlDataSaver saver;
        boolean result = false;
        // 共享链接不更新其状态
        if (!isShareUrl) {
          // For non-shared URLs the reset returns the refreshed row, which is then passed to the
          // saver; shared URLs keep the row loaded earlier.
          originalCrawlUrl = crawlUrlDao.resetUrlStatus(originalUrlId, status);
        }
        saver = context.getCrawlDataSaver();
        if (dataXml != null && !"".equals(dataXml)) {
          // A true result from processData signals repeated data: the callback gets a repeat
          // message and then "end", and no further page is fetched.
          result = saver.processData(site, originalCrawlUrl, originalUrlId,
              originalUrl, currentUrl, dataXml, status, pageTimes, rulesVerId,
              originalFetchCallback, logId, isFirstReturn,
              countRows, fetchTimes);
          if (result) {
            callbackSender.sendCallback(siteId, originalFetchCallback,
                Messages.get("callback.data.repeat"));
            callbackSender.sendCallback(siteId, originalFetchCallback, "end");
            return "HAS_REPEAT_DATA";
          }
        }
        // With no next link the crawl of this URL stops here, and "end" is sent only when logEnd
        // equals "end".
        if (nextPageUrl == null || "".equals(nextPageUrl)) {
          // 日志结束标记为end时通知回调结束
          if (logParam != null && "end".equals(logParam))
            callbackSender.sendCallback(siteId, originalFetchCallback, "end");
          return response;
        }
        // 下一页抓取
        callbackSender.sendCallback(siteId, originalFetchCallback,
            Messages.get("callback.fetch.nextPage"));

        // The callback receives a notice message followed by the next page URL itself.
        callbackSender.sendCallback(siteId, originalFetchCallback, nextPageUrl);

        /**
         * 利用任务调度器，将该下一页请求加入到其对应的预取队列中
         */
        Integer nextPage;
        nextPage = pageTimes + 1;

        // The next page keeps the same original URL id, log id and site queue, and countRows and
        // fetchTimes are passed on unchanged.
        context.getTaskManager().getQueue().enqueueCrawl(siteId,
            originalUrlId, originalUrl, nextPageUrl, true,
            isShareUrl, originalFetchCallback, nextPage,
            site.getQueueName(), logId, 0,
            outCount, 0, site.getDelay(), 0,
            countRows,
            fetchTimes);
      }
      return response;
    } catch (Exception e) {
      ErrorLog.logError(e);
      // The callback receives the exception message and "end", yet the method still returns
      // "success".
      callbackSender.sendCallback(siteId, originalFetchCallback, e.getMessage());
      callbackSender.sendCallback(siteId, originalFetchCallback, "end");

      String response = "success";// 抓取回调是否成功
      return response;
    } finally {
      // Being in finally, this also covers the early returns inside the try.
      if (logId != null) context.getCrawlDataLogDao().markLogDone(logId);
    }
  }

  /**
   * Raises the URL's error count and, once the count exceeds the check's threshold, may send an
   * alert and change the URL's status. It always saves the URL and copies the check's exception
   * and save settings into eventFlags.
   */
  private void handleErrorCheck(Crawler_CrawlUrlTable originalCrawlUrl,
      Map<String, Object> eventFlags, Crawler_SiteTable site,
      CrawlOutcome outcome, boolean isError, String errorLog,
      String currentUrl, String dataXml, Long crawlDataLogId) {
    // A null error count is treated as 0, so the first error yields 1.
    Integer errorTimes = originalCrawlUrl.getErrorTimes() == null ? 0
        : originalCrawlUrl.getErrorTimes();
    errorTimes = errorTimes + 1;
    // The signature of the error log acts as a fingerprint, so the same error repeated past the
    // threshold raises an alert only once.
    String digest = SignatureUtil.sign(errorLog);
    JsonUtil<List<List<DataBean>>> jsonUtil = new JsonUtil<List<List<DataBean>>>() {
    };
    List<List<DataBean>> dataList = null;

    if (dataXml != null && !"".equals(dataXml)) {
      dataList = jsonUtil.fromJson(dataXml);
    }
    if (errorTimes > 0) {
      // A stored count of 3 becomes 4 here, which exceeds a threshold of 3 and enters this branch.
      if (errorTimes > outcome.getErrorThreshold()) {
        if (outcome.needsCheck()) {
          // 如果新的报错日志的指纹与已知的报错日志指纹不同，则重新触发提醒
          if (!digest.equals(originalCrawlUrl.getCheckDigest())) {

            DeployService deployService = context.getDeployService();
            DeployInfo deployInfo = deployService.getDeployInfo(outcome
                .getDeployId());
            // The alert reuses the first row of the parsed data as its field list, or an empty
            // list, and appends an ERROR_REPORT bean holding the site name and the error log.
            List<DataBean> builtins = null;
            if (dataList != null && !dataList.isEmpty()) {
              builtins = dataList.get(0);
            }
            if (builtins == null) {
              builtins = new ArrayList<DataBean>();
            }
            String reportMessage = "Check site: " + site.getName() + "\r\n"
                + errorLog;
            DataBean aBean = new DataBean();
            aBean.setName("ERROR_REPORT");
            aBean.setValue(reportMessage);
            builtins.add(aBean);
            // For a shared check the URL id passed to the task is null.
            CrawlTaskRunner.executeTask(null, new TaskResult(), context,
                outcome.isShared() ? null : originalCrawlUrl.getId(),
                currentUrl, builtins, deployInfo, null, 0, 0, crawlDataLogId);
            // The stored digest suppresses repeat alerts, and updateCrawlUrl below saves it.
            originalCrawlUrl.setCheckDigest(digest);
          }
        }
        // A shared check with a new status overrides the URL's status: -44 sets the invalid flag
        // and any other value clears it. IS_UPDATE_STATUS is then turned off for the later retry.
        if (outcome.isShared() && originalCrawlUrl != null
            && outcome.getNewStatus() != null) {
          originalCrawlUrl.setStatus(outcome.getNewStatus());
          if (originalCrawlUrl.getStatus() == -44)
            originalCrawlUrl.setIsInvalid(true);
          else
            originalCrawlUrl.setIsInvalid(false);
          eventFlags.put("IS_UPDATE_STATUS", false);
        }
      }
    }
    originalCrawlUrl.setErrorTimes(errorTimes);
    CrawlUrlDao crawlUrlDao = context.getCrawlUrlDao();
    crawlUrlDao.updateCrawlUrl(originalCrawlUrl);
    eventFlags.put("IS_TRIGGER_EXCEPTION", outcome.isTriggerException());
    eventFlags.put("IS_SAVE", outcome.isSave());
  }

}
