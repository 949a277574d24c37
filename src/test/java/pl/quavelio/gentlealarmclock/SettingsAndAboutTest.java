/*
 * Opens Settings, About and the rate dialog from the main screen's toolbar menu and checks what
 * each one does. Settings chosen in dialogs are written to the shared preferences and read by
 * later screens, and the notifications checkbox posts or removes the next-alarm notification.
 * About opens three credit dialogs, and the rate dialog shows from the menu or by itself once the
 * stored install date and launch count allow it. fromMenu and choose make the taps and run the
 * main looper, so the activity start or stored choice they cause is in place before the checks.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.Toolbar;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.text.Spanned;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.concurrent.TimeUnit;

/** Jobs 15 to 17: Settings, About and Rate, each from the main screen's menu. */
public class SettingsAndAboutTest extends AppTestBase {

    /**
     * Runs the toolbar menu item, lets pending main-looper work finish, and returns the next
     * activity start recorded on the main screen, or null if there is none.
     */
    private Intent fromMenu(MainActivity main, int item) {
        ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().performIdentifierAction(item, 0);
        ShadowLooper.idleMainLooper();
        return shadowOf(main).getNextStartedActivity();
    }

    /**
     * Asserts the menu led to SettingsActivity, then builds that activity from the same intent.
     */
    private SettingsActivity openSettings() {
        Intent intent = fromMenu(Robolectric.setupActivity(MainActivity.class), R.id.action_settings);
        assertEquals(SettingsActivity.class.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(SettingsActivity.class, intent).setup().get();
    }

    /**
     * Clicks the settings row, which opens a list dialog, and clicks the item at the given
     * position in the latest dialog. Position 3 of the snooze list stores 10 minutes below.
     */
    private static void choose(View row, int item) {
        click(row);
        shadowOf(((AlertDialog) ShadowAlertDialog.getLatestDialog()).getListView()).performItemClick(item);
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void settingsAreStoredAndUsedByTheNextAlarmScreen() throws Exception {
        SettingsActivity settings = openSettings();
        View screen = settings.findViewById(android.R.id.content);
        assertEquals("Turning off an alarm: Buttons", text(screen, R.id.methodText));
        choose(screen.findViewById(R.id.methodText), 1);
        choose(screen.findViewById(R.id.snoozeIntervalText), 3);
        click(screen.findViewById(R.id.gradualVolumeCheckBox));
        // Method item 1 is stored as 1, snooze position 3 as 10 minutes, and the checkbox click
        // turns gradualVolume from its default of on to off.
        assertEquals(1, prefs.getInt("method", 0));
        assertEquals(10, prefs.getInt("snoozeInterval", 5));
        assertFalse(prefs.getBoolean("gradualVolume", true));
        assertEquals("Turning off an alarm: Tap to snooze, swipe up to turn off", text(screen, R.id.methodText));
        assertEquals("Snooze interval (minutes): 10", text(screen, R.id.snoozeIntervalText));

        store(futureSingle(20));
        // Sets the directly stored alarm in AlarmManager, so ring below has an entry to fire.
        MainActivity.updatingAlarmsAfterForceClose(app);
        AlarmScreenActivity alarm = ring(20).get();
        assertEquals("Tap to snooze", text(alarm.findViewById(android.R.id.content), R.id.alarmTextTop));
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        ShadowMediaPlayer tone = shadowOf(player(alarm));
        // Never set, so the tone keeps its full volume (the shadow reports 0 for "not set").
        assertEquals(0f, tone.getLeftVolume(), 0.001f);
        // A tap made by hand, DOWN and UP 50 ms apart at one point; under method 1 it snoozes,
        // using the stored 10-minute interval.
        long down = SystemClock.uptimeMillis();
        alarm.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 100, 100, 0));
        alarm.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 100, 100, 0));
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals((System.currentTimeMillis() + 10 * MINUTE) / MINUTE, scheduled(20).getTriggerAtMs() / MINUTE, 1);
    }

    @Test
    public void chosenThemeIsTheOneTheMainScreenApplies() {
        SettingsActivity settings = openSettings();
        choose(settings.findViewById(R.id.themeText), 1);
        assertEquals(1, prefs.getInt("theme", 0));
        // Theme item 1 is stored as 1, and a newly started main screen then uses the dark
        // no-action-bar style.
        assertEquals(R.style.DarkAppTheme_NoActionBar, Robolectric.setupActivity(MainActivity.class).getThemeResId());
    }

    @Test
    public void notificationsSettingShowsOrRemovesTheNextAlarm() throws Exception {
        store(futureSingle(20));
        SettingsActivity settings = openSettings();
        // Running the started services posts the next-alarm notification for alarm 20; each
        // checkbox click starts the service again, which removes or posts it by the new setting.
        runStartedServices();
        assertNotNull(notification(23456789));
        click(settings.findViewById(R.id.notificationsCheckBox));
        assertFalse(prefs.getBoolean("notifications", true));
        runStartedServices();
        assertNull(notification(23456789));
        click(settings.findViewById(R.id.notificationsCheckBox));
        runStartedServices();
        assertNotNull(notification(23456789));
    }

    @Test
    public void aboutOpensEachCreditDialogAndClosesIt() {
        Intent intent = fromMenu(Robolectric.setupActivity(MainActivity.class), R.id.action_about);
        assertEquals(AboutActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AboutActivity> controller = Robolectric.buildActivity(AboutActivity.class, intent).setup();
        AboutActivity about = controller.get();
        int[] texts = {R.id.musicText, R.id.librariesText, R.id.translationsText};
        String[] titles = {"Music and pictures", "Libraries", "Translations"};
        // Each credit dialog's message must use the small text size from resources and respond to
        // links; the libraries text also needs at least four URL spans.
        float small = about.getResources().getDimensionPixelSize(R.dimen.textViewSmallSize);
        for (int i = 0; i < texts.length; i++) {
            click(about.findViewById(texts[i]));
            AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            assertEquals(titles[i], shadowOf(dialog).getTitle().toString());
            TextView message = (TextView) dialog.findViewById(android.R.id.message);
            assertEquals(small, message.getTextSize(), 0.01f);
            assertTrue(message.getMovementMethod() instanceof LinkMovementMethod);
            if (texts[i] == R.id.librariesText) {
                assertTrue(message.getText().toString().contains("Gson"));
                assertTrue(((Spanned) message.getText()).getSpans(0, message.length(), URLSpan.class).length >= 4);
            }
            click(dialog.getButton(DialogInterface.BUTTON_POSITIVE));
            assertFalse(dialog.isShowing());
        }
        // A dialog still open when About is paused and stopped must be dismissed with it.
        click(about.findViewById(R.id.musicText));
        AlertDialog open = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        controller.pause().stop();
        assertFalse(open.isShowing());
    }

    private static void assertRateDialogShows() {
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals("Rate this app", shadowOf(dialog).getTitle().toString());
        assertEquals("Rate now", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
        assertEquals("Later", dialog.getButton(DialogInterface.BUTTON_NEUTRAL).getText().toString());
        // The negative label is compared with its trailing space.
        assertEquals("No, thanks ", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    }

    @Test
    public void rateFromTheMenuShowsTheRateDialog() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        assertNull(ShadowAlertDialog.getLatestDialog());
        fromMenu(main, R.id.action_rating);
        assertRateDialogShows();
    }

    @Test
    public void rateDialogComesByItselfOnceInstallDaysAndLaunchesAreMet() {
        // Seeds the preferences the rating dialog reads: installed nine days ago and launched nine
        // times, which this test expects to be enough for the dialog to appear by itself on the
        // next start of the main screen.
        app.getSharedPreferences("android_rate_pref_file", 0).edit()
                .putLong("android_rate_install_date", System.currentTimeMillis() - 9 * 24 * 60 * MINUTE)
                .putInt("android_rate_launch_times", 9).commit();
        Robolectric.setupActivity(MainActivity.class);
        assertRateDialogShows();
    }
}
