/*
 * Runs one daemon timer thread that asks the CrawlTaskScheduler to run due schedules every minute,
 * after start sets the default time zone and seeds the default schedules. stop shuts down the
 * timer and the task manager and raises the flag that isStopped reports.
 */
package app.crawler;

import java.util.TimeZone;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import com.google.common.util.concurrent.ThreadFactoryBuilder;

/**
 * The cron timer: seeds the system schedules and runs the due schedules once a minute.
 */
public class Scheduler {
    private static final long MINUTE = 60000L;

    private final AppContext context;
    private ScheduledExecutorService timer;
    private volatile boolean stopped;

    public Scheduler(AppContext context) {
        this.context = context;
    }

    public synchronized void start() {
        // Sets the JVM-wide default zone before schedules are seeded, so later date handling uses
        // the configured zone.
        TimeZone.setDefault(context.getConfig().getTimeZone());
        context.getScheduleService().initDefaultSchedules();
        timer = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("cron-timer")
                .setDaemon(true).build());
        // ticks one second after each full minute
        long delay = MINUTE + 1000L - System.currentTimeMillis() % MINUTE;
        // Example: at 20000 ms past a minute the delay is 41000 ms, so the first run falls 1 s
        // after the next minute; at exactly 0 ms past, it waits 61000 ms.
        timer.scheduleAtFixedRate(new Runnable() {
            @Override
            public void run() {
                // Catching Throwable keeps the fixed-rate timer alive, because a run that throws
                // would cancel all later runs.
                try {
                    AppLog.info("Run due schedules.");
                    CrawlTaskScheduler.getInstance(context).runDueSchedules();
                } catch (Throwable ex) {
                    ErrorLog.logError("Run due schedules failed.", ex);
                }
            }
        }, delay, MINUTE, TimeUnit.MILLISECONDS);
        AppLog.info("Cron timer started.");
    }

    public synchronized void stop() {
        // Set before shutdown; the field is volatile, so other threads see the change.
        stopped = true;
        if (timer != null) {
            // shutdownNow interrupts a run in progress and drops later ticks.
            timer.shutdownNow();
        }
        context.getTaskManager().shutdown();
        AppLog.info("Cron timer stopped.");
    }

    public boolean isStopped() {
        return stopped;
    }

    public TaskHandler getCleanupJob() {
        return context.getServiceHolder().getCrawlDataCleanupJob();
    }
}
