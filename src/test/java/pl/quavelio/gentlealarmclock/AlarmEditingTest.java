/*
 * Drives the main screen and the alarm editor through Robolectric as a user would, then checks the
 * JSON alarms kept in "setSP", the request codes scheduled with AlarmManager, the list rows,
 * toasts and notifications. Each round trip goes through openEditor and save, which take the
 * intent the previous screen started and build the next activity from it, so screens share state
 * only through intents, stored preferences and MainActivity's static fields. The tests expect new
 * alarms to get unique ids 20, 30, 40 in turn, and a repeating alarm to be scheduled under its id
 * plus day index plus one for each chosen day.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.provider.Settings;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;
import java.util.Set;

/** Jobs 2 to 6: adding, editing, leaving unsaved, switching and deleting alarms. */
public class AlarmEditingTest extends AppTestBase {

    @Before
    public void clock24h() {
        Settings.System.putString(app.getContentResolver(), Settings.System.TIME_12_24, "24");
    }

    /**
     * pause comes first so the tap is spaced from the previous one as a user's would be, and the
     * returned editor is built from the very intent the main screen started.
     */
    private UserInputActivity openEditor(MainActivity main, View tapped) {
        pause();
        click(tapped);
        // getNextStartedActivity consumes the recorded intent, so each call sees each started
        // activity only once.
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(UserInputActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(UserInputActivity.class, intent).setup().get();
    }

    /**
     * The save button must start MainActivity, and the fresh main screen built from that intent is
     * returned, so callers use it for later row checks.
     */
    private MainActivity save(UserInputActivity editor) {
        pause();
        click(editor.findViewById(R.id.saveButton));
        Intent intent = shadowOf(editor).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    /**
     * Opens the picker fragment tagged "time_dialog", taps its keypad digits found by their text,
     * then Done; "1930" gives 19:30.
     */
    private static void pickTime(UserInputActivity editor, String digits) {
        click(editor.findViewById(R.id.timeSetText));
        DialogFragment picker = (DialogFragment) editor.getSupportFragmentManager().findFragmentByTag("time_dialog");
        View keys = picker.getDialog().getWindow().getDecorView();
        for (char digit : digits.toCharArray()) {
            click(withText(keys, String.valueOf(digit)));
        }
        click(keys.findViewById(com.codetroopers.betterpickers.R.id.done_button));
    }

    /**
     * Clicks each listed item of the latest dialog, then its positive button; with no items it
     * presses OK with nothing chosen.
     */
    private static void chooseInDialog(int... items) {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        for (int item : items) {
            shadowOf(dialog.getListView()).performItemClick(item);
        }
        click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
    }

    /**
     * Builds a new row view from the adapter instead of reading one laid out on screen, so its
     * texts and switch listener match the adapter's data at the moment of the call.
     */
    private static View row(MainActivity main, int position) {
        ListView listView = (ListView) main.findViewById(R.id.listView);
        return listView.getAdapter().getView(position, null, listView);
    }

    /**
     * Expected trigger time in whole minutes since the epoch: today at hour:minute, or tomorrow
     * when that moment is not after now. At 20:00, nextTime(19, 30) moves to tomorrow, at 18:00 it
     * stays today; the division drops the milliseconds that are never cleared.
     */
    private static long nextTime(int hour, int minute) {
        Calendar calendar = Calendar.getInstance();
        calendar.set(Calendar.HOUR_OF_DAY, hour);
        calendar.set(Calendar.MINUTE, minute);
        calendar.set(Calendar.SECOND, 0);
        if (calendar.getTimeInMillis() <= System.currentTimeMillis()) {
            calendar.add(Calendar.DAY_OF_MONTH, 1);
        }
        return calendar.getTimeInMillis() / 60000;
    }

    /**
     * The cancelled tone dialog must keep tone 0 even though item 1 was clicked; the second alarm,
     * repeating on Monday and Wednesday, adds codes 32 and 34 beside the single alarm's 20.
     */
    @Test
    public void addsSingleThenRepeatingAlarmFromTheMainScreen() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        UserInputActivity editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        assertEquals("amazing_grace_2011", text(editor.findViewById(android.R.id.content), R.id.alarmtoneChosenText));
        click(editor.findViewById(R.id.alarmtoneChosenText));
        AlertDialog cancelled = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(cancelled.getListView()).performItemClick(1);
        click(cancelled.getButton(DialogInterface.BUTTON_NEGATIVE));
        pickTime(editor, "1930");
        assertEquals("19:30", text(editor.findViewById(android.R.id.content), R.id.timeSetText));
        main = save(editor);

        // The first saved alarm gets id 20, which is also the request code it is scheduled under.
        Alarm single = storedAlarm(20);
        assertTrue(single.isActive() && single.isSingle());
        assertEquals(19, single.getHour());
        assertEquals(0, single.getAlarmToneNumber());
        assertEquals(nextTime(19, 30), scheduled(20).getTriggerAtMs() / 60000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm in "));

        editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        pickTime(editor, "0615");
        ((CheckBox) editor.findViewById(R.id.repeatCheckBox)).setChecked(true);
        chooseInDialog(1, 3);
        assertEquals("Mon Wed ", text(editor.findViewById(android.R.id.content), R.id.daysChosenText));
        ((CheckBox) editor.findViewById(R.id.alarmtoneCheckBox)).setChecked(false);
        ((CheckBox) editor.findViewById(R.id.alarmtoneCheckBox)).setChecked(true);
        // Unchecking and checking the tone box opens the tone dialog again; clicking item 1 plays
        // a preview before OK stores it.
        AlertDialog toneDialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        shadowOf(toneDialog.getListView()).performItemClick(1);
        // Runs the main looper's pending work before the preview player's state is read.
        ShadowLooper.idleMainLooper();
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(getPreview(editor)).getState());
        click(toneDialog.getButton(DialogInterface.BUTTON_POSITIVE));
        assertEquals("soft_bells", text(editor.findViewById(android.R.id.content), R.id.alarmtoneChosenText));
        ((CheckBox) editor.findViewById(R.id.vibrationCheckBox)).setChecked(true);
        main = save(editor);

        Alarm repeating = storedAlarm(30);
        assertEquals(days(1, 3), repeating.getDays());
        assertEquals(1, repeating.getAlarmToneNumber());
        assertTrue(repeating.isVibrationOn());
        assertEquals(Set.of(20, 32, 34), scheduledCodes());
        assertEquals(Calendar.MONDAY, dayOf(scheduled(32)));
        assertEquals(Calendar.WEDNESDAY, dayOf(scheduled(34)));
        // Rows are sorted by time of day, so 6:15 comes before 19:30.
        assertEquals("6:15", text(row(main, 0), R.id.timeText));
        assertEquals("19:30", text(row(main, 1), R.id.timeText));
    }

    /**
     * OK with no day chosen must uncheck repeat and show "never", so the saved alarm is single and
     * only its id 20 is scheduled.
     */
    @Test
    public void emptyDayChoiceFallsBackToSingleAlarm() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        UserInputActivity editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        CheckBox repeat = (CheckBox) editor.findViewById(R.id.repeatCheckBox);
        repeat.setChecked(true);
        chooseInDialog();
        assertFalse(repeat.isChecked());
        assertEquals("never", text(editor.findViewById(android.R.id.content), R.id.daysChosenText));
        save(editor);
        assertTrue(storedAlarm(20).isSingle());
        assertEquals(Set.of(20), scheduledCodes());
    }

