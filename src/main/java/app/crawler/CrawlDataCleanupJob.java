/*
 * Runs only when cleanup is enabled. It reads unfinished crawl-data logs in pages of 50, for at
 * most five pages, and asks the DAO to check each log for completion, stopping at the first empty
 * page.
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;
import com.evsaro.crawler.model.Crawler_CrawlDataLogTable;

import java.util.List;

public final class CrawlDataCleanupJob extends ScheduledTask {
	private AppContext context;

	public CrawlDataCleanupJob(AppContext context) {
		super(context);
		this.context = context;
	}

	@Override
	public void execute(ScheduleBean job) {
		if (!context.isCleanupEnabled()) {
			return;
		}
		CrawlDataLogDao dataLogDao = context.getCrawlDataLogDao();
		int batchSize = 50;
		for (int start = 0, max = 5; start < max; start++) {
			int n = start * batchSize;
			// Each pass asks for the range n to n + 50, so the third pass asks for 100 to 150.
			List<Crawler_CrawlDataLogTable> logs = dataLogDao.listUnfinishedLogs(n, n + batchSize);
			if (logs == null || logs.isEmpty()) {
				break;
			}
			// 逐条检查日志
			for (Crawler_CrawlDataLogTable log : logs) {
				dataLogDao.checkFinished(log.getId());
			}
		}
		
	}
	
}
