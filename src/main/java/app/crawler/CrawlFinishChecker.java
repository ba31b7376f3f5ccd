/*
 * Treats a crawl-data log as ready only when its IN and OUT counters are equal. It then returns
 * the result of finishLog for the current time; otherwise it returns false.
 */
package app.crawler;

import java.util.Date;

/**
 * 控制批量爬虫工作流的完成检测器。
 *  
 *
 */
public class CrawlFinishChecker extends CrawlDataLogService {
	private AppContext context;
	
	public CrawlFinishChecker(AppContext context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean checkFinished(Long logId) {
		String logIdText = String.valueOf(logId);
		Integer in, out;
		CounterCache cache = context.getCounterCache();
		in = cache.getCount(CrawlFlag.IN.name(), logIdText);
		out = cache.getCount(CrawlFlag.OUT.name(), logIdText);
		boolean finished = false;
		if (in - out == 0){
			// 进出计数相等时，再按当前时间判断
			finished = finishLog(logId, new Date());
		}
		return finished;
	}	
}