    @Test
    public void editReplacesTheAlarmInPlaceAndItsSchedule() {
        // A repeating Monday and Wednesday alarm with tone -1, shown as "silent", and a single
        // alarm one minute ahead; "lastId" 30 makes the next id 40.
        store(new Alarm(6, 0, days(1, 3), -1, true, 20, true), single(8, 0, 30, true, System.currentTimeMillis() + 60000));
        prefs.edit().putInt("lastId", 30).commit();
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        ListView listView = (ListView) main.findViewById(R.id.listView);
        pause();
        // Tapping the first row, the 6:00 alarm, opens the editor filled from that alarm.
        listView.performItemClick(row(main, 0), 0, 0);
        UserInputActivity editor = Robolectric.buildActivity(UserInputActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        View screen = editor.findViewById(android.R.id.content);
        assertEquals("6:00", text(screen, R.id.timeSetText));
        assertEquals(" Mon Wed", text(screen, R.id.daysChosenText));
        assertEquals("silent", text(screen, R.id.alarmtoneChosenText));
        assertTrue(((CheckBox) editor.findViewById(R.id.vibrationCheckBox)).isChecked());
        assertTrue(((CheckBox) editor.findViewById(R.id.repeatCheckBox)).isChecked());

        // Calls the picker's callback directly with 7:45 instead of typing on the keypad.
        editor.onDialogTimeSet(0, 7, 45);
        main = save(editor);

        // The edit replaces id 20 by a new id 40 with the same days, so codes 42 and 44 replace
        // 21's days while 30 is untouched and two alarms remain.
        assertNull(storedAlarm(20));
        Alarm edited = storedAlarm(40);
        assertEquals(45, edited.getMinutes());
        assertEquals(days(1, 3), edited.getDays());
        assertEquals(Set.of(30, 42, 44), scheduledCodes());
        assertEquals(2, storedAlarms().size());
        assertEquals("7:45", text(row(main, 0), R.id.timeText));
    }

    @Test
    public void leavingTheEditorWithoutSavingStoresNothing() {
        store(new Alarm(8, 0, days(), 0, false, 20, true));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        UserInputActivity editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        pause();
        // Back from the editor must finish it, keep the one stored alarm, and add no empty string
        // to MainActivity.list.
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
        assertEquals(1, prefs.getStringSet("setSP", null).size());
        assertFalse(MainActivity.list.contains(""));
    }

    @Test
    public void editorOpenedWithoutAnIdLeavesOrSavesANewAlarm() {
        // An editor started without an intent: leaving it stores nothing, so "setSP" stays absent,
        // while saving creates id 20 as the only alarm.
        ActivityController<UserInputActivity> left = Robolectric.buildActivity(UserInputActivity.class).setup();
        pause();
        left.get().onBackPressed();
        left.destroy();
        assertNull(prefs.getStringSet("setSP", null));
        UserInputActivity editor = Robolectric.buildActivity(UserInputActivity.class).setup().get();
        editor.onDialogTimeSet(0, 7, 45);
        save(editor);
        assertEquals(45, storedAlarm(20).getMinutes());
        assertEquals(1, storedAlarms().size());
    }

    @Test
    public void switchTurnsAlarmOffAndOnAgain() {
        store(single(8, 0, 20, true, System.currentTimeMillis() + 60000));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        // A notification under id 40 is posted beforehand; switching the alarm off must remove it
        // along with its schedule.
        notifications().notify(40, new android.app.Notification());
        assertEquals(Set.of(20), scheduledCodes());

        ((Switch) row(main, 0).findViewById(R.id.alarmStateSwitch)).setChecked(false);
        assertFalse(storedAlarm(20).isActive());
        assertTrue(scheduledCodes().isEmpty());
        assertNull(notification(40));

        // The toast is cleared so the later check sees only the one shown when the switch turns
        // back on.
        ShadowToast.reset();
        ((Switch) row(main, 0).findViewById(R.id.alarmStateSwitch)).setChecked(true);
        assertTrue(storedAlarm(20).isActive());
        assertEquals(nextTime(8, 0), scheduled(20).getTriggerAtMs() / 60000);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("Alarm in "));
    }

