/*
 * Shows the full-screen alarm when an alarm fires. It reads the alarm's tone, vibration flag, JSON
 * and id from the launching intent, plays the tone on the alarm stream with optional vibration,
 * and listens for the gesture or the buttons chosen in preferences. Every gesture, button, back,
 * home or timeout path ends in turnOffAlarm or snoozeAlarm. These stop the sensors, the timer, the
 * player, vibration and the wake lock, then save or reschedule the alarm and close the task.
 * MyCounter raises the volume every seven seconds and turns the alarm off after fifteen minutes.
 */
package pl.quavelio.gentlealarmclock;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.PowerManager;
import android.os.Vibrator;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.app.NotificationCompat;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.github.nisrulz.sensey.FlipDetector;
import com.github.nisrulz.sensey.Sensey;
import com.github.nisrulz.sensey.ShakeDetector;
import com.github.nisrulz.sensey.TouchTypeDetector;

import java.io.IOException;
import java.util.Calendar;
import java.util.Random;
import java.util.Set;

import mehdi.sakout.fancybuttons.FancyButton;

public class AlarmScreenActivity extends AppCompatActivity {
    /**
     * Created in onCreate and given its tone by playSound. It is released by turnOffAlarm or
     * snoozeAlarm, which receive it as a parameter that shadows this field.
     */
    private MediaPlayer mPlayer;
    /**
     * Started once in onCreate; both exit paths cancel it so onFinish cannot turn off an alarm
     * that is already closed.
     */
    private MyCounter counter;

    private Vibrator vibrator;
    private NotificationManager notMan;

    private boolean isVibrationOn;
    /**
     * JSON form of the ringing Alarm, parsed with Gson when the alarm is turned off or snoozed. It
     * must equal the entry stored in the "setSP" set, because that entry is removed by exact
     * string match.
     */
    private String alarmString;
    private int alarmToneNumber;
    private int uniqueId;
    private int snoozeInterval;
    /**
     * Orientation seen by the first flip event; the second flip listener compares later events
     * against it.
     */
    private boolean isFaceUp;
    private Context context;
    /**
     * Counts shake events in shake mode; ten of them turn the alarm off.
     */
    private int shakeCounter;
    private SharedPreferences sharedPref;
    private PowerManager.WakeLock wakeLock;
    /**
     * Fifteen minutes. MyCounter turns the alarm off when this runs out, and
     * createMissedAlarmNotification subtracts it to show the firing time.
     */
    final private int millisBeforeAlarmDismissed = 15 * 60 * 1000;
    private FlipDetector.FlipListener flipListener, flipListener2;
    private ShakeDetector.ShakeListener shakeListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", MODE_PRIVATE);
        context = this;
        notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        shakeCounter = 0;
        // Values 0 to 2 pick their own theme; the default 3 and any unknown value fall to the navy
        // theme. setTheme runs before setContentView so the layout is inflated with it.
        int chosenTheme = sharedPref.getInt("theme", 3);
        if(chosenTheme == 0) {
            setTheme(R.style.AppTheme_NoActionBar);
        }
        else if(chosenTheme == 1) {
            setTheme(R.style.DarkAppTheme_NoActionBar);
        }
        else if(chosenTheme == 2) {
            setTheme(R.style.BrightAppTheme_NoActionBar);
        }
        else {
            setTheme(R.style.NavyAppTheme_NoActionBar);
        }
        setContentView(R.layout.activity_alarm_screen);

