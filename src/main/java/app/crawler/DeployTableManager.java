/*
 * Reads, writes and deletes deploy table records through the context's persistence layer, turns
 * them into DeployInfo objects, and caches those by site and trigger or by id. Queries are built
 * as strings: text literals go through escapeLiteral, and numeric ids are joined as they are. Each
 * save, update or delete evicts the site from the deploy list cache and then invalidates the site
 * in the cache manager. saveDeploy turns DbSettings into a deploy record, sets up a result plugin
 * for Database sources, and creates an HTTP request entry for new records. buildDeployMap reads
 * those settings back out of the plugin properties.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_DeployTable;
import com.evsaro.crawler.model.Crawler_PluginConfigTable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class DeployTableManager implements DeployService {
	private AppContext context;

	public DeployTableManager(AppContext context) {
		this.context = context;
	}

	/**
	 * Escapes backslashes first and then single and double quotes, so a quote cannot end the query
	 * literal. Because backslashes are handled first, the ones added for quotes are not doubled
	 * again: O'Brien becomes O\'Brien. Null passes through unchanged.
	 */
	private static String escapeLiteral(String value) {
		if (value == null) {
			return null;
		}
		return value.replace("\\", "\\\\").replace("'", "\\'").replace("\"", "\\\"");
	}

	/**
	 * Caches under the key siteId>when, for example 12>1 for site 12 and when 1, and queries
	 * ACTIVE records only on a miss. A null when still forms a key such as 12>null, and it drops
	 * the when filter from the query. An empty result is not cached and comes back as null, not an
	 * empty list, so the query runs again on every call until records exist.
	 */
	@Override
	public List<DeployInfo> findDeployInfosBySite(Long siteId, String when) {
		List<DeployInfo> result = null;
		String key = siteId + ">" + when;
		if (context.getCacheManager().getDeployListCache().containsKey(key)) {
			result = context.getCacheManager().getDeployListCache().get(key);
		} else {
			List<Crawler_DeployTable> crawler_DeployTableList = queryDeployTables(siteId, DeployStatus.ACTIVE.name(), when);
			if (crawler_DeployTableList == null || crawler_DeployTableList.isEmpty()) {
			} else {
				result = new ArrayList<DeployInfo>();
				for (Crawler_DeployTable deploy : crawler_DeployTableList) {
					result.add(toDeployInfo(deploy));
				}
				context.getCacheManager().getDeployListCache().put(key, result);
			}
		}
		return result;
	}

	/**
	 * Checks the id-keyed cache first. On a miss it loads the record, which throws
	 * ObjectNotFoundException for an unknown id, then converts the record and caches the result.
	 */
	@Override
	public DeployInfo getDeployInfo(Long id) {
		DeployInfo result = null;
		String key = id.toString();
		if (context.getCacheManager().getDeployInfoCache().containsKey(key)) {
			result = context.getCacheManager().getDeployInfoCache().get(key);
		} else {
			Crawler_DeployTable c = loadDeployTable(id);
			if (c != null) {
				result = toDeployInfo(c);
				context.getCacheManager().getDeployInfoCache().put(key, result);
			}
		}
		return result;
	}

	/**
	 * Copies the record field by field. The stored HTTP request id is resolved to an
	 * HttpRequestInfo through the HTTP request service and stays null when the record has none. A
	 * null record gives null.
	 */
	@Override
	public DeployInfo toDeployInfo(Crawler_DeployTable deploy) {
		if (deploy == null) {
			return null;
		}

		DeployInfo deployInfo = new DeployInfo();

		deployInfo.setId(deploy.getId());
		deployInfo.setName(deploy.getName());
		deployInfo.setDeployUrl(deploy.getDeployUrl());
		deployInfo.setDeployParams(deploy.getDeployParams());
		deployInfo.setDeployPluginId(deploy.getDeployPluginId());
		deployInfo.setEmailNoticeId(deploy.getEmailNoticeId());
		deployInfo.setWhere(deploy.getWhere());
		deployInfo.setFileSavePluginId(deploy.getFileSavePluginId());
		deployInfo.setImageLabels(deploy.getImageLabels());
		deployInfo.setMessage(deploy.getMessage());
		deployInfo.setWhen(deploy.getWhen());
		deployInfo.setSiteIdByURL(deploy.getSiteIdByURL());
		deployInfo.setLabelByURL(deploy.getLabelByURL());
		deployInfo.setFileSaveSubDir(deploy.getFileSaveSubDir());
		deployInfo.setFileSavePluginRegex(deploy.getFileSavePluginRegex());
		deployInfo.setUpdateStatus(deploy.getUpdateStatus());
		deployInfo.setSiteId(deploy.getSiteId());
		deployInfo.setRulesVerId(deploy.getRulesVerId());
		HttpRequestInfo httpRequestInfo = null;
		if (deploy.getHttpRequestId() != null) {
			httpRequestInfo = context.getHttpRequestService().findById(deploy.getHttpRequestId());
		}
		deployInfo.setHttpRequestInfo(httpRequestInfo);
		deployInfo.setConditionRules(deploy.getConditionRules());
		deployInfo.setIsUpdateUrlStatus(deploy.getIsUpdateUrlStatus());
		deployInfo.setUrlStatus(deploy.getUrlStatus());

		return deployInfo;
	}

	/**
	 * Never returns null: when loadOneOrNull finds nothing, this throws ObjectNotFoundException.
	 */
	@Override
	public Crawler_DeployTable loadDeployTable(Long id) {
		Crawler_DeployTable object = context.getPersistence().loadOneOrNull(Crawler_DeployTable.class, id);
		if (null == object) {
			throw new ObjectNotFoundException("Object with id \"" + id + "\" not found ! ");
		}
		return object;
	}

	@Override
	public List<Crawler_DeployTable> listAllDeployTables() {
		return context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName());
	}

	@Override
	public List<Crawler_DeployTable> listDeployTablesBySite(Long siteId) {
		return context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName() + " where siteId==" + siteId);
	}

	/**
	 * The status filter is always present. siteId and when are added as AND clauses only when
	 * non-null, so passing both as null lists every record in the given state.
	 */
	@Override
	public List<Crawler_DeployTable> queryDeployTables(Long siteId, String state, String when) {
		String query = "select from " + Crawler_DeployTable.class.getName() + " where status=='" + escapeLiteral(state) + "'";
		if (siteId != null) {
			query += " & siteId==" + siteId;
		}
		if (when != null) {
			query += " & when=='" + escapeLiteral(when) + "'";
		}
		return (List<Crawler_DeployTable>) context.getPersistence().listQuery(query);
	}

	@Override
	public Crawler_DeployTable findUrlImportTable() {
		context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName() + " where isUrlImportInter=='Y'");
		return null;
	}

	@Override
	public boolean hasDeployTablesForSite(Long siteId) {
		long count = context.getPersistence().countQuery("select from " + Crawler_DeployTable.class.getName() + " where siteId==" + siteId);
		if (count < 1) {
			return false;
		} else {
			return true;
		}
	}

	/**
	 * Writes first, then evicts and invalidates the record's site so later reads reload from
	 * persistence. The returned id is read from the object after the save.
	 */
	@Override
	public Long saveDeployTable(Crawler_DeployTable obj) {
		context.getPersistence().save(obj);
		context.getCacheManager().getDeployListCache().evict(obj.getSiteId());
		context.getCacheManager().invalidateSite(obj.getSiteId());
		return obj.getId();
	}

	@Override
	public boolean updateDeployTable(Crawler_DeployTable obj) {
		// The site id used for eviction comes from the merged instance that persistence returns,
		// not from the argument.
		Crawler_DeployTable object = context.getPersistence().mergeObject(obj);
		context.getCacheManager().getDeployListCache().evict(object.getSiteId());
		context.getCacheManager().invalidateSite(object.getSiteId());
		return true;
	}

	/**
	 * Loads the record first, so an unknown id throws rather than deleting nothing. It then reuses
	 * deleteDeployTable so the same cache eviction happens.
	 */
	@Override
	public boolean deleteDeployTableById(Long id) {
		Crawler_DeployTable object = context.getPersistence().loadOneOrNull(Crawler_DeployTable.class, id);
		if (null == object) {
			throw new ObjectNotFoundException("Object with id \"" + id + "\" not found ! ");
		}
		return deleteDeployTable(object);
	}

	/**
	 * Deletes every record of the site in one query and always returns true, whether or not
	 * anything matched.
	 */
	public boolean deleteDeployTablesBySite(Long siteId) {
		String query = "select from " + Crawler_DeployTable.class.getName() + " where siteId==" + siteId;
		context.getPersistence().deleteByQuery(query);
		context.getCacheManager().getDeployListCache().evict(siteId);
		context.getCacheManager().invalidateSite(siteId);
		return true;
	}

	@Override
	public boolean deleteDeployTable(Crawler_DeployTable obj) {
		context.getPersistence().delete(obj);
		context.getCacheManager().getDeployListCache().evict(obj.getSiteId());
		context.getCacheManager().invalidateSite(obj.getSiteId());
		return true;
	}

	/**
	 * With a null deployId, meaning a record not yet saved, any record of the site with this name
	 * counts as a duplicate. Otherwise only a match with a different id counts. If record 5 is the
	 * only one named X, checking X for record 5 gives false, and checking it for record 6 gives
	 * true.
	 */
	@Override
	public boolean isDeployNameDuplicate(Long siteId, Long deployId, String deployName) {
		List<Crawler_DeployTable> result = context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName() + " where siteId==" + siteId + " & name=='" + escapeLiteral(deployName) + "'");
		if (result == null || result.isEmpty()) {
			return false;
		} else {
			if (deployId == null) {
				return true;
			} else {
				for (Crawler_DeployTable deployTable : result) {
					if (!deployTable.getId().equals(deployId)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	/**
	 * Applies the same rule as isDeployNameDuplicate to the HTTP request id. The result is true
	 * when a record other than deployId refers to it.
	 */
	@Override
	public boolean isHttpRequestShared(Long deployId, Long httpRequestId) {
		List<Crawler_DeployTable> result = context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName() + " where httpRequestId==" + httpRequestId + "");
		if (result == null || result.isEmpty()) {
			return false;
		} else {
			if (deployId == null) {
				return true;
			} else {
				for (Crawler_DeployTable deployTable : result) {
					if (!deployTable.getId().equals(deployId)) {
						return true;
					}
				}
				return false;
			}
		}
	}

	@Override
	public boolean existsByHttpRequestId(Long httpRequestId) {
		String query = "select from " + Crawler_DeployTable.class.getName() + " where httpRequestId==" + httpRequestId + "";
		long count = context.getPersistence().countQuery(query);
		if (count > 0) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Matches on name equal to the source type, because saveDeploy stores the source type as the
	 * name. When several records match, the first in query order is returned.
	 */
	public Crawler_DeployTable findDeployTable(Long siteId, String sourceType) {
		List<Crawler_DeployTable> result = context.getPersistence().listQuery("select from " + Crawler_DeployTable.class.getName() + " where siteId==" + siteId + " & name=='" + escapeLiteral(sourceType) + "'");
		if (result == null || result.isEmpty()) {
			return null;
		} else {
			return result.get(0);
		}
	}

	/**
	 * Creates or updates the one record for this site and source type. An existing record keeps
	 * its id and plugin id, and the settings overwrite the other fields. when and the image regex
	 * are fixed, status is set to ACTIVE and updateStatus to Y.
	 */
	@Override
	public Long saveDeploy(DbSettings settings) {
		String when = "1";
		String where = "1";
		String saveImageRegex = "<\\s*img[^<]+src=[\"'](.*?)[\"'][^<]*?>";
		String message = settings.getMessage();
		String updateStatus = "Y";
		// 查找数据
		Crawler_DeployTable dt = findDeployTable(settings.getSiteId(), settings.getSourceType());
		if (dt == null) {
			dt = new Crawler_DeployTable();
		}
		Long id = dt.getId();
		Long deployPluginId = dt.getDeployPluginId();
		// For Database sources, the connection properties and column list go to the crawler DAO.
		// It saves a new result plugin when the record has none, or updates the existing plugin,
		// and returns the plugin id stored on the record. A null or empty table name defaults to
		// _crawler_jdbc.
		if (SourceType.Database.name().equals(settings.getSourceType())) {
			Map<String, String> prpos = new HashMap<String, String>();
			prpos.put("HOST", settings.getHost());
			prpos.put("PORT", settings.getPort());
			prpos.put("DB", settings.getDb());
			prpos.put("USER", settings.getUser());
			prpos.put("PASSWORD", settings.getPassword());
			prpos.put("CHARSET", settings.getCharset());
			if (settings.getTable() == null || "".equals(settings.getTable())) {
				prpos.put("TABLE", "_crawler_jdbc");
			} else {
				prpos.put("TABLE", settings.getTable());
			}
			List<String[]> headers = new ArrayList<String[]>();
			String[] h1 = { "crawlUrl", "VARCHAR(1500)" };
			String[] h2 = { "md5Digest", "VARCHAR(32)" };
			String[] h3 = { "OriginId", "BIGINT(20)" };
			String[] h4 = { "_FetchTimes", "BIGINT(20)" };
			String[] h5 = { "_OrderIndex", "BIGINT(20)" };
			headers.add(h1);
			headers.add(h2);
			headers.add(h3);
			headers.add(h4);
			headers.add(h5);
			// After the five fixed columns, each parameter name parsed from deployParams becomes a
			// column, and the first value parsed for that name is its type. A null or empty parse
			// result adds no columns.
			if (settings.getDeployParams() != null && !"".equals(settings.getDeployParams())) {
				Map<String, String[]> pmap = ParamParser.parse(settings.getDeployParams());
				if (pmap != null && !pmap.isEmpty()) {
					Set<String> key = pmap.keySet();
					for (String k : key) {
						String[] pjt = { k, pmap.get(k)[0] };
						headers.add(pjt);
					}
				}
			}
			where = "2";
			CrawlerDao crawlerDao = this.context.getCrawlerDao();
			if (dt.getDeployPluginId() == null) {
				deployPluginId = crawlerDao.saveResult(settings.getSiteId(), prpos, headers);
			} else {
				deployPluginId = crawlerDao.saveResultWithHeaders(dt.getDeployPluginId(), prpos, headers);
			}
		}
		// A non-null site id by URL sets where to 4, overriding the 2 set for Database sources.
		if (settings.getSiteIdByURL() != null) {
			where = "4";
			dt.setSiteIdByURL(settings.getSiteIdByURL());
			dt.setLabelByURL(settings.getLabelByURL());
		}
		dt.setId(id);
		dt.setDeployUrl(settings.getDeployUrl());
		dt.setWhen(when);
		dt.setWhere(where);
		dt.setSiteId(settings.getSiteId());
		dt.setName(settings.getSourceType());
		dt.setDeployParams(settings.getDeployParams());
		dt.setDeployPluginId(deployPluginId);
		dt.setUpdateStatus(updateStatus);
		dt.setIsUploadImage(settings.getIsUploadImage());
		dt.setFileSavePluginRegex(saveImageRegex);
		dt.setImageLabels(settings.getImageLabels());
		dt.setMessage(message);
		dt.setStatus(DeployStatus.ACTIVE.name());
		dt.setRulesVerId(settings.getRulesVerId());
		// Only a new record gets an HTTP request entry, and saveDeployTable returns its id. An
		// existing record is merged, and its original id is returned.
		if (id == null) {
			// 新增
			String httpRequestName = settings.getHttpRequestName();
			String url = null;
			String charset = "UTF-8";
			String method = HttpConstants.RequestMethod.POST.name();
			HttpInterApi httpRequestService = this.context.getHttpRequestService();
			if (null == httpRequestName || "".equals(httpRequestName)) {
				httpRequestName = settings.getSourceType() + "-" + settings.getSiteId();// HTTP请求配置的默认名称
			}
			// The request key joins the name, POST and UTF-8. A Database source on site 7 with no
			// request name gives Database-7-POST-UTF-8. The request is created with a null URL.
			String key = httpRequestName + "-" + method;
			if (charset != null)
				key += "-" + charset;
			Long httpRequestId = httpRequestService.createRequest(key, charset, url, method);
			dt.setHttpRequestId(httpRequestId);
			return saveDeployTable(dt);
		} else {
			updateDeployTable(dt);
			return id;
		}
	}

	/**
	 * Returns null when no matching record exists. Otherwise deployName, deployUrl, deployParams
	 * and isUploadImage are always set. The db entries are set only for a Database source whose
	 * record has a plugin with non-null properties.
	 */
	@Override
	public Map<String, String> buildDeployMap(Long siteId, String sourceType) {
		Crawler_DeployTable dt = findDeployTable(siteId, sourceType);
		if (dt == null) {
			return null;
		}
		Map<String, String> dbProp = new HashMap<String, String>();
		if (SourceType.Database.name().equals(sourceType)) {
			Long pluginId = dt.getDeployPluginId();
			if (pluginId != null) {
				PluginConfigDao pluginConfigDao = context.getPluginConfigDao();
				Crawler_PluginConfigTable plugConf = pluginConfigDao.findById(pluginId);
				if (plugConf.getProperties() != null) {
					String dbHost = null;
					String dbPort = null;
					String dbName = null;
					String dbUser = null;
					String dbPassword = null;
					String dbCharset = null;
					String dbTable = null;
					String prop = plugConf.getProperties();
					Pattern pattern = Pattern.compile("driver-url=jdbc:mysql://(.*?):(\\d+)/(.*?)\\?(.*?)characterEncoding=(.*+)");
					Matcher matcher = pattern.matcher(prop);
					if (matcher.find()) {
						dbHost = matcher.group(1);
						dbPort = matcher.group(2);
						dbName = matcher.group(3);
						dbCharset = matcher.group(5);
					}
					// find returns the first occurrence of user= anywhere in the properties text,
					// and the same holds for the password= and table= patterns below.
					Pattern userpattern = Pattern.compile("user=(.*+)");
					Matcher userMatcher = userpattern.matcher(prop);
					if (userMatcher.find()) {
						dbUser = userMatcher.group(1);
					}
					Pattern passpattern = Pattern.compile("password=(.*+)");
					Matcher passMatcher = passpattern.matcher(prop);
					if (passMatcher.find()) {
						dbPassword = passMatcher.group(1);
					}
					Pattern tablePattern = Pattern.compile("table=(.*+)");
					Matcher tableMatcher = tablePattern.matcher(prop);
					if (tableMatcher.find()) {
						dbTable = tableMatcher.group(1);
					}
					dbProp.put("dbHost", dbHost);
					dbProp.put("dbPort", dbPort);
					dbProp.put("dbName", dbName);
					dbProp.put("dbUser", dbUser);
					dbProp.put("dbPassword", dbPassword);
					dbProp.put("dbCharset", dbCharset);
					dbProp.put("dbTable", dbTable);
				}
			}
		}
		dbProp.put("deployName", dt.getName());
		dbProp.put("deployUrl", dt.getDeployUrl());
		dbProp.put("deployParams", dt.getDeployParams());
		dbProp.put("isUploadImage", dt.getIsUploadImage());
		return dbProp;
	}
}