    @Test
    public void deleteCancelsAndRemovesUntilNoAlarmsAreLeft() {
        // Monday-to-Saturday flags are not set here: days 0 and 6 with id 20 give codes 21 and 27
        // once the main screen opens.
        store(new Alarm(8, 0, days(0, 6), 0, false, 20, true));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertEquals(Set.of(21, 27), scheduledCodes());
        pause();
        // Deleting the only row must cancel both codes, empty "setSP" and show "No alarms" with an
        // empty adapter.
        click(row(main, 0).findViewById(R.id.deleteImage));
        assertTrue(scheduledCodes().isEmpty());
        assertTrue(prefs.getStringSet("setSP", null).isEmpty());
        assertEquals("No alarms", text(main.findViewById(android.R.id.content), R.id.noAlarmsText));
        assertEquals(0, ((ListView) main.findViewById(R.id.listView)).getAdapter().getCount());
    }

    @Test
    public void singleAlarmRingsAtItsNextTimeOfDay() {
        // setSingleAlarm is given positions 0 and 1 of MainActivity.list, so the list is filled
        // with two placeholder entries first.
        MainActivity.list = new java.util.ArrayList<>(java.util.Arrays.asList("{}", "{}"));
        Calendar now = Calendar.getInstance();
        int hour = now.get(Calendar.HOUR_OF_DAY);
        int minute = now.get(Calendar.MINUTE);
        Alarm sameMinute = new Alarm(hour, minute, days(), 0, false, 20, true);
        AlarmScheduler.setSingleAlarm(sameMinute, app, 0);
        assertEquals(nextTime(hour, minute), scheduled(20).getTriggerAtMs() / 60000);
        // The current minute counts as passed, so the alarm moves to tomorrow, more than 23 hours
        // away.
        assertTrue(sameMinute.getMillis() > System.currentTimeMillis() + 23 * 3600 * 1000L);

        // One hour earlier, wrapping at midnight, so hour 0 gives 23; that time has also passed
        // and moves to tomorrow.
        Alarm hourEarlier = new Alarm((hour + 23) % 24, minute, days(), 0, false, 30, true);
        AlarmScheduler.setSingleAlarm(hourEarlier, app, 1);
        assertEquals(nextTime((hour + 23) % 24, minute), scheduled(30).getTriggerAtMs() / 60000);
    }

