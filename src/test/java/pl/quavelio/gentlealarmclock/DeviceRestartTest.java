/*
 * Checks that a boot broadcast sets the stored alarms again and shows the nearest one. The test
 * sends ACTION_BOOT_COMPLETED and starts by hand the AfterBootSettingService the receiver asked
 * for. It then waits for that service's background work to ask for NextAlarmNotificationService,
 * runs that too, and checks the AlarmManager shadow, the stored alarms and notification 23456789.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Calendar;
import java.util.Set;

/** Job 13: a restart of the device registers the stored alarms again. */
public class DeviceRestartTest extends AppTestBase {

    @Test
    public void bootRegistersActiveAlarmsAgainAndShowsTheNextOne() throws Exception {
        long now = System.currentTimeMillis();
        // Seeds a single alarm two hours ahead (20), a single alarm an hour past (30), a repeating
        // alarm on days(1, 5) (40) and a single alarm stored off (50).
        store(single(10, 0, 20, true, now + 2 * 60 * MINUTE), single(9, 0, 30, true, now - 60 * MINUTE),
                new Alarm(8, 0, days(1, 5), 0, false, 40, true), single(7, 0, 50, false, now + 60 * MINUTE));

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        ShadowLooper.idleMainLooper();
        Intent afterBoot = shadowOf(app).getNextStartedService();
        assertEquals(AfterBootSettingService.class.getName(), afterBoot.getComponent().getClassName());
        Robolectric.buildService(AfterBootSettingService.class, afterBoot).create().startCommand(0, 1);
        // Its work runs on a thread of its own and ends by starting the notification service.
        Intent next = null;
        // Polls for at most 200 rounds of 25 ms, about five seconds; if the service never asks,
        // next stays null and the assertion below fails.
        for (int i = 0; i < 200 && next == null; i++) {
            Thread.sleep(25);
            next = shadowOf(app).getNextStartedService();
        }
        assertEquals(NextAlarmNotificationService.class.getName(), next.getComponent().getClassName());
        Robolectric.buildService(NextAlarmNotificationService.class, next).create().startCommand(0, 1);

        // Only alarm 20 and one code per day of alarm 40 are set, 42 and 46 for days(1, 5); the
        // past single alarm 30 is stored inactive instead of being set.
        assertEquals(Set.of(20, 42, 46), scheduledCodes());
        assertTrue(storedAlarm(20).isActive());
        assertFalse(storedAlarm(30).isActive());
        assertTrue(storedAlarm(40).isActive());
        assertFalse(storedAlarm(50).isActive());
        // The notification must show the earliest trigger among the scheduled entries, in the form
        // getTextTime gives.
        long nearest = Long.MAX_VALUE;
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            nearest = Math.min(nearest, alarm.getTriggerAtMs());
        }
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(nearest);
        assertEquals(AlarmScheduler.getTextTime(calendar.get(Calendar.HOUR_OF_DAY), calendar.get(Calendar.MINUTE)),
                notification(23456789).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}
