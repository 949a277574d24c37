/*
 * Drives the alarm screen as if an alarm went off. Each test schedules alarms, fires one with
 * ring, then acts on the screen through buttons, touch events, accelerometer readings, back, home
 * or the main looper's clock. It then checks the tone, vibration, stored state, AlarmManager
 * entries and notifications that follow. The number passed first to schedule selects the turn-off
 * method. assertTurnedOff and assertSnoozed hold the two outcomes the gesture tests check.
 */
package pl.quavelio.gentlealarmclock;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.content.Context;
import android.hardware.Sensor;
import android.net.Uri;
import android.os.SystemClock;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.util.DataSource;

import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** Jobs 7 to 12: an alarm rings, is turned off, snoozed, cancelled from its notification, missed. */
public class RingingTest extends AppTestBase {

    private Vibrator vibrator() {
        return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
    }

    /**
     * A turned-off alarm leaves the screen finishing, its player in END, the stored alarm
     * inactive, no AlarmManager entry under its id and a start of NextAlarmNotificationService.
     * That last check takes the next started-service entry, so it fails if another service was
     * started first.
     */
    private void assertTurnedOff(AlarmScreenActivity screen, int uniqueId) throws Exception {
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(screen)).getState());
        assertFalse(storedAlarm(uniqueId).isActive());
        assertNull(scheduled(uniqueId));
        assertEquals(NextAlarmNotificationService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    /**
     * A snoozed alarm stays active and is set again minutes from now. Times are compared in whole
     * minutes with one minute of slack: snoozing 5 minutes at 7:00:40 expects a trigger in minute
     * 7:05, give or take one. It also shows an ongoing notification with a Cancel action under
     * twice the unique id, 40 for alarm 20.
     */
    private void assertSnoozed(AlarmScreenActivity screen, int uniqueId, int minutes) throws Exception {
        assertTrue(screen.isFinishing());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player(screen)).getState());
        assertTrue(storedAlarm(uniqueId).isActive());
        long expected = (System.currentTimeMillis() + minutes * MINUTE) / MINUTE;
        assertEquals(expected, scheduled(uniqueId).getTriggerAtMs() / MINUTE, 1);
        Notification snoozed = notification(2 * uniqueId);
        assertTrue((snoozed.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertEquals("Cancel", snoozed.actions[0].title.toString());
    }

    /**
     * One finger at x 200 goes through the given y positions 20 ms apart. The first point is sent
     * as DOWN, the last as UP and any between as MOVE, so TAP's two points give DOWN then UP; a
     * one-point array would send only DOWN. A second of main-looper time then lets delayed
     * handlers act.
     */
    private static void touch(AlarmScreenActivity screen, float... ys) {
        long down = SystemClock.uptimeMillis();
        for (int i = 0; i < ys.length; i++) {
            int action = i == 0 ? MotionEvent.ACTION_DOWN
                    : i == ys.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 20L * i, action, 200, ys[i], 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** A tap of several fingers: each goes down, then each is lifted. */
    private static void fingers(AlarmScreenActivity screen, int count) {
        long down = SystemClock.uptimeMillis();
        // Pointer i sits at x 100 + 100 * i on y 300, so with three fingers they are at 100, 200
        // and 300.
        MotionEvent.PointerProperties[] properties = new MotionEvent.PointerProperties[count];
        MotionEvent.PointerCoords[] coords = new MotionEvent.PointerCoords[count];
        for (int i = 0; i < count; i++) {
            properties[i] = new MotionEvent.PointerProperties();
            properties[i].id = i;
            properties[i].toolType = MotionEvent.TOOL_TYPE_FINGER;
            coords[i] = new MotionEvent.PointerCoords();
            coords[i].x = 100 + 100 * i;
            coords[i].y = 300;
        }
        // Steps up to count add one pointer each, and later steps lift one each. For count 2 this
        // gives DOWN, POINTER_DOWN for index 1, POINTER_UP for index 1, then UP; the index shifted
        // into the action is that of the highest pointer present.
        for (int step = 1; step <= 2 * count; step++) {
            int pointers = step <= count ? step : 2 * count - step + 1;
            boolean lifting = step > count;
            int action = pointers == 1 ? (lifting ? MotionEvent.ACTION_UP : MotionEvent.ACTION_DOWN)
                    : (lifting ? MotionEvent.ACTION_POINTER_UP : MotionEvent.ACTION_POINTER_DOWN)
                    | (pointers - 1) << MotionEvent.ACTION_POINTER_INDEX_SHIFT;
            // The pointer count passed makes each event carry only the first pointers of the two
            // arrays.
            screen.dispatchTouchEvent(MotionEvent.obtain(down, down + 10L * step, action, pointers,
                    properties, coords, 0, 0, 1, 1, 0, 0, 0, 0));
        }
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /**
     * Vertical paths for touch: SWIPE_UP goes from y 600 to 150 and SWIPE_DOWN back, each in five
     * points over 80 ms; TAP stays at y 300.
     */
    private static final float[] TAP = {300, 300};
    private static final float[] SWIPE_UP = {600, 550, 450, 300, 150};
    private static final float[] SWIPE_DOWN = {150, 200, 300, 450, 600};

    /**
     * Sends one accelerometer reading in m/s^2 on x, y and z to the listeners registered with the
     * shadow sensor manager; 9.8 on z is a device lying face up, past FlipDetector's threshold of
     * 8.
     */
    private void accelerate(float x, float y, float z) {
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder(
                sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), new float[]{x, y, z}).build());
    }

    @Test
    public void ringsWithToneVibrationPictureAndRisingVolume() throws Exception {
        // The volume starts at 0.05 and, with gradual volume on, is 0.10 after seven seconds. Once
        // gradualVolume is off, it stays at the level it had reached.
        schedule(1, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        View content = screen.findViewById(android.R.id.content);
        assertEquals("Tap to snooze", text(content, R.id.alarmTextTop));
        assertEquals("Swipe up to turn off", text(content, R.id.alarmTextBottom));
        int picture = shadowOf(((ImageView) screen.findViewById(R.id.image)).getDrawable()).getCreatedFromResId();
        // The picture may be any of these five drawables, so the test accepts each of them.
        assertTrue(Set.of(R.drawable.pic1, R.drawable.pic2, R.drawable.pic4, R.drawable.pic5, R.drawable.pic7).contains(picture));

        ShadowMediaPlayer tone = shadowOf(player(screen));
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());
        assertEquals(DataSource.toDataSource(screen, Uri.parse("android.resource://pl.quavelio.gentlealarmclock/raw/soft_bells")),
                tone.getDataSource());
        assertEquals(0.05f, tone.getLeftVolume(), 0.001f);
        assertTrue(shadowOf(vibrator()).isVibrating());
        // The pattern starts vibrating at once, then gives 800 ms on and 550 ms off.
        assertArrayEquals(new long[]{0, 800, 550}, shadowOf(vibrator()).getPattern());

        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(0.10f, tone.getLeftVolume(), 0.001f);
        // The tone (3 s here) starts again each time it ends.
        assertEquals(ShadowMediaPlayer.State.STARTED, tone.getState());

        prefs.edit().putBoolean("gradualVolume", false).commit();
        ShadowLooper.idleMainLooper(7, TimeUnit.SECONDS);
        assertEquals(0.10f, tone.getLeftVolume(), 0.001f);
    }

    @Test
    public void buttonsTurnSingleAlarmOff() throws Exception {
        schedule(0, futureSingle(20));
        // The screen goes through two pause and resume rounds before the click; the turn-off
        // button must still be shown and still turn the alarm off.
        AlarmScreenActivity screen = ring(20).pause().resume().pause().resume().get();
        assertEquals(View.VISIBLE, screen.findViewById(R.id.turnOffButton).getVisibility());
        click(screen.findViewById(R.id.turnOffButton));
        assertTurnedOff(screen, 20);
        assertFalse(shadowOf(vibrator()).isVibrating());
        // Turning off also stops the vibration and releases the wake lock the ring took.
        assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());
    }

    @Test
    public void turningRepeatingAlarmOffSetsItForItsNextDay() throws Exception {
        schedule(0, new Alarm(7, 0, days(2), 0, false, 30, true));
        // The repeating alarm 30 on days(2) rings under code 33. Its entry is cancelled first, so
        // the set check below shows that turning off sets code 33 again for a later day.
        AlarmScreenActivity screen = ring(33).get();
        ((android.app.AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).cancel(scheduled(33).operation);
        // Back counts as turning off; for a repeating alarm that keeps it active.
        screen.onBackPressed();
        assertTrue(screen.isFinishing());
        assertTrue(storedAlarm(30).isActive());
        assertEquals(Set.of(33), scheduledCodes());
    }

    @Test
    public void homeTurnsTheAlarmOff() throws Exception {
        schedule(0, futureSingle(20));
        ActivityController<AlarmScreenActivity> controller = ring(20);
        // userLeaving, which pressing home causes, turns the alarm off the same way the button
        // does.
        controller.userLeaving();
        assertTurnedOff(controller.get(), 20);
    }

    @Test
    public void eachMethodTurnsOffOrSnoozesByItsOwnGesture() throws Exception {
        Consumer<AlarmScreenActivity> tap = screen -> touch(screen, TAP);
        Consumer<AlarmScreenActivity> swipeUp = screen -> touch(screen, SWIPE_UP);
        Consumer<AlarmScreenActivity> swipeDown = screen -> touch(screen, SWIPE_DOWN);
        // Each row is {method, gesture, turned off}, and a row not turned off must be snoozed for
        // the default 5 minutes. Method 1 snoozes on a tap and turns off on a swipe up. Method 2
        // snoozes on a swipe up and turns off on a swipe down, and method 4 turns off on a swipe
        // down. Method 5 turns off on a tap or a two-finger tap, and on method 1 a three-finger
        // tap snoozes like a tap.
        Object[][] cases = {
                {1, tap, false}, {1, swipeUp, true}, {2, swipeUp, false}, {2, swipeDown, true},
                {4, swipeDown, true}, {5, tap, true},
                {5, (Consumer<AlarmScreenActivity>) screen -> fingers(screen, 2), true},
                {1, (Consumer<AlarmScreenActivity>) screen -> fingers(screen, 3), false}};
        int uniqueId = 20;
        for (Object[] c : cases) {
            schedule((Integer) c[0], futureSingle(uniqueId));
            AlarmScreenActivity screen = ring(uniqueId).get();
            ((Consumer<AlarmScreenActivity>) c[1]).accept(screen);
            if ((Boolean) c[2]) {
                assertTurnedOff(screen, uniqueId);
            } else {
                assertSnoozed(screen, uniqueId, 5);
            }
            // Each case takes a fresh id, 20, 30, 40 and so on, so its alarm, entry and snooze
            // notification stay apart from the earlier cases.
            uniqueId += 10;
        }
    }

    @Test
    public void gesturesOfOtherMethodsAreIgnored() throws Exception {
        // Pairs of a method and a gesture that method does not act on; each screen must keep
        // ringing. Method 0 uses buttons, so a tap on the screen does nothing.
        Object[][] cases = {{0, TAP}, {4, SWIPE_UP}, {4, TAP}, {2, TAP}, {5, SWIPE_DOWN}};
        int uniqueId = 20;
        for (Object[] c : cases) {
            schedule((Integer) c[0], futureSingle(uniqueId));
            AlarmScreenActivity screen = ring(uniqueId).get();
            touch(screen, (float[]) c[1]);
            assertFalse(screen.isFinishing());
            assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(screen)).getState());
            uniqueId += 10;
        }
    }

    @Test
    public void tenShakesTurnTheAlarmOff() throws Exception {
        schedule(3, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        assertEquals("Shake the device to turn off", text(screen.findViewById(android.R.id.content), R.id.alarmTextBottom));
        // Each shake is a 15 m/s^2 jolt on x followed by rest. Nine leave the alarm ringing, and
        // the tenth jolt alone turns it off, so the count is of jolts.
        for (int shake = 1; shake <= 9; shake++) {
            accelerate(15, 0, 9.8f);
            accelerate(0, 0, 9.8f);
        }
        assertFalse(screen.isFinishing());
        accelerate(15, 0, 9.8f);
        assertTurnedOff(screen, 20);
    }

    @Test
    public void flipFromTheFirstOrientationTurnsTheAlarmOff() throws Exception {
        schedule(6, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        // Two face-down readings, then a tilted one whose z of 5 is under the threshold either
        // way; none of these turns the alarm off. Turning face up from the first face-down
        // orientation does.
        accelerate(0, 0, -9.8f);
        accelerate(0, 0, -9.8f);
        accelerate(0, 5, 5);
        assertFalse(screen.isFinishing());
        accelerate(0, 0, 9.8f);
        assertTurnedOff(screen, 20);
    }

    @Test
    public void snoozeSetsAlarmAgainAfterTheInterval() throws Exception {
        // The stored snooze interval of 10 minutes replaces the default 5 for the next snooze.
        prefs.edit().putInt("snoozeInterval", 10).commit();
        schedule(0, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        click(screen.findViewById(R.id.snoozeButton));
        assertSnoozed(screen, 20, 10);
    }

    @Test
    public void cancellingEachSnoozeActsOnItsOwnAlarm() throws Exception {
        // The single alarm 20 rings under its id and the repeating alarm 30 under 33; snoozing
        // both posts notifications 40 and 60.
        schedule(0, futureSingle(20), new Alarm(7, 0, days(2), 0, false, 30, true));
        click(ring(20).get().findViewById(R.id.snoozeButton));
        click(ring(33).get().findViewById(R.id.snoozeButton));
        long snoozedTill = scheduled(33).getTriggerAtMs();

        // Cancelling snooze 40 turns the single alarm 20 off for good and leaves snooze 60 and its
        // trigger time as they were.
        notification(40).actions[0].actionIntent.send();
        runStartedServices();
        assertNull(notification(40));
        assertNull(scheduled(20));
        assertFalse(storedAlarm(20).isActive());
        assertNotNull(notification(60));
        assertEquals(snoozedTill, scheduled(33).getTriggerAtMs());

        // Cancelling the repeating alarm's snooze keeps it active but moves code 33 from the
        // snooze time to a ring more than an hour away.
        notification(60).actions[0].actionIntent.send();
        runStartedServices();
        assertNull(notification(60));
        assertNotEquals(snoozedTill, scheduled(33).getTriggerAtMs());
        assertTrue(scheduled(33).getTriggerAtMs() > System.currentTimeMillis() + 60 * MINUTE);
        assertTrue(storedAlarm(30).isActive());
    }

    @Test
    public void cancellingRepeatingSnoozeKeepsAlarmsTurnedOffWhileTheListWasOpen() throws Exception {
        schedule(0, futureSingle(20), new Alarm(7, 0, days(2), 0, false, 30, true));
        // With the main list open, alarm 20 is turned off and alarm 30 snoozed; cancelling that
        // snooze must still leave 20 off.
        Robolectric.buildActivity(MainActivity.class).setup();
        click(ring(20).get().findViewById(R.id.turnOffButton));
        click(ring(33).get().findViewById(R.id.snoozeButton));

        notification(60).actions[0].actionIntent.send();
        runStartedServices();
        assertFalse(storedAlarm(20).isActive());
        assertTrue(storedAlarm(30).isActive());
    }

    @Test
    public void alarmUnansweredFor15MinutesIsTurnedOffAndReportedMissed() throws Exception {
        schedule(0, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        // Fourteen minutes of ringing leave the screen up; the fifteenth turns the alarm off and
        // posts notification 123456789 with the missed-alarm title.
        ShadowLooper.idleMainLooper(14, TimeUnit.MINUTES);
        assertFalse(screen.isFinishing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
        assertTurnedOff(screen, 20);
        assertEquals("You missed an alarm", notification(123456789).extras.getString(Notification.EXTRA_TITLE));
    }

    @Test
    public void missedAlarmIsNotReportedWithNotificationsOff() throws Exception {
        // With notifications off, the timeout still turns the alarm off but posts no missed-alarm
        // notification.
        prefs.edit().putBoolean("notifications", false).commit();
        schedule(0, futureSingle(20));
        AlarmScreenActivity screen = ring(20).get();
        ShadowLooper.idleMainLooper(15, TimeUnit.MINUTES);
        assertTrue(screen.isFinishing());
        assertNull(notification(123456789));
    }

    @Test
    public void secondAlarmWhileRingingIsDismissedAndTheFirstGoesOn() throws Exception {
        schedule(0, futureSingle(20), futureSingle(30));
        ActivityController<AlarmScreenActivity> first = ring(20);
        // Fires alarm 30 while 20 rings; the activity start this causes is handed to the running
        // screen through newIntent.
        scheduled(30).operation.send();
        ShadowLooper.idleMainLooper();
        first.newIntent(shadowOf(app).getNextStartedActivity());

        // The second alarm is dropped, stored off and removed from AlarmManager, while alarm 20
        // stays active and its tone keeps playing.
        assertFalse(storedAlarm(30).isActive());
        assertNull(scheduled(30));
        assertTrue(storedAlarm(20).isActive());
        assertFalse(first.get().isFinishing());
        assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player(first.get())).getState());
    }
}
