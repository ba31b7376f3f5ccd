/*
 * Checks what startup leaves behind: the seeded system schedules, a running scheduler, the
 * "backup" queue, and a "/crawlTask" path that answers "Service Not Found.".
 */
package app.crawler;

import com.evsaro.common.cron.schedule.ScheduleBean;

import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

public class StartTest {

    @Test
    public void startSeedsTheSystemSchedulesAndStartsTimerAndQueues() throws Exception {
        AppContext context = TestServer.context();
        Map<String, String> schedules = new HashMap<String, String>();
        // Keys are task names, so the size check counts distinct names. A name that appeared twice
        // would keep only one entry.
        for (ScheduleBean bean : context.getScheduleService().listScheduleBeans()) {
            schedules.put(bean.getTaskName(), bean.getScheduleTime() + "|" + bean.getDesc());
        }
        assertEquals(6, schedules.size());
        assertEquals("every 2 minutes|Cache persistent", schedules.get("PERSISTENT_CACHE"));
        assertEquals("every 12 hours|Invalid data remove", schedules.get("REMOVE_DATA"));
        assertEquals("every Day 00:01|Every day statistic", schedules.get("STATISTIC_INFO"));
        assertEquals("every 1 minutes|crawl data log checher", schedules.get("GAE_CHECK_CRAWLDATALOG"));
        assertFalse(context.getScheduler().isStopped());
        assertEquals("backup", context.getRemoteAuthClient().findQueue("backup").getName());
        assertEquals("Service Not Found.", TestServer.http("GET", "/crawlTask", null));
    }
}
