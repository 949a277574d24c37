/*
 * Base of the Robolectric tests. Its @Before methods reset static state that would otherwise carry
 * from one test to the next, such as MainActivity's list, set, adapter and back-press time,
 * SClick's record of taps and android-rate's singleton, and give the device an alarm volume and an
 * accelerometer. The helpers store alarms in "setSP" as Gson JSON, read them back, and find
 * scheduled alarms in ShadowAlarmManager by the request code of their PendingIntent. Other helpers
 * tap views and idle the main looper, run started services in turn, and fire a scheduled alarm
 * through to AlarmScreenActivity.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import hk.ids.gws.android.sclick.SClick;

/** Resets the app's static state before each test and offers the steps the tests share. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    Application app;
    SharedPreferences prefs;

    @Before
    public void resetApp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        prefs = app.getSharedPreferences("pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
        // Static fields keep their values between tests, so each is cleared here before the app
        // code runs.
        MainActivity.list = null;
        MainActivity.set = null;
        MainActivity.adapter = null;
        ForceCloseConstant.wasForceStopped = true;
        Field backPressed = MainActivity.class.getDeclaredField("back_pressed");
        backPressed.setAccessible(true);
        // A back press left from an earlier test must not count as the first of two quick presses.
        backPressed.setLong(null, 0);
        // SClick's map of past taps is emptied so taps from earlier tests do not count against its
        // interval.
        Field clicks = SClick.class.getDeclaredField("lastPassed");
        clicks.setAccessible(true);
        ((Map<?, ?>) clicks.get(null)).clear();
        // android-rate keeps the first test's context in its singleton.
        Field rate = hotchemi.android.rate.AppRate.class.getDeclaredField("singleton");
        rate.setAccessible(true);
        rate.set(null, null);
        // Every media source reports a 3000 ms duration and no preparation delay, so the players
        // for previews and the alarm screen can prepare any tone.
        ShadowMediaPlayer.setMediaInfoProvider((DataSource source) -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    }

    /** Lets SClick's interval pass, as between two taps of a user. */
    static void pause() {
        // Moves the main looper's clock two seconds ahead and runs what falls due.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
    }

    /**
     * Seven day flags with each chosen index set; days() chooses none, and an index outside 0 to 6
     * throws IndexOutOfBoundsException.
     */
    static LinkedList<Boolean> days(int... chosen) {
        LinkedList<Boolean> days = new LinkedList<>(Arrays.asList(false, false, false, false, false, false, false));
        for (int i : chosen) {
            days.set(i, true);
        }
        return days;
    }

    /** Stores the alarms in "setSP" as the app does and returns their JSON strings. */
    List<String> store(Alarm... alarms) {
        // The stored set is copied before adding, as the set from getStringSet must not be changed
        // in place; alarms with equal JSON collapse into one entry.
        Set<String> set = new HashSet<>(prefs.getStringSet("setSP", new HashSet<String>()));
        List<String> strings = new LinkedList<>();
        for (Alarm alarm : alarms) {
            strings.add(MyApplication.getGson().toJson(alarm));
        }
        set.addAll(strings);
        prefs.edit().putStringSet("setSP", set).commit();
        return strings;
    }

    /**
     * A single alarm with tone 0 and vibration off whose next ring time is given directly as
     * millis.
     */
    static Alarm single(int hour, int minute, int uniqueId, boolean active, long millis) {
        Alarm alarm = new Alarm(hour, minute, days(), 0, false, uniqueId, active);
        alarm.setMillis(millis);
        return alarm;
    }

    List<Alarm> storedAlarms() {
        List<Alarm> alarms = new LinkedList<>();
        for (String s : prefs.getStringSet("setSP", new HashSet<String>())) {
            alarms.add(MyApplication.getGson().fromJson(s, Alarm.class));
        }
        return alarms;
    }

    /**
     * Returns the first alarm with that id, or null if none has it.
     */
    Alarm storedAlarm(int uniqueId) {
        for (Alarm alarm : storedAlarms()) {
            if (alarm.getUniqueId() == uniqueId) return alarm;
        }
        return null;
    }

    ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    /** Request codes of the alarms scheduled now. */
    Set<Integer> scheduledCodes() {
        Set<Integer> codes = new HashSet<>();
        // Two scheduled alarms with the same request code count once here.
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            codes.add(shadowOf(alarm.operation).getRequestCode());
        }
        return codes;
    }

    /**
     * Returns null when no alarm has that code, so callers that read it fail with a
     * NullPointerException.
     */
    ShadowAlarmManager.ScheduledAlarm scheduled(int requestCode) {
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms().getScheduledAlarms()) {
            if (shadowOf(alarm.operation).getRequestCode() == requestCode) return alarm;
        }
        return null;
    }

    NotificationManager notifications() {
        return (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    Notification notification(int id) {
        return shadowOf(notifications()).getNotification(id);
    }

    /** Runs every service that the app started, as Android would, until none is left. */
    @SuppressWarnings("unchecked")
    void runStartedServices() throws Exception {
        Intent intent;
        // Services started while another one runs are picked up too, since the loop ends only when
        // none is left; startCommand passes flags 0 and start id 1.
        while ((intent = shadowOf(app).getNextStartedService()) != null) {
            Class<? extends Service> service =
                    (Class<? extends Service>) Class.forName(intent.getComponent().getClassName());
            Robolectric.buildService(service, intent).create().startCommand(0, 1);
            ShadowLooper.idleMainLooper();
        }
    }

    static void click(View view) {
        view.performClick();
        ShadowLooper.idleMainLooper();
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** The first view under root that shows the text. */
    static View withText(View root, String text) {
        // Depth first in child order; contentEquals compares the text with any CharSequence shown.
        if (root instanceof TextView && text.contentEquals(((TextView) root).getText())) {
            return root;
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View found = withText(group.getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static final long MINUTE = 60000;
    SensorManager sensorManager;

    /**
     * Alarm stream volume 5 and an accelerometer give the code that reads them a device to work
     * with.
     */
    @Before
    public void deviceInputs() {
        ((AudioManager) app.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_ALARM, 5, 0);
        sensorManager = (SensorManager) app.getSystemService(Context.SENSOR_SERVICE);
        shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
    }

    /** Stores the alarms, registers them as the app does on its first open, and sets the method. */
    void schedule(int method, Alarm... stored) {
        store(stored);
        prefs.edit().putInt("method", method).commit();
        // Registers the stored alarms as on the app's first open; the services it starts are
        // cleared so runStartedServices later sees only those started by the test.
        MainActivity.updatingAlarmsAfterForceClose(app);
        shadowOf(app).clearStartedServices();
    }

    static Alarm futureSingle(int uniqueId) {
        // 7:00, tone 1, vibration on and active, with its ring time one hour from now whatever the
        // hour.
        Alarm alarm = new Alarm(7, 0, days(), 1, true, uniqueId, true);
        alarm.setMillis(System.currentTimeMillis() + 60 * MINUTE);
        return alarm;
    }

    /** AlarmManager's broadcast for the request code reaches MyReceiver, which opens the screen. */
    ActivityController<AlarmScreenActivity> ring(int requestCode) throws Exception {
        // Sends the scheduled PendingIntent directly; the next started activity must then be
        // AlarmScreenActivity, which is built from that intent.
        scheduled(requestCode).operation.send();
        ShadowLooper.idleMainLooper();
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(AlarmScreenActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<AlarmScreenActivity> controller =
                Robolectric.buildActivity(AlarmScreenActivity.class, intent).setup();
        ShadowLooper.idleMainLooper();
        return controller;
    }

    /**
     * Reads the alarm screen's private mPlayer by reflection.
     */
    static MediaPlayer player(AlarmScreenActivity screen) throws Exception {
        Field field = AlarmScreenActivity.class.getDeclaredField("mPlayer");
        field.setAccessible(true);
        return (MediaPlayer) field.get(screen);
    }
}