        View decorView = getWindow().getDecorView();
        // Sticky immersive mode hides the status and navigation bars, and swipes only show them
        // for a moment, so they do not cover the gesture area.
        decorView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);

        PowerManager powerManager = (PowerManager) getApplicationContext().getSystemService(Context.POWER_SERVICE);
        wakeLock = powerManager.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK | PowerManager.ACQUIRE_CAUSES_WAKEUP
                | PowerManager.ON_AFTER_RELEASE, "MyWakeLock");
        // Not reference counted: onResume acquires it on every resume, and one release frees it.
        wakeLock.setReferenceCounted(false);

        // Chooses the input mode: 1 tap snoozes and swipe up turns off; 2 swipe up snoozes and
        // swipe down turns off; 3 shake; 4 swipe down; 5 tap; 6 flip. The default 0 and any other
        // value show the two buttons instead.
        final int methodNum = sharedPref.getInt("method", 0);
        TextView alarmTextTop = (TextView) findViewById(R.id.alarmTextTop);
        TextView alarmTextBottom = (TextView) findViewById(R.id.alarmTextBottom);
        if (methodNum == 1) {
            alarmTextTop.setText(getResources().getString(R.string.tap_to_snooze));
            alarmTextBottom.setText(getResources().getString(R.string.swipe_up_to_turn_off));

        } else if (methodNum == 2) {
            alarmTextTop.setText(getResources().getString(R.string.swipe_up_to_snooze));
            alarmTextBottom.setText(getResources().getString(R.string.swipe_down_to_turn_off));
        } else if (methodNum == 3) {
            // Modes 3 to 6 set only the bottom text, because they offer no snooze.
            alarmTextBottom.setText(getResources().getString(R.string.shake_to_turn_off));
        }
        else if(methodNum == 4) {
            alarmTextBottom.setText(getResources().getString(R.string.swipe_down_to_turn_off));
        }
        else if (methodNum == 5) {
            alarmTextBottom.setText(getResources().getString(R.string.tap_to_turn_off));
        }
        else if(methodNum == 6) {
            alarmTextBottom.setText(getResources().getString(R.string.flip_device_to_turn_off));
        }
        else {
            LayoutInflater inflater = getLayoutInflater();
            View view = inflater.inflate(R.layout.activity_alarm_screen, null);
            View relLay = view.findViewById(R.id.relLayWithButtons);
            FancyButton snoozeButton = (FancyButton)findViewById(R.id.snoozeButton);
            FancyButton turnOffButton = (FancyButton)findViewById(R.id.turnOffButton);

            relLay.bringToFront();
            // The buttons are visible only in this mode; touch detection still runs here, but none
            // of its callbacks match the default mode, so gestures are ignored.
            snoozeButton.setVisibility(View.VISIBLE);
            turnOffButton.setVisibility(View.VISIBLE);
            snoozeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    snoozeAlarm(mPlayer);
                }
            });
            turnOffButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    turnOffAlarm(mPlayer);
                }
            });
        }

        // Must run before any detector is started below.
        Sensey.getInstance().init(context);
        // First stage of flip mode. Whatever orientation is reported first is recorded, and
        // detection hands over to flipListener2. For example, a face-up first report sets
        // isFaceUp, and a later face-down report turns the alarm off.
        flipListener = new FlipDetector.FlipListener() {
            @Override
            public void onFaceUp() {
                isFaceUp = true;
                Sensey.getInstance().stopFlipDetection(flipListener);
                Sensey.getInstance().startFlipDetection(flipListener2);
            }

            @Override
            public void onFaceDown() {
                isFaceUp = false;
                Sensey.getInstance().stopFlipDetection(flipListener);
                Sensey.getInstance().startFlipDetection(flipListener2);
            }
        };
        // Turns off only on a report opposite to the recorded one, so a repeat of the starting
        // orientation does nothing.
        flipListener2 = new FlipDetector.FlipListener() {
            @Override
            public void onFaceUp() {
                if (!isFaceUp)
                    turnOffAlarm(mPlayer);
            }

            @Override
            public void onFaceDown() {
                if (isFaceUp)
                    turnOffAlarm(mPlayer);
            }
        };
        shakeListener = new ShakeDetector.ShakeListener() {
            @Override
            public void onShakeDetected() {
                shakeCounter++;
                // The counter resets after turning off, so a late shake event has to count to ten
                // again.
                if(shakeCounter >= 10){
                    turnOffAlarm(mPlayer);
                    shakeCounter = 0;
                }
            }
        };


        // One listener serves modes 1, 2, 4 and 5. Each callback checks methodNum, so in any other
        // mode it does nothing.
        final TouchTypeDetector.TouchTypListener touchTypListener = new TouchTypeDetector.TouchTypListener() {
            @Override
            public void onTwoFingerSingleTap() {
                if(methodNum == 1)
                    snoozeAlarm(mPlayer);
                else if(methodNum == 5)
                    turnOffAlarm(mPlayer);

            }

            @Override
            public void onThreeFingerSingleTap() {
                if(methodNum == 1)
                    snoozeAlarm(mPlayer);
                else if(methodNum == 5)
                    turnOffAlarm(mPlayer);
            }

            @Override
            public void onDoubleTap() {
                if(methodNum == 1)
                    snoozeAlarm(mPlayer);
                else if(methodNum == 5)
                    turnOffAlarm(mPlayer);
            }

            @Override
            public void onScroll(int scrollDirection) {
                switch (scrollDirection) {
                    case 1: // scroll up
                        if(methodNum == 1)
                            turnOffAlarm(mPlayer);
                        else if(methodNum == 2)
                            snoozeAlarm(mPlayer);
                        break;
                    case 3: // scroll down
                        if(methodNum == 2 || methodNum == 4)
                            turnOffAlarm(mPlayer);
                        break;
                }
            }

            @Override
            public void onSingleTap() {
                if(methodNum == 1)
                    snoozeAlarm(mPlayer);
                else if(methodNum == 5)
                    turnOffAlarm(mPlayer);
            }

            @Override
            public void onSwipe(int swipeDirection) {
                switch (swipeDirection) {
                    case 5: // swipe up
                        if(methodNum == 1)
                            turnOffAlarm(mPlayer);
                        else if(methodNum == 2)
                            snoozeAlarm(mPlayer);
                        break;
                    case 7: // swipe down
                        if(methodNum == 2 || methodNum == 4)
                            turnOffAlarm(mPlayer);
               }
            }

            @Override
            public void onLongPress() {

            }

        };
        // Exactly one detector is started, and the shake detector is passed 3 as its threshold.
        // The stop calls in turnOffAlarm and onDestroy cover all three kinds, whichever was
        // started.
        if (methodNum == 3)
            Sensey.getInstance().startShakeDetection(3, shakeListener);
        else if(methodNum == 6)
            Sensey.getInstance().startFlipDetection(flipListener);
        else
            Sensey.getInstance().startTouchTypeDetection(touchTypListener);

        vibrator = (Vibrator) getApplicationContext().getSystemService(Context.VIBRATOR_SERVICE);

        // Runs for 900000 ms in total, with a tick every 7000 ms.
        counter = new MyCounter(millisBeforeAlarmDismissed, 7000); // functionality of increasing ringtone volume
        counter.start();

        // The launching intent must carry all four extras; snoozeAlarm puts the same four on its
        // re-fire intent.
        Bundle bundle = getIntent().getExtras();
        this.alarmToneNumber = bundle.getInt("alarmToneNumber");
        this.isVibrationOn = bundle.getBoolean("vibrationOn");
        this.alarmString = bundle.getString("objectString");
        this.uniqueId = bundle.getInt("uniqueId");

        // One of five pictures is chosen at random each time the screen opens.
        int[] graphics = {R.drawable.pic1, R.drawable.pic2, R.drawable.pic4, R.drawable.pic5, R.drawable.pic7};
        Random random = new Random();
        ImageView image = (ImageView) findViewById(R.id.image);
        int randomGraphic = random.nextInt(graphics.length);
        image.setImageResource(graphics[randomGraphic]);
        image.setScaleType(ImageView.ScaleType.CENTER_CROP);
        // The default snooze length is 5 minutes, used both for rescheduling and for the time
        // shown in the snooze notification.
        snoozeInterval = sharedPref.getInt("snoozeInterval", 5);

        // Created before playSound so setDataSource has a player, and so the exit paths always
        // have one to release.
        mPlayer = new MediaPlayer();
        String[] alarmToneChoices = getApplicationContext().getResources().getStringArray(R.array.alarm_tone_choices);
        if (isVibrationOn)
            vibrator.vibrate(new long[]{0, 800, 550}, 0); // no delay, vibrate 800 ms, pause 550 ms, repeated from the start
        // A tone number of -1 means no sound; any other value indexes the tone names in
        // alarm_tone_choices.
        if (alarmToneNumber != -1) {
            String alarmTone = alarmToneChoices[alarmToneNumber];
            try {
                playSound(this, alarmTone);
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public boolean dispatchTouchEvent(MotionEvent event) {
        // Sensey's touch detector gets only the events forwarded here, so without this call the
        // tap and swipe modes never fire.
        Sensey.getInstance().setupDispatchTouchEvent(event);
        return super.dispatchTouchEvent(event);
    }

    /**
     * Setting up a MediaPlayer. Music is taken from the app's raw resources
     * and playback starts only when the alarm stream is not muted.
     */
    public void playSound(Context contex, String alarmTone)
            throws IllegalArgumentException, SecurityException, IllegalStateException, IOException {
        // The tone name is a raw resource name resolved inside this app's package.
        Uri uri = Uri.parse("android.resource://pl.quavelio.gentlealarmclock/raw/" + alarmTone);
        mPlayer.setDataSource(contex, uri);
        final AudioManager audioManager = (AudioManager) contex.getSystemService(Context.AUDIO_SERVICE);

        // If the alarm stream volume is zero, the data source is set but the player is never
        // prepared or started, so only vibration, if any, wakes the user.
        if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
            playerStart();
        }
    }

    @Override
    protected void onResume() {
        // These flags let the screen turn on and show over the lock screen, and keep it on while
        // ringing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD |
                WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON |
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON | WindowManager.LayoutParams.FLAG_ALLOW_LOCK_WHILE_SCREEN_ON);
        // Paired with the isHeld checks in turnOffAlarm, snoozeAlarm and onDestroy, so whichever
        // runs first frees the lock.
        wakeLock.acquire();
        super.onResume();
    }

    @Override
    /**
     * The player may already have been released by turnOffAlarm or snoozeAlarm,
     * in which case calling it throws.
     */
    protected void onDestroy() {

        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying())
                    mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
                mPlayer = new MediaPlayer();
                if (mPlayer.isPlaying())
                    mPlayer.stop();
                mPlayer.release();
            }
        }
        Sensey.getInstance().stopFlipDetection(flipListener);
        Sensey.getInstance().stopFlipDetection(flipListener2);
        Sensey.getInstance().stopShakeDetection(shakeListener);
        Sensey.getInstance().stopTouchTypeDetection();
        if (wakeLock.isHeld())
            wakeLock.release();
        super.onDestroy();
    }

    public void playerStart() {
        try {
            // The stream type is set before preparing, so the tone follows the alarm volume rather
            // than the media volume.
            mPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);
            // The prepared listener is registered before prepareAsync so the start callback cannot
            // be missed; playback begins only once preparation finishes.
            mPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mPlayer) {
                    mPlayer.start();
                }
            });
            mPlayer.prepareAsync();
            mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

                @Override
                public void onCompletion(MediaPlayer mediaPlayer) {
                    // Restarting on completion loops the tone until the alarm is turned off or
                    // snoozed.
                    mPlayer.start();
                }
            });
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * This inner class defines functionality of gradual culumation of volume
     * and also dismissing an alarm when is not turned off
     * after some period of time.
     * Volume is increased starting with 5% to 100% (20 x 5%).
     */
    public class MyCounter extends CountDownTimer {
        /**
         * The volume percentage; it starts at 5 and rises by 5 per tick.
         */
        int increase = 5;

        public MyCounter(long millisInFuture, long countDownInterval) {
            super(millisInFuture, countDownInterval);
        }

        @Override
        public void onTick(long millisUntilFinished) {
            // With gradual volume on, the first tick sets 5%, and the 20th tick reaches 100% about
            // 133 s later (19 intervals of 7 s). Later ticks keep setting 1.0. With it off, the
            // volume is never changed here.
            if (sharedPref.getBoolean("gradualVolume", true)) {
                if (increase <= 100) {
                    mPlayer.setVolume((float) increase * 0.01f, (float) increase * 0.01f);
                    if (increase < 100)
                        increase += 5;
                }
            }
        }

        @Override
        public void onFinish() {
            // Reached only when the full fifteen minutes pass with no turn off or snooze, since
            // both cancel the counter.
            if(sharedPref.getBoolean("notifications", true))
                createMissedAlarmNotification();
            // A missed alarm is then handled like a manual turn off, so a single alarm becomes
            // inactive and a repeating one is set again.
            turnOffAlarm(mPlayer);
        }
    }

    /**
     * Creating a notification that informs user that he missed an alarm.
     * The content text is the time when the alarm fired, 15 minutes before
     * it was dismissed automatically.
     */
    public void createMissedAlarmNotification() {
        NotificationCompat.Builder notification;
        notification = new NotificationCompat.Builder(this);
        notification.setAutoCancel(true);
        notification.setSmallIcon(R.drawable.ic_alarm_off_black_24dp);
        notification.setWhen(System.currentTimeMillis());
        notification.setContentTitle(getResources().getString(R.string.you_missed_an_alarm));
        notification.setPriority(Notification.PRIORITY_MAX);
        // Auto-cancelled and one-shot, so a tap opens the main screen once and removes the notice.
        notification.setColor(context.getResources().getColor(R.color.dRed));

        // Valid only when this is built at the timeout.
        long alarmTime = System.currentTimeMillis() - millisBeforeAlarmDismissed;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(alarmTime);
        notification.setContentText(AlarmScheduler.getTextTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent penInt = PendingIntent.getActivity(this, 1, intent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.setContentIntent(penInt);
        // The fixed id makes a later missed alarm replace an earlier notice instead of adding
        // another.
        notMan.notify(123456789, notification.build());
    }

    /**
     * Creating a snoozed alarm notification. The id of the notification
     * is equal to id of alarm increased two times. So if we snooze alarm with id = 15,
     * we give a notification id = 30.
     * @param alarmId id of the snoozed alarm
     */
    public void createSnoozedAlarmNotification(int alarmId) {
        final int notificationId = 2 * alarmId;

        Intent intent = new Intent(this, MainActivity.class);
        PendingIntent penInt = PendingIntent.getActivity(this, 2, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
        // Ongoing and not auto-cancelled, so it stays until turnOffAlarm, onNewIntent or the
        // Cancel action removes it by id.
        notification.setAutoCancel(false);
        notification.setOngoing(true);
        notification.setSmallIcon(R.drawable.ic_alarm_on_black_24dp);
        notification.setWhen(0);
        notification.setContentTitle(getResources().getString(R.string.alarm_snoozed_till));
        notification.setPriority(Notification.PRIORITY_MAX);
        notification.setColor(context.getResources().getColor(R.color.yellow));

        Intent cancelIntent = new Intent(this, CancellingSnoozeFromNotification.class);
        Bundle snoozedObjects = new Bundle();
        snoozedObjects.putInt("alarmToneNumber", alarmToneNumber);
        snoozedObjects.putBoolean("vibrationOn", isVibrationOn);
        snoozedObjects.putString("objectString", alarmString);
        snoozedObjects.putInt("uniqueId", alarmId);
        cancelIntent.putExtras(snoozedObjects);
        // PendingIntent equality ignores extras, so each snooze notification's id is its request
        // code; FLAG_UPDATE_CURRENT then overwrites the extras of that alarm's own earlier snooze.
        PendingIntent cancelPenInt = PendingIntent.getService(this, notificationId, cancelIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
        notification.addAction(R.drawable.ic_alarm_off_black_24dp, getResources().getString(R.string.cancel), cancelPenInt);

        // Shows the expected ring time. For example, a 5-minute snooze at 06:58 shows 07:03.
        long alarmTime = System.currentTimeMillis() + snoozeInterval * 60 * 1000;
        Calendar cal = Calendar.getInstance();
        cal.setTimeInMillis(alarmTime);
        notification.setContentText(AlarmScheduler.getTextTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));

        notification.setContentIntent(penInt);
        // The general next-alarm notice is removed while the snooze notice is shown; turnOffAlarm
        // restarts NextAlarmNotificationService to post fresh information.
        notMan.cancel(NextAlarmNotificationService.NOTIFICATION_ID);
        notMan.notify(notificationId, notification.build());
    }

    /**
     * Turning off an alarm.
     * 1) If we have alarm that is not repeating we have to deactivate single alarm.
     * 2) This means set it active = false and update sharedPreferences.
     * 3) Snoozed alarm notifications use the alarm id multiplied by 2.
     * 4) If we have repeating alarm we set another repeating alarm.
     * 5) We have to update next alarm notification service to refresh information about next alarm
     */
    public void turnOffAlarm(MediaPlayer mPlayer) {
        notMan.cancel(uniqueId * 2);
        // Detection stops first, so no further gesture can call back into this method while it
        // runs.
        Sensey.getInstance().stopFlipDetection(flipListener);
        Sensey.getInstance().stopFlipDetection(flipListener2);
        Sensey.getInstance().stopShakeDetection(shakeListener);
        Sensey.getInstance().stopTouchTypeDetection();

        // Cancelling the counter stops further volume ticks and keeps onFinish from calling this
        // method again.
        counter.cancel();
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying())
                    mPlayer.stop();
            } catch (Exception e) {
            }
        }
        mPlayer.release();
        if (vibrator != null)
            vibrator.cancel();

        if (wakeLock.isHeld())
            wakeLock.release();

        // Cancels the snooze notice once more using the id inside the alarm JSON, the id
        // createSnoozedAlarmNotification used.
        Alarm fromStringAlarm = MyApplication.getGson().fromJson(alarmString, Alarm.class);
        notMan.cancel(fromStringAlarm.getUniqueId() * 2);

        if (fromStringAlarm.isSingle()) {
            AlarmScheduler.cancelAlarm(fromStringAlarm, this);
            // The old JSON string is removed and the inactive version added. For example, an entry
            // with active true is replaced by the same alarm with active false.
            Set<String> setCopy = sharedPref.getStringSet("setSP", null);
            setCopy.remove(alarmString);
            fromStringAlarm.setActive(false);
            alarmString = MyApplication.getGson().toJson(fromStringAlarm);
            setCopy.add(alarmString);

            SharedPreferences.Editor editor = sharedPref.edit();
            // The key is removed and committed before the new set is put, so the stored value is
            // written again.
            editor.remove("setSP");
            editor.commit();
            editor.putStringSet("setSP", setCopy);
            editor.commit();
        }
        else {
            AlarmScheduler.cancelAlarm(fromStringAlarm, context);
            // Cancelling and then setting the repeating alarm schedules its next occurrence.
            AlarmScheduler.setRepeatingAlarm(fromStringAlarm, context, false);
        }
        // Refreshes the next-alarm notice now that this alarm's state changed.
        startService(new Intent(this, NextAlarmNotificationService.class));
        // Closes this task's activities; onDestroy then runs its own cleanup against the already
        // released player.
        finishAffinity();
    }

    /**
     * After clicking snooze the tone stops and the same alarm, with the same id,
     * is scheduled to fire again after the snooze interval.
     */
    public void snoozeAlarm(MediaPlayer mPlayer) {
        // Snooze is reachable only in the button mode and modes 1 and 2, which use touch detection
        // alone, so only that detector is stopped here; onDestroy stops the rest.
        Sensey.getInstance().stopTouchTypeDetection();
        counter.cancel();
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying())
                    mPlayer.stop();
            } catch (Exception e) {
            }
        }
        mPlayer.release();
        vibrator.cancel();

        if (wakeLock.isHeld())
            wakeLock.release();
        Alarm fromStringAlarm = MyApplication.getGson().fromJson(alarmString, Alarm.class);
        AlarmManager manager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        Intent myIntent = new Intent(getApplicationContext(), MyReceiver.class);
        // The notice is built before finishAffinity, while this activity can still read its
        // resources and fields.
        createSnoozedAlarmNotification(fromStringAlarm.getUniqueId());
        Bundle bundle = new Bundle();
        bundle.putInt("alarmToneNumber", alarmToneNumber);
        bundle.putBoolean("vibrationOn", isVibrationOn);
        // The re-fire intent carries the same four extras read in onCreate, so the snoozed alarm
        // rings with the same tone, vibration and alarm data.
        bundle.putString("objectString", alarmString);
        bundle.putInt("uniqueId", uniqueId);
        myIntent.putExtras(bundle);
        // With the default 5-minute interval this is now plus 300000 ms.
        long millis = System.currentTimeMillis() + snoozeInterval * 60000;
        // Uses uniqueId as the request code, so setAlarmClock replaces any alarm already set with
        // an equal PendingIntent for this receiver.
        PendingIntent pi = PendingIntent.getBroadcast(getApplicationContext(), uniqueId, myIntent, 0);
        Intent tempIntent = new Intent(this, MainActivity.class);
        PendingIntent penInt = PendingIntent.getActivity(this, 0, tempIntent, 0);
        // The system shows this pending intent for the scheduled alarm clock; it opens the main
        // screen.
        AlarmManager.AlarmClockInfo alarmClockInfo = new AlarmManager.AlarmClockInfo(millis, penInt);
        manager.setAlarmClock(alarmClockInfo, pi);
        finishAffinity();
    }

    @Override
    /**
     * An alarm delivered while this screen is already showing is dismissed:
     * its schedule is cancelled, a single alarm is stored as inactive
     * and a repeating one is set again.
     */
    protected void onNewIntent(Intent intent) {
        // This local variable shadows the field, so only the newly delivered alarm is changed
        // while the ringing one keeps its own state.
        String alarmString = intent.getExtras().getString("objectString");
        Alarm fromStringAlarm = MyApplication.getGson().fromJson(alarmString, Alarm.class);
        AlarmScheduler.cancelAlarm(fromStringAlarm, context);
        // Removes any snooze notice of the new alarm, which uses twice its id.
        notMan.cancel(fromStringAlarm.getUniqueId() * 2);

        if (fromStringAlarm.isSingle()) {

            Set<String> setCopy = sharedPref.getStringSet("setSP", null);
            setCopy.remove(alarmString);
            fromStringAlarm.setActive(false);
            alarmString = MyApplication.getGson().toJson(fromStringAlarm);
            setCopy.add(alarmString);
            SharedPreferences.Editor editor = sharedPref.edit();
            editor.remove("setSP");
            editor.commit();
            editor.putStringSet("setSP", setCopy);
            editor.commit();
        } else
            AlarmScheduler.setRepeatingAlarm(fromStringAlarm, context, false);
        // The activity's own intent is not replaced here, so the current screen keeps the extras
        // it was started with.
        super.onNewIntent(intent);
    }

    @Override
    /**
     * Pushing a back button is the same to pressing turnOff button.
     */
    public void onBackPressed() {
        // Back is handled as a turn off, not a snooze.
        turnOffAlarm(mPlayer);
    }

    @Override
    /**
     * When you press a Home button - the same result is as you would pressed back button.
     */
    protected void onUserLeaveHint() {
        // Turning off here covers the home button, so the alarm cannot keep ringing behind another
        // app.
        turnOffAlarm(mPlayer);
        super.onUserLeaveHint();
    }
}
