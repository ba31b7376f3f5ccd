/*
 * Serves queue settings and status, with simple checks, inserts and updates delegated to the queue
 * DAO. buildQueueList merges the DAO's stored queues with the remote client's live queue infos
 * into one JSON list. Stored rows come first, then rows built from visible remote queues, each
 * group sorted by the same comparator. Each row's size is the pending count summed for its name.
 */
package app.crawler;

import com.evsaro.crawler.model.Crawler_QueueTable;
import com.google.gson.GsonBuilder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class QueueServiceImpl implements QueueService {
	private AppContext context;
	
	public QueueServiceImpl(AppContext context){
		this.context = context;
	}

	public boolean isQueueEnabled() {
		return context.getQueueDao().isEnabled();
	}

	public boolean isQueueNameEnabled(String name) {
		return context.getQueueDao().isNameEnabled(name);
	}

	public String buildQueueList() {
		Map queues = context.getRemoteAuthClient().getQueueInfos();
		List tables = context.getQueueDao().listQueues();
		if(tables == null)
			tables = new ArrayList();
		Iterator iterator = tables.iterator();
		while(iterator.hasNext()){
			Crawler_QueueTable queue = (Crawler_QueueTable)iterator.next();
			// Remote infos are looked up by queue name; stored rows with no match keep their own
			// num and sec.
			QueueInfo qinfo = (QueueInfo)queues.get(queue.getName());
			if(qinfo != null){
				queue.setNum(qinfo.getNum());
				queue.setSec(qinfo.getSec());
			}
		}
		// Orders by sec descending, then num ascending: sec 5 precedes sec 3, and at equal sec num
		// 2 precedes num 7.
		class RateComparator implements Comparator{
			public int compareQueues(Crawler_QueueTable queue1, Crawler_QueueTable queue2) {
				int valReturn = 0;
				if(queue1.getSec() < queue2.getSec()){
					valReturn = 1;
				}else if(queue1.getSec() > queue2.getSec()){
					valReturn = -1;
				}else{
					if(queue1.getNum() < queue2.getNum()){
						valReturn = -1;
					}else if(queue1.getNum() > queue2.getNum()){
						valReturn = 1;
					}else{
						valReturn = 0;
					}
				}
				return valReturn;
			}

			public int compare(Object first, Object second) {
				return compareQueues((Crawler_QueueTable)first, (Crawler_QueueTable)second);
			}
		}
		Collections.sort(tables, new RateComparator());
		Map sizeMap = new HashMap();
		List moduleTables = new ArrayList();
		iterator = queues.values().iterator();
		while(iterator.hasNext()){
			QueueInfo queue = (QueueInfo)iterator.next();
			// Only enabled, undeleted, unhidden queues other than the default become rows, but
			// pending counts are gathered for every remote queue.
			if(queue.isEnabled() && !queue.isDeleted() && !queue.isHidden() && !QueueConfig.DEFAULT.equals(queue.getName())){
				String rateConfig = queue.getRateConfig();
				// rateConfig must read count/unit: "10/s" gives rate 10 and unit s. Without a
				// slash arr[1] throws.
				String[] arr = rateConfig.split("/");
				Crawler_QueueTable qt = new Crawler_QueueTable();
				qt.setName(queue.getName());
				qt.setRate(Integer.valueOf(arr[0]));
				qt.setRateUnit(arr[1]);
				qt.setMaxConcurrent(queue.getMaxConcurrent());
				qt.setNum(queue.getNum());
				qt.setSec(queue.getSec());
				moduleTables.add(qt);
			}
			int size = context.getRemoteAuthClient().countPending(queue);
			if(sizeMap.containsKey(queue.getName())){
				size += (int)sizeMap.get(queue.getName());
			}
			sizeMap.put(queue.getName(), Integer.valueOf(size));
		}
		Collections.sort(moduleTables, new RateComparator());
		tables.addAll(moduleTables);
		iterator = tables.iterator();
		while(iterator.hasNext()){
			Crawler_QueueTable queue = (Crawler_QueueTable)iterator.next();
			Integer size = (Integer)sizeMap.get(queue.getName());
			// A row whose name has no remote queue gets a null size.
			queue.setSize(size);
		}
		GsonBuilder jsonBuilder = new GsonBuilder();
		// Dates are written in the configured date format.
		jsonBuilder.registerTypeAdapter(Date.class, new DateAdapter(context.getConfig().getDateFormat()));
		return JsonUtil.toJson(tables, jsonBuilder);
	}

	public boolean isQueueUserEnabled(Long userId) {
		return context.getQueueDao().isUserEnabled(userId);
	}

	public Long addQueue(QueueParams params) {
		// The null id lets the DAO assign one, which it returns.
		Crawler_QueueTable queue = new Crawler_QueueTable(null, params.getName(), params.getRate(), params.getRateUnit(), params.getMaxConcurrent(), params.getNum());
		return context.getQueueDao().insertQueue(queue);
	}

	public boolean updateQueue(QueueParams params) {
		Crawler_QueueTable queue = new Crawler_QueueTable(params.getId(), params.getName(), params.getRate(), params.getRateUnit(), params.getMaxConcurrent(), params.getNum());
		return context.getQueueDao().updateQueue(queue);
	}

	public void updateQueueStatus(String queueName, Long logId) {
		// A null logId records nothing; otherwise one is added to the OUT counter keyed by the log
		// id.
		if (logId != null) {
			context.getCounterCache().addCount(1, CrawlFlag.OUT.name(), String.valueOf(logId));
		}
	}

}
