package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.List;

/**
 * Registry of the task handlers that the schedules name.
 */
public interface TaskRegistry {

    void register(Enum<?> name, TaskHandler handler);

    void register(String name, TaskHandler handler);

    TaskHandler find(String name);

    void runDueSchedules();

    List<ScheduleBean> getScheduleBeans();
}
