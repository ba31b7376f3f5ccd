/*
 * Keeps the crawler's schedule rows in the persistence store. It seeds the built-in maintenance
 * jobs, converts rows into ScheduleBean objects for the scheduler, and translates a site's crawl
 * timing between the form values cronDate/cronTime and the stored scheduleTime text. Writes
 * through saveTable and updateTable reset nextTime to -1, except for one-off rows (runMode 2),
 * whose nextTime is parsed from their own date text. listDueBeans then picks running rows whose
 * nextTime is below the given time. buildCronParams and saveCrawlSchedule understand three timing
 * shapes: "every N minutes", "every Day HH:mm" and a one-off "yyyy-MM-dd HH:mm".
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_ScheduleTable;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.jdo.PersistenceManager;

/**
 * 调度计划配置信息维护
 * 
 *
 */
public final class CronScheduleService {
	/**
	 * Supplies the persistence layer and the configured time zone used by every method.
	 */
	private AppContext context;

	public CronScheduleService(AppContext context) {
		this.context = context;
	}

	/**
	 * Uses the caller's PersistenceManager and asks for the range start to start + iMaxCount; for
	 * example, start 20 and iMaxCount 10 request range 20 to 30.
	 */
	public List<Crawler_ScheduleTable> queryPage(final PersistenceManager pm,
			final Integer start, final Integer iMaxCount) {
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName();
		return (List<Crawler_ScheduleTable>) context.getPersistence().listQueryRangeIn(pm, jdoqlQuery, start, start + iMaxCount);
	}

	public List<Crawler_ScheduleTable> findTablesBySite(Long siteId) {
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName();
		StringBuilder strBuilder = new StringBuilder(jdoqlQuery);

		// A null siteId leaves out the filter, so every schedule row is returned.
		if (siteId != null) {
			strBuilder.append(" where siteId==").append(siteId);
		}

		List<Crawler_ScheduleTable> list = (List<Crawler_ScheduleTable>) context
				.getPersistence().listQuery(
						strBuilder.toString());

		return list;
	}

	public List<ScheduleBean> listScheduleBeans() {
		int offset = 0;
		int limit = 100;

		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName()
				+ " where type == '1' || type == '2' "; // 自动生成的定时任务
		// Only the first 100 rows (offset 0) are read; rows of type '1' and '2' are the ones
		// seeded by initDefaultSchedules.
		List<?> result = context.getPersistence().listQueryRange(jdoqlQuery, offset,
				limit);

		List<ScheduleBean> beanList = new ArrayList<ScheduleBean>();
		if (result != null && !result.isEmpty()) {
			// Localized descriptions replace the stored desc for four maintenance task names; any
			// other task keeps its stored desc.
			Map<String, String> desc = new HashMap<String, String>();
			desc.put(TaskType.PERSISTENT_CACHE.name(),
					Messages.get("schedule.persistent.cache"));
			desc.put(TaskType.RETRY_DEPOLY.name(),
					Messages.get("schedule.data.deploy.retry"));
			desc.put(TaskType.STATISTIC_INFO.name(),
					Messages.get("schedule.statistic.info"));
			desc.put(TaskType.REMOVE_DATA.name(),
					Messages.get("schedule.invalid.data.remove"));
			for (Crawler_ScheduleTable table : (List<Crawler_ScheduleTable>) result) {
				ScheduleBean bean = toScheduleBean(table);
				if (desc.containsKey(bean.getTaskName()))
					bean.setDesc(desc.get(bean.getTaskName()));
				beanList.add(bean);
			}
		}

		return beanList;
	}

	/**
	 * Returns up to 100 running rows due before dueTime, earliest first; a row whose nextTime is
	 * -1 counts as due for any dueTime above -1.
	 */
	public List<ScheduleBean> listDueBeans(long dueTime) {
		int offset = 0;
		int limit = 100;

		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName()
				+ " where nextTime < " + dueTime + " && status=='"
				+ "run" + "' order by nextTime asc";
		List<?> result = context.getPersistence().listQueryRange(jdoqlQuery, offset,
				limit);

		List<ScheduleBean> beanList = new ArrayList<ScheduleBean>();
		if (result != null && !result.isEmpty()) {
			for (Crawler_ScheduleTable table : (List<Crawler_ScheduleTable>) result) {
				ScheduleBean bean = toScheduleBean(table);
				beanList.add(bean);
			}
		}

		return beanList;
	}

