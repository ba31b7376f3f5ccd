/*
 * Builds the application context when the servlet container starts and shuts parts of it down when
 * the container stops. Start-up creates the persistence gateway, initialises the context, attaches
 * the queue loader, finish checker, cache listener, webhook and site handlers, publishes the
 * context through ServiceLocator, and then starts the scheduler, the task manager and the
 * bootstrap. Shutdown reads the context back from ServiceLocator, so it depends on start-up having
 * published it.
 */
package app.crawler;

import java.io.InputStream;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Servlet context event listener.
 * 
 */
public class AppContextListener implements ServletContextListener {

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.ServletContextListener#contextDestroyed(javax.servlet.ServletContextEvent)
     */
    public void contextDestroyed(ServletContextEvent event) {
        AppLog.info("Shutting down system.");
        AppContext context = ServiceLocator.getInstance().getContext();
        AppLog.info("Shutting down statistic.");
        // Site statistics are flushed before the scheduler stops.
        context.getStatistics().getSiteStats().flush(null);
        context.getScheduler().stop();
    }

    /*
     * (non-Javadoc)
     * 
     * @see javax.servlet.ServletContextListener#contextInitialized(javax.servlet.ServletContextEvent)
     */
    public void contextInitialized(ServletContextEvent event) {
        PersistenceGateway persistence = createSession();
        AppContext context = new AppContextImpl();
        // Only in test run mode is the service URL taken from configuration, and it is set before
        // init.
        if ("test".equals(Environment.getInstance().getRunMode())) {
            String serviceUrl = Environment.getInstance().getProperty("system.env.web.service.url");
            context.setServiceUrl(serviceUrl);
        }
        context.init(persistence, new AppSettings(), null);
        InputStream input = event.getServletContext().getResourceAsStream("/WEB-INF/queue.xml");
        context.setQueueLoader(new QueueLoader(context, input));
        context.setFinishChecker(new CrawlFinishChecker(context));
        context.getCacheManager().addListener(new CacheRefreshListener(context));
        context.setWebhookHandler(new WebhookService(context));
        context.setSiteHandler(new SiteCrawlService(context));
        // The context is published before any background component starts, and contextDestroyed
        // reads it from here.
        ServiceLocator.getInstance().setContext(context);
        context.getScheduler().start();
        context.getTaskManager().start();
        // Any Throwable from the bootstrap is only logged. The scheduler and task manager are
        // already running at this point and keep running.
        try {
            context.getBootstrap().start(event.getServletContext());
        } catch (Throwable ex) {
            ErrorLog.logError(ex);
        }
    }

    private PersistenceGateway createSession() {
        PersistenceGateway session = new SessionImpl();
        session.setPersistenceManagerFactory(PersistenceConfig.getFactory("transactions-eventual"));
        return session;
    }
}