    @Test
    public void toastTellsTheTimeLeftInDaysHoursAndMinutes() {
        // 90061000 ms is 1 day, 1 hour, 1 minute and 1 second; the extra 500 ms keeps the full
        // minute even after a little time passes before now is read.
        AlarmScheduler.displayToastTimeTillAlarm(System.currentTimeMillis() + 90061000L + 500);
        assertEquals("Alarm in 1 day 1 hour 1 minute ", ShadowToast.getTextOfLatestToast());
        AlarmScheduler.displayToastTimeTillAlarm(System.currentTimeMillis() + 30000);
        assertEquals("Alarm in less than a minute", ShadowToast.getTextOfLatestToast());
        // 2 hours plus 120500 ms gives 2 hours 2 minutes, with plural words.
        AlarmScheduler.displayToastTimeTillAlarm(System.currentTimeMillis() + 2 * 3600000L + 120500);
        assertEquals("Alarm in 2 hours 2 minutes ", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void nextAlarmNotificationShowsTheNearestActiveAlarm() throws Exception {
        // The later alarm repeats every day and the sooner one is single; the notification must
        // follow the nearest active one, then the other, and disappear when notifications are off
        // or no alarm is active.
        Calendar sooner = Calendar.getInstance();
        sooner.add(Calendar.HOUR_OF_DAY, 2);
        Calendar later = Calendar.getInstance();
        later.add(Calendar.HOUR_OF_DAY, 4);
        String soonerText = AlarmScheduler.getTextTime(sooner.get(Calendar.HOUR_OF_DAY), sooner.get(Calendar.MINUTE));
        String laterText = AlarmScheduler.getTextTime(later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        UserInputActivity editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        editor.onDialogTimeSet(0, later.get(Calendar.HOUR_OF_DAY), later.get(Calendar.MINUTE));
        ((CheckBox) editor.findViewById(R.id.repeatCheckBox)).setChecked(true);
        chooseInDialog(0, 1, 2, 3, 4, 5, 6);
        main = save(editor);
        editor = openEditor(main, main.findViewById(R.id.addAlarmButton));
        editor.onDialogTimeSet(0, sooner.get(Calendar.HOUR_OF_DAY), sooner.get(Calendar.MINUTE));
        main = save(editor);
        runStartedServices();
        assertEquals(soonerText, nextAlarmText());

        // Rows sort by time of day, so the sooner alarm is not always first: at 21:00 it is 23:00
        // while the later one is 1:00, which sorts above it.
        int soonerRow = text(row(main, 0), R.id.timeText).equals(soonerText) ? 0 : 1;
        ((Switch) row(main, soonerRow).findViewById(R.id.alarmStateSwitch)).setChecked(false);
        runStartedServices();
        assertEquals(laterText, nextAlarmText());

        prefs.edit().putBoolean("notifications", false).commit();
        // The preference is written directly rather than through SettingsActivity, so the service
        // is started by hand.
        app.startService(new Intent(app, NextAlarmNotificationService.class));
        runStartedServices();
        assertNull(notification(23456789));

        prefs.edit().putBoolean("notifications", true).commit();
        ((Switch) row(main, 1 - soonerRow).findViewById(R.id.alarmStateSwitch)).setChecked(false);
        runStartedServices();
        assertNull(notification(23456789));
    }

    /**
     * 23456789 is NextAlarmNotificationService.NOTIFICATION_ID.
     */
    private String nextAlarmText() {
        return notification(23456789).extras.getCharSequence(android.app.Notification.EXTRA_TEXT).toString();
    }

    /**
     * Reads the editor's private mPlayer by reflection; if the field is missing the test fails
     * with an AssertionError.
     */
    private static android.media.MediaPlayer getPreview(UserInputActivity editor) {
        try {
            java.lang.reflect.Field player = UserInputActivity.class.getDeclaredField("mPlayer");
            player.setAccessible(true);
            return (android.media.MediaPlayer) player.get(editor);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * Weekday of a scheduled trigger time, compared with Calendar.MONDAY and Calendar.WEDNESDAY.
     */
    private static int dayOf(ShadowAlarmManager.ScheduledAlarm alarm) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(alarm.getTriggerAtMs());
        return calendar.get(Calendar.DAY_OF_WEEK);
    }
}