	/**
	 * Seeds six maintenance schedules. Because upsertSchedule matches on taskName, calling this
	 * again adds no duplicates and only changes the scheduleTime or status of existing rows.
	 */
	public void initDefaultSchedules() {
		Crawler_ScheduleTable table = new Crawler_ScheduleTable();
		table.setScheduleTime("every 2 minutes");
		table.setTaskName(TaskType.PERSISTENT_CACHE.name());
		table.setType("1");
		table.setStatus("run");
		table.setRunMode(1);
		table.setNextTime(-1L);
		table.setDesc("Cache persistent");
		upsertSchedule(table);

		table = new Crawler_ScheduleTable();
		table.setScheduleTime("every 30 minutes");
		table.setTaskName(TaskType.RETRY_DEPOLY.name());
		table.setType("1");
		table.setStatus("run");
		table.setRunMode(1);
		table.setNextTime(-1L);
		table.setDesc("Data publish retry");
		upsertSchedule(table);

		table = new Crawler_ScheduleTable();
		table.setScheduleTime("every 12 hours");
		table.setTaskName(TaskType.REMOVE_DATA.name());
		table.setType("1");
		table.setStatus("run");
		table.setRunMode(1);
		table.setNextTime(-1L);
		table.setDesc("Invalid data clear");
		upsertSchedule(table);

		table = new Crawler_ScheduleTable();
		table.setScheduleTime("every Day 00:01");
		table.setTaskName(TaskType.STATISTIC_INFO.name());
		table.setType("1");
		table.setStatus("run");
		table.setRunMode(1);
		table.setNextTime(-1L);
		table.setDesc("Every day statistic");
		upsertSchedule(table);

		table = new Crawler_ScheduleTable();
		table.setScheduleTime("every 1 minutes");
		table.setTaskName(TaskType.EVERY_MINS_TASK.name());
		table.setType("2");
		table.setStatus("run");
		table.setRunMode(1);
		table.setDesc("Logs show checher");
		table.setNextTime(-1L);
		upsertSchedule(table);

		table = new Crawler_ScheduleTable();
		table.setScheduleTime("every 1 minutes");
		table.setTaskName(TaskType.GAE_CHECK_CRAWLDATALOG.name());
		table.setType("2");
		table.setStatus("run");
		table.setRunMode(1);
		table.setDesc("crawl data log checher");
		table.setNextTime(-1L);
		upsertSchedule(table);
		
		AppLog.info("Cron init success.");
	}

	/**
	 * Looks up the first row with the same taskName, and a missing row is saved with a creation
	 * date. An existing row takes only the new scheduleTime (with nextTime reset to -1 so the old
	 * due time is dropped) and the new status. It is merged only when one of these differs, so a
	 * change to desc alone is not stored; the method always returns true.
	 */
	private boolean upsertSchedule(Crawler_ScheduleTable table) {
		Crawler_ScheduleTable dbTable = null;

		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName() + " where taskName=='"
				+ table.getTaskName() + "'";
		List<Crawler_ScheduleTable> result = (List<Crawler_ScheduleTable>) context
				.getPersistence().listQuery(jdoqlQuery);
		if (result == null || result.isEmpty()) {
			table.setCreateDate(new Date());
			context.getPersistence().save(table);
			AppLog.info("Create schedule '" + table.getDesc() + "' success.");
		} else {
			dbTable = result.get(0);

			boolean isNeedUpdate = false;
			if (!dbTable.getScheduleTime().equals(table.getScheduleTime())) {
				dbTable.setScheduleTime(table.getScheduleTime());
				dbTable.setNextTime(-1L);
				isNeedUpdate = true;
			}
			if (!dbTable.getStatus().equals(table.getStatus())) {
				dbTable.setStatus(table.getStatus());
				isNeedUpdate = true;
			}
			if (isNeedUpdate) {
				dbTable.setUpdateDate(new Date());
				context.getPersistence().mergeObject(dbTable);
				AppLog.info("Update schedule '" + table.getDesc() + "' success.");
			}
		}

		return true;
	}

	/**
	 * Copies the row field by field; a non-null siteId is set both as the "siteId" parameter and
	 * as the bean's own field.
	 */
	public ScheduleBean toScheduleBean(Crawler_ScheduleTable table) {
		ScheduleBean bean = new ScheduleBean();
		bean.setId(table.getId());
		bean.setScheduleTime(table.getScheduleTime());
		bean.setTaskName(table.getTaskName());
		bean.setStatus(table.getStatus());
		if (table.getSiteId() != null)
			bean.addParameter("siteId", table.getSiteId());
		bean.setLastTime(table.getLastTime());
		bean.setRunMode(table.getRunMode());
		bean.setDesc(table.getDesc());
		bean.setSiteId(table.getSiteId());
		bean.setType(table.getType());
		return bean;
	}

	/**
	 * Returns true whether or not a row with that id existed.
	 */
	public boolean deleteSchedule(Long id) {
		context.getPersistence().deleteById(Crawler_ScheduleTable.class, id);
		return true;
	}

