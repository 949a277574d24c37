/*
 * Covers the main screen: the empty list with its add button and three-item toolbar menu, and
 * stored alarms listed by time of day with the active ones set again in the AlarmManager shadow.
 * It also checks that the 12- or 24-hour time text follows the system setting, and that back must
 * be pressed twice to leave.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.*;

import android.provider.Settings;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1 and 18: the alarm list as the app opens, and leaving it. */
public class MainActivityTest extends AppTestBase {

    @Test
    public void opensOnNoAlarmsTextWithMenu() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        assertEquals("No alarms", text(activity.findViewById(android.R.id.content), R.id.noAlarmsText));
        assertNotNull(activity.findViewById(R.id.addAlarmButton));
        Menu menu = ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
        assertEquals(3, menu.size());
        assertEquals("Settings", menu.getItem(0).getTitle().toString());
        assertEquals("About", menu.getItem(1).getTitle().toString());
        assertEquals("Rate", menu.getItem(2).getTitle().toString());
    }

    @Test
    public void listsStoredAlarmsSortedAndRegistersActiveOnesAgain() {
        long day = 24 * 60 * 60 * 1000L;
        // Stored out of time order: 9:15 a day ahead (20), 7:05 repeating on Mon and Wed (30),
        // 22:00 stored off (40), and 6:00 a day in the past (50).
        store(single(9, 15, 20, true, System.currentTimeMillis() + day),
                new Alarm(7, 5, days(1, 3), 1, true, 30, true),
                single(22, 0, 40, false, 0),
                single(6, 0, 50, true, System.currentTimeMillis() - day));

        MainActivity activity = Robolectric.setupActivity(MainActivity.class);

        ListView listView = (ListView) activity.findViewById(R.id.listView);
        assertEquals(4, listView.getAdapter().getCount());
        // Rows come sorted by time of day whatever the storing order, with the 12-hour text the
        // default clock setting gives.
        String[][] expected = {{"6:00am", "single alarm"}, {"7:05am", "Mon Wed "}, {"9:15am", "single alarm"},
                {"10:00pm", "single alarm"}};
        // The 6:00 alarm was stored active but lies a day in the past, so its row shows it off;
        // the 10pm alarm was stored off.
        boolean[] switchedOn = {false, true, true, false};
        for (int i = 0; i < expected.length; i++) {
            View row = listView.getAdapter().getView(i, null, listView);
            assertEquals(expected[i][0], text(row, R.id.timeText));
            assertEquals(expected[i][1], text(row, R.id.daysText));
            assertEquals(switchedOn[i], ((Switch) row.findViewById(R.id.alarmStateSwitch)).isChecked());
        }
        // The future single alarm and both days of the repeating one are set again; the past one
        // is stored inactive.
        assertEquals(java.util.Set.of(20, 32, 34), scheduledCodes());
        assertFalse(storedAlarm(50).isActive());
    }

    @Test
    public void timeTextFollowsTheSystemClockFormat() {
        // Midnight and noon both read 12 in the 12-hour form; once TIME_12_24 is "24", hours run 0
        // to 23 with no leading zero and no am or pm.
        assertEquals("12:05am", AlarmScheduler.getTextTime(0, 5));
        assertEquals("12:30pm", AlarmScheduler.getTextTime(12, 30));
        assertEquals("1:00pm", AlarmScheduler.getTextTime(13, 0));
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
        assertEquals("0:05", AlarmScheduler.getTextTime(0, 5));
        assertEquals("13:00", AlarmScheduler.getTextTime(13, 0));
    }

    @Test
    public void secondBackPressWithinTwoSecondsLeaves() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The first press only shows the toast; the second one comes with no clock advance, so it
        // falls inside the two seconds and finishes the activity.
        activity.onBackPressed();
        assertEquals("Press back again to exit", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }
}
