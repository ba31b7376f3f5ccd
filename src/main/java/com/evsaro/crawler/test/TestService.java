/*
 * Manual checks against the shared context. test runs the scheduler's cleanup job once with a null
 * schedule bean. statistic starts a daemon thread that prints the CD counter for key "1" once, ten
 * threads that each add one to it, and a thread that sleeps ten minutes. Each worker gets the
 * context from the service locator and clears the current WebContext when done.
 */
package com.evsaro.crawler.test;

import app.crawler.AppContext;
import app.crawler.BaseService;
import app.crawler.CrawlFlag;
import app.crawler.TaskHandler;
import app.crawler.Scheduler;
import app.crawler.ServiceLocator;
import app.crawler.WebContext;

public class TestService extends BaseService {

	protected AppContext context;

	public TestService() {
		context = ServiceLocator.getInstance().getContext();
	}

	public void test() {
		Scheduler scheduler = context.getScheduler();
		TaskHandler job = scheduler.getCleanupJob();
		job.execute(null);
	}

	public static void main(String[] args) {
		
	}

	public void statistic() {
		Runnable r = new CountPrinter();
		Thread measureThread = new Thread(r);
		// The printer runs only once, alongside the senders, so the printed value depends on
		// timing.
		measureThread.setDaemon(true);
		measureThread.start();
		StatisticSender sender = new StatisticSender();
		for(int i=0;i<10;i++) {
			new Thread(sender).start();
		}
		// This sleeping non-daemon thread keeps the JVM running for about ten minutes after
		// statistic returns.
		new Thread(new DelayTask()).start();
	}

	static class StatisticSender implements Runnable{

		@Override
		public void run() {
			 AppContext context = ServiceLocator.getInstance().getContext();
		        WebContext helper = WebContext.current();
		        /**
		         * 进行总量计数
		         */
						
		        context.getCounterCache().addCount(1, CrawlFlag.CD.name(), "1");
		        
		        helper.clear();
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
	        WebContext helper = WebContext.current();
					
	        Integer totalCount = context.getCounterCache().getCount(CrawlFlag.CD.name(), "1");
	        
	        System.out.println(totalCount );
	        
	        helper.clear();
			
		}

	}
		
}
