package com.evsaro.crawler.test;

import app.crawler.AppContext;
import app.crawler.BaseService;
import app.crawler.CrawlFlag;
import app.crawler.CrawlTaskHelper;
import app.crawler.CronJob;
import app.crawler.Scheduler;
import app.crawler.ServiceLocator;

public class TestService extends BaseService {

	protected AppContext context;

	public TestService() {
		context = ServiceLocator.getInstance().getContext();
	}

	public void test() {
		Scheduler scheduler = context.getScheduler();
		CronJob job = scheduler.getCleanupJob();
		job.execute(null);
	}

	public static void main(String[] args) {
		
	}

	public void statistic() {
		Runnable r = new CountPrinter();
		Thread measureThread = new Thread(r);
		measureThread.setDaemon(true);
		measureThread.start();
		StatisticSender sender = new StatisticSender();
		for(int i=0;i<10;i++) {
			new Thread(sender).start();
		}
		new Thread(new DelayTask()).start();
	}

	static class StatisticSender implements Runnable{

		@Override
		public void run() {
			 AppContext context = ServiceLocator.getInstance().getContext();
		        CrawlTaskHelper helper = CrawlTaskHelper.create();
		        /**
		         * 进行总量计数
		         */
						
		        context.getCounterCache().addCount(1, CrawlFlag.CD.name(), "1");
		        
		        helper.release();
		}
		
	}
	
static class DelayTask implements Runnable{

	@Override
	public void run() {
		try {
			Thread.sleep(10*60*1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
}
	

	static class CountPrinter implements Runnable {

		@Override
		public void run() {
			AppContext context = ServiceLocator.getInstance().getContext();
	        CrawlTaskHelper helper = CrawlTaskHelper.create();
					
	        Integer totalCount = context.getCounterCache().getCount(CrawlFlag.CD.name(), "1");
	        
	        System.out.println(totalCount );
	        
	        helper.release();
			
		}

	}
		
}
