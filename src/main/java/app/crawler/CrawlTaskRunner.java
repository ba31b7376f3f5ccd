/*
 * Delivers one crawled page's extracted fields to a configured destination and records the outcome
 * in the given TaskResult. The DataBean list is flattened into a name-to-value map that every
 * later step reads and rewrites. A matching filter may first update the stored crawl URL's status,
 * and a parameter rule may rewrite the fields named in the source template. The deploy type then
 * chooses between queueing one field as a new crawl URL, emailing templated alerts, and sending
 * the fields over HTTP or through a fetch plugin. Failures in the queue, email and HTTP sends are
 * caught and written to the result rather than thrown.
 */
package app.crawler;

import com.evsaro.crawler.bean.DataBean;
import com.evsaro.crawler.model.Crawler_CrawlUrlTable;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.http.NameValuePair;

public final class CrawlTaskRunner {

	/**
	 * <p>
	 * 执行抓取任务
	 * </p>
	 * 
	 * @param originId 来源ID
	 * @param result 抓取结果
	 * @param context 上下文
	 * @param urlId 任务ID
	 * @param url 链接
	 * @param dataList 采集数据
	 * @param deployInfo 部署信息
	 * @param md5Digest 摘要
	 * @param fetchTimes 第几次抓取
	 * @param order 顺序
	 * @param taskId 任务ID
	 */
	// --------------------------------------------------------------------------
	// Public Methods
	// --------------------------------------------------------------------------
	public static void executeTask(Long originId,TaskResult result,
			AppContext context, Long urlId, String url,
			List<DataBean> dataList, DeployInfo deployInfo, String md5Digest,
			int fetchTimes, int order, Long taskId) {  

		// Maps field names to values; when two DataBeans share a name the later one wins, and a
		// null list leaves the map empty.
		Map<String, String> urlFields = new HashMap<String, String>();
		if (dataList != null) {
			for (DataBean fieldInfo : dataList) {
				urlFields.put(fieldInfo.getName(), fieldInfo.getValue());
			}
		}
		// filter url by crawl data, update the crawl url status on match
		if (deployInfo.isFilterEnabled() && urlId != null) {
			// The stored URL is loaded and given the configured status only when the filter
			// expression matches the fields.
			if (FilterMatcher.matches(deployInfo.getFilterExpr(), urlFields)) {
				CrawlUrlDao crawlUrlDao = context.getCrawlUrlDao();
				Crawler_CrawlUrlTable crawlUrlEo = crawlUrlDao.getCrawlUrlById(urlId);
				crawlUrlEo.setStatus(deployInfo.getUrlStatus());
				// Status -44 sets the invalid flag; any other status clears it.
				if (crawlUrlEo.getStatus().intValue() == -44) {
					crawlUrlEo.setIsInvalid(true);
				} else {
					crawlUrlEo.setIsInvalid(false);
				}
				crawlUrlDao.updateCrawlUrl(crawlUrlEo);

			}
		}
		// replace category field value
		if (deployInfo.getParamRuleId() != null
				&& deployInfo.getSourceTemplate() != null) {
			String targetTemplate = deployInfo.getTargetTemplate();
			if (targetTemplate != null && !"".equals(targetTemplate)) {
				// ${sysDate} is replaced with today's date as eight digits (yyyyMMdd) in the
				// configured time zone, before the other placeholders are filled from the fields;
				// the regex escapes $ and { because replaceAll treats them as special.
				if (targetTemplate.indexOf("${sysDate}") != -1) {
					targetTemplate = targetTemplate.replaceAll("\\$\\{sysDate}",
							DateUtils.format(new Date(), "yyyyMMdd",
									context.getConfig().getTimeZone()));
				}
				targetTemplate = PlaceholderResolver.resolve(urlFields, targetTemplate);
			}

			// replace category value
			ParamProcessor paramProcessor = context
					.getParamProcessor(deployInfo.getParamRuleId());
			// Collects every ${name} in the source template, matching non-greedily, so
			// "${title}-${price}" yields title and then price.
			Matcher matcher = Pattern.compile("\\$\\{(.*?)\\}").matcher(
					deployInfo.getSourceTemplate());
			String fieldName;
			while (matcher.find()) {
				fieldName = matcher.group(1);
				// Names with no matching field are skipped, so the rule only rewrites existing
				// keys and never adds new ones; targetTemplate is passed as is, even when null or
				// empty.
				if (urlFields.containsKey(fieldName)) {
					urlFields.put(fieldName,paramProcessor.process(
							urlFields.get(fieldName), deployInfo.getFileSavePluginRegex(),
							url, targetTemplate, deployInfo.getAttrName(),
							deployInfo.getParamRuleId()));
				}
			}
		}
		// deploy crawl result by deploy type:
		// 1 http, 2 plugin, 3 email, 4 queue
		if ("4".equals(deployInfo.getDeployType())) {
			Long siteId = deployInfo.getSiteIdByURL();
			// The deploy key names the field whose value is queued as a new crawl URL under the
			// same task and origin; success means only that addUrl did not throw.
			String itemKey = urlFields.get(deployInfo.getDeployKey());
			try {
				context.getCrawlUrlDao().addUrl(itemKey, siteId, taskId, originId, null);
				result.setSuccess(true);
				result.setMessage(Messages.get("deploy.success"));
			} catch (Exception e) {
				ErrorLog.logError(e);
				result.setSuccess(false);
				result.setMessage(e.getMessage());
			}
		} else if ("3".equals(deployInfo.getDeployType())) {
			AppLog.info(Messages.get("deploy.to.email"));
			AlertNotifyConfig alertConfig = context.getAlarmService()
					.findAlertConfig(deployInfo.getAlertId());
			String[] recipients;
			if (alertConfig != null && alertConfig.getRecipients() != null) {
				// Recipients are semicolon-separated, so "a;b" yields two addresses.
				recipients = alertConfig.getRecipients().split(";");
				String emailSubject = alertConfig.getSubjectTemplate();
				if (emailSubject != null && !"".equals(emailSubject)) {
					emailSubject = PlaceholderResolver.resolve(urlFields,emailSubject);
				}
				String emailBody = alertConfig.getBodyTemplate();
				if (emailBody != null && !"".equals(emailBody)) {
					emailBody = PlaceholderResolver.resolve(urlFields,emailBody);
				}
				try {
					// With attachBody the resolved body goes into a .txt attachment named after
					// the current millisecond time, and the mail text is empty; otherwise the body
					// is sent as the mail text.
					if (alertConfig.isAttachBody()) {
						String attachName = System.currentTimeMillis() + ".txt";
						List<MailAttachment> attachments = new ArrayList<MailAttachment>(
								1);
						attachments.add(new MailAttachment(null, attachName,
								emailBody.getBytes()));

						context.getAlarmService()
								.sendMail("", emailSubject, null, null,
										recipients, attachments);
					} else {
						context.getAlarmService()
								.sendMail(emailBody, emailSubject, null, null,
										recipients, null);
					}
					result.setSuccess(true);
					result.setMessage(Messages.get("deploy.success"));
				} catch (Exception e) {
					ErrorLog.logError(e);
					result.setSuccess(false);
					result.setMessage(e.getMessage());
				}
			} else {
				// A missing alert config or recipient list fails the deploy without sending
				// anything.
				result.setSuccess(false);
				result.setMessage(Messages.get("deploy.email.config.errors"));
			}

		} else {
			String deployUrl = deployInfo.getUrl();
			String paramText = deployInfo.getParamsText();

			// Without HttpRequestInfo the request uses GET, no user agent, no source encoding and
			// the context's default timeout.
			Integer timeout = null;
			String method = HttpConstants.RequestMethod.GET.name();
			String userAgent = null;
			String srcEncoding = null;

			HttpRequestInfo httpInfo = deployInfo.getHttpInfo();
			HttpService httpService = context.getHttpService();
			List<String[]> postRequest = null;
			if (httpInfo != null) {
				userAgent = httpInfo.getUserAgent();
				method = httpInfo.getMethod();
				timeout = httpInfo.getTimeout();
				srcEncoding = httpInfo.getEncoding();
				if (timeout == null) {
					timeout = context.getDefaultTimeout();
				}
				postRequest = httpInfo.getPostParams(); 
			}
			if (timeout == null) {
				timeout = context.getDefaultTimeout();
			}

			// Every HTTP or plugin deploy receives these fixed keys: the crawled URL, its digest,
			// the fetch attempt and the order index, with OriginId added only when it is known.
			Map<String, String[]> params = new HashMap<String, String[]>();
			// put urls
			params.put("crawlUrl", new String[] { url });
			params.put("md5Digest", new String[] { md5Digest });
			// put originId
			if(originId != null )
				params.put("OriginId", new String[] {originId.toString()});
			// put fetchTimes
			params.put("_FetchTimes", new String[] {String.valueOf(fetchTimes)}); 
			// put order index
			params.put("_OrderIndex", new String[] {String.valueOf(order)}); 
			// put deploy extend headers
			Map<String, String> headers = new HashMap<String, String>();
			if (httpInfo != null && httpInfo.getHeaders() != null) {
				headers.putAll(httpInfo.getHeaders());
			}
			// A configured user agent replaces any User-Agent entry copied from the custom
			// headers.
			if (userAgent != null && !"".equals(userAgent)) {
				headers.put("User-Agent", userAgent);
			}
			// send http
			String deployResult = "";
			// deployType
			// (1 deploy crawl result by http request to deployUrl)，
			// (2 deploy crawl result through plugin)。
			if ("1".equals(deployInfo.getDeployType())) {
				Map<String, String[]> deployParams = ParamParser.parse(paramText);
				for (String key : deployParams.keySet()) {
					String[] paramValue = deployParams.get(key);
					if (paramValue == null) {
						continue;
					}
					// Placeholders in each configured value are filled from the fields and blank
					// results are dropped, so ["${a}", " "] with a=x becomes ["x"]; a key whose
					// values are all blank stays in the map with a null array.
					List<String> replaceValue = new ArrayList<String>();
					for (int i = 0, j = paramValue.length; i < j; i++) {
						paramValue[i] = PlaceholderResolver.resolve(urlFields,paramValue[i]);
						if (paramValue[i] != null && !"".equals(paramValue[i].trim())) {
							replaceValue.add(paramValue[i]);
						}
					}
					// keep only non-blank values
					if (!replaceValue.isEmpty()) {
						deployParams.put(key, replaceValue.toArray(new String[replaceValue.size()]));
					} else {
						deployParams.put(key, null);
					}
				}
				// Configured parameters are merged last, so a configured key such as crawlUrl
				// replaces the fixed value.
				params.putAll(deployParams);
		
				AppLog.info(Messages.get("deploy.to.http"));
				try {
					List<NameValuePair> postMessageList ;
					//按照约定的格式生成POST的参数列表。
					if(postRequest == null || postRequest.isEmpty() )
					{
						postMessageList = null;
					}else
					{	
						// Configured POST pairs are converted only when present; a null or empty
						// list is sent as null.
						postMessageList =ParamListConverter.convert(postRequest);
					}
					HttpRequest request = new HttpRequest(HttpClientHolder.getClient());
					request.setEncoding(srcEncoding);
					request.setUrl(deployUrl);
					request.setHeaders(headers);
					request.setPostParams(postMessageList);
					request.setHttpConfig(context.getHttpConfig());
					request.setTimeout(timeout);
					request.setParams(params);
					request.setCookieStore(context.getCookieStore());
					HttpResponse response;
					// Only an exact "GET" issues a GET; any other method, including a null one
					// from the request info, sends a POST.
					if (HttpConstants.RequestMethod.GET.name().equals(method)) {
						response = httpService.doGet(request);
					} else {
						response = httpService.doPost(request);
					}
					deployResult = response.getBody();
				} catch (Exception e) {
					ErrorLog.logError(deployUrl,e);
					// A failed request leaves a null result, which the check below always reports
					// as a failure.
					deployResult = null;
				}
				// deploy crawl result to plugin
			} else if ("2".equals(deployInfo.getDeployType())) {
				AppLog.info(Messages.get("deploy.to.plugin"));
				// Each field is passed to the plugin as a one-element array and replaces any fixed
				// key of the same name.
				for (String key : urlFields.keySet()) {
					String fieldValue = urlFields.get(key);
					params.put(key, new String[] { fieldValue });
				}
				// The timeout is multiplied by 1000 for the plugin, so 30 is passed as 30000.
				deployResult = context.getFetchService().fetchByPlugin(context,
						deployInfo.getDeployPluginId(), deployUrl, srcEncoding,
						timeout * 1000, headers, params, url);
			}
			params.clear();
			// set deploy result
			result.setSuccess(false);
			result.setMessage(deployResult);
			// Success needs a non-null result that either has no expected value configured or
			// equals it exactly: expected "OK" accepts "OK" but not "ok". A deploy type other than
			// 1 or 2 leaves the result as the empty string, which passes only when no expected
			// value is set.
			if (deployResult != null && (deployInfo.getExpectedResult() == null
					|| deployInfo.getExpectedResult().isEmpty()
					|| deployInfo.getExpectedResult().equals(deployResult))) {
				result.setSuccess(true);
			}
		}

	}

}