	/**
	 * One-off rows (runMode 2) get nextTime as the epoch milliseconds of their "yyyy-MM-dd HH:mm"
	 * scheduleTime, read in the configured time zone; all other rows get -1. If parsing fails, the
	 * stack trace is printed and the row is still saved with -1. Returns the id that save sets.
	 */
	public Long saveTable(Crawler_ScheduleTable table) {
		table.setNextTime(-1L);
		if (table.getRunMode() == 2) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			fmt.setTimeZone(context.getConfig().getTimeZone());
			Date nextDate = null;
			try {
				nextDate = fmt.parse(table.getScheduleTime());
				table.setNextTime(nextDate.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		context.getPersistence().save(table);
		return table.getId();
	}

	/**
	 * Applies the same nextTime rule as saveTable, then writes the row onto the stored row with
	 * the same id; always returns true.
	 */
	public boolean updateTable(Crawler_ScheduleTable table) {
		table.setNextTime(-1L);
		if (table.getRunMode() == 2) {
			SimpleDateFormat fmt = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			fmt.setTimeZone(context.getConfig().getTimeZone());
			Date nextDate = null;
			try {
				nextDate = fmt.parse(table.getScheduleTime());
				table.setNextTime(nextDate.getTime());
			} catch (ParseException e) {
				e.printStackTrace();
			}
		}

		context.getPersistence().updateById(Crawler_ScheduleTable.class,
				table.getId(), table);
		return true;
	}

	/**
	 * Writes a new row holding only lastTime and nextTime against scheduleId, to record the times
	 * of a run.
	 */
	public boolean updateRunTimes(Long scheduleId, Date lastTime, Long nextTime) {
		Crawler_ScheduleTable table = new Crawler_ScheduleTable();
		table.setLastTime(lastTime);
		table.setNextTime(nextTime);

		context.getPersistence().updateById(Crawler_ScheduleTable.class, scheduleId,
				table);
		return true;
	}

	/**
	 * Scans every row in memory and returns true when at least one has both the same taskName and
	 * the same scheduleTime. String.valueOf turns a null argument field into the text "null",
	 * which a null stored field does not equal.
	 */
	public boolean scheduleExists(Crawler_ScheduleTable schedTable) {
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName();
		List<Crawler_ScheduleTable> result = (List<Crawler_ScheduleTable>) context
				.getPersistence().listQuery(jdoqlQuery);
		long count = 0;
		if (result != null) {
			String taskName = String.valueOf(schedTable.getTaskName());
			String scheduleTime = String.valueOf(schedTable.getScheduleTime());
			for (Crawler_ScheduleTable t : result) {
				if (taskName.equals(t.getTaskName())
						&& scheduleTime.equals(t.getScheduleTime()))
					count++;
			}
		}
		if (count == 0)
			return false;

		return true;
	}

	/**
	 * Pauses a site's crawling by setting each of its running CRAWL rows to "stop";
	 * resumeSiteTasks reverses exactly this set of rows.
	 */
	public void stopSiteTasks(Long siteId) {
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName() + " where taskName=='"
				+ TaskType.CRAWL.name() + "' && status=='"
				+ "run" + "' && siteId==" + siteId;
		List<Crawler_ScheduleTable> result = (List<Crawler_ScheduleTable>) context
				.getPersistence().listQuery(jdoqlQuery);
		if (result != null && !result.isEmpty()) {
			for (Crawler_ScheduleTable table : result) {
				table.setStatus("stop");
				context.getPersistence().mergeObject(table);
			}
		}
	}

	/**
	 * Sets each stopped CRAWL row of the site back to "run"; stopped rows with other task names
	 * are left alone.
	 */
	public void resumeSiteTasks(Long siteId) {
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName() + " where taskName=='"
				+ TaskType.CRAWL.name() + "' && status=='"
				+ "stop" + "' && siteId==" + siteId;
		List<Crawler_ScheduleTable> result = (List<Crawler_ScheduleTable>) context
				.getPersistence().listQuery(jdoqlQuery);
		if (result != null && !result.isEmpty()) {
			for (Crawler_ScheduleTable table : result) {
				table.setStatus("run");
				context.getPersistence().mergeObject(table);
			}
		}
	}

	/**
	 * Fills cronDate, cronTime and cronId from the first running CRAWL row of the site whose
	 * scheduleTime fits one of the three shapes. With no such row, both times stay empty and
	 * cronId is absent.
	 */
	public Map<String, String> buildCronParams(Long siteId) {
		String date = "", dur = "";
		Long id = null;
		final String jdoqlQuery = "select from "
				+ Crawler_ScheduleTable.class.getName() + " where taskName=='"
				+ TaskType.CRAWL.name() + "' && status=='"
				+ "run" + "' && siteId==" + siteId;
		List<?> result = context.getPersistence().listQuery(jdoqlQuery);
		if (result != null && !result.isEmpty()) {
			for (Object object : result) {
				Crawler_ScheduleTable table = (Crawler_ScheduleTable) object;
				String str = table.getScheduleTime();
				final Pattern pt = Pattern
						.compile("(every (\\d+) minutes)|(every Day (\\d+:\\d+))|((\\d\\d\\d\\d-\\d\\d-\\d\\d) (\\d\\d:\\d\\d))");
				final Matcher mc = pt.matcher(str);

				// 跳过格式不符的计划
				if (!mc.find())
					continue;
				id = table.getId();
				// For the interval shape, minutes become HH:mm. For example, "every 90 minutes"
				// gives 90/60 = 1 and 90%60 = 30, so cronTime is "01:30" and cronDate stays empty.
				String minutes = mc.group(2);
				if (minutes != null) {
					int hours = Integer.parseInt(minutes) / 60;
					int mins = Integer.parseInt(minutes) % 60;
					String hourStr = hours + "";
					if (hours < 10) {
						hourStr = "0" + hourStr;
					}
					if (mins < 10) {
						dur = hourStr + ":0" + mins;
					} else {
						dur = hourStr + ":" + mins;
					}
				} else {
					// The daily shape stores the marker date "0000-00-00" with its time; otherwise
					// groups 6 and 7 carry the one-off date and time.
					String dayMin = mc.group(4);
					if (dayMin != null) {
						date = "0000-00-00";
						dur = dayMin;
					} else {
						date = mc.group(6);
						dur = mc.group(7);
					}
				}
				break;
			}
		}
		Map<String, String> cronVariables = new HashMap<String, String>();
		cronVariables.put("cronDate", date);
		cronVariables.put("cronTime", dur);
		if (id != null)
			cronVariables.put("cronId", String.valueOf(id));
		return cronVariables;
	}

	/**
	 * Reverses buildCronParams. An empty cronDate turns "HH:mm" back into minutes, so "01:30"
	 * gives 1*60+30 = 90 and "every 90 minutes". "0000-00-00" gives "every Day HH:mm", and any
	 * other date makes a one-off "date time" row with runMode 2. An empty cronTime saves nothing
	 * and returns null.
	 */
	public Long saveCrawlSchedule(Long siteId, Long cronId,
			String cronDateStr, String cronTimeStr) {
		if (cronTimeStr == null || "".equals(cronTimeStr)) {
			return null;
		}

		Integer runMode = 1;
		String scheduleTime = null;
		if (cronDateStr == null || "".equals(cronDateStr)) {
			// cronTimeStr needs at least five characters, with hours at positions 0-1 and minutes
			// at 3-4; otherwise substring or parseInt throws.
			String hourStr = cronTimeStr.substring(0, 2);
			String minStr = cronTimeStr.substring(3, 5);
			int minutes = Integer.parseInt(hourStr) * 60
					+ Integer.parseInt(minStr);
			scheduleTime = "every " + minutes + " minutes";
		} else {
			if ("0000-00-00".equals(cronDateStr)) {
				scheduleTime = "every Day " + cronTimeStr;
			} else {
				scheduleTime = cronDateStr + " " + cronTimeStr;
				runMode = 2;
			}
		}

		Crawler_ScheduleTable table = new Crawler_ScheduleTable();
		table.setId(cronId);
		table.setSiteId(siteId);
		table.setScheduleTime(scheduleTime);
		table.setTaskName(TaskType.CRAWL.name());
		table.setType("0");
		table.setStatus("run");
		table.setRunMode(runMode);
		table.setCreateDate(new Date());
		table.setUpdateDate(table.getCreateDate());
		// With an id, the stored row is overwritten in place and that same id is returned.
		if (cronId != null) { // update
			updateTable(table);
		} else {
			final String jdoqlQuery = "select from "
					+ Crawler_ScheduleTable.class.getName()
					+ " where siteId==" + siteId + " & taskName=='"
					+ TaskType.CRAWL.name() + "' && status=='"
					+ "run" + "'";
			List<Crawler_ScheduleTable> existing = (List<Crawler_ScheduleTable>) context
					.getPersistence().listQuery(jdoqlQuery);
			// Without an id, a new row is saved only when no matching running crawl row already
			// has the same scheduleTime. A duplicate leaves cronId null, so null is returned.
			long count = 0;
			if (existing != null) {
				for (Crawler_ScheduleTable t : existing) {
					if (scheduleTime.equals(t.getScheduleTime()))
						count++;
				}
			}
			if (count <= 0) {
				cronId = saveTable(table);
			}
		}

		return cronId;
	}
}
