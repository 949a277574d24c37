package pl.quavelio.gentlealarmclock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.support.v7.app.NotificationCompat;

import java.util.Calendar;

/**
 * Started after every change of the schedule. Every alarm of the app is set as an alarm clock, so
 * AlarmManager's next alarm clock is the nearest active alarm. While "notifications" is on, an
 * ongoing notification tells when it rings; otherwise, or with no alarm set, it is removed.
 */
public class NextAlarmNotificationService extends Service {

    // createSnoozedAlarmNotification cancels the same id before it shows a snooze.
    static final int NOTIFICATION_ID = 23456789;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        SharedPreferences sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", MODE_PRIVATE);
        NotificationManager notMan = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        AlarmManager.AlarmClockInfo nextAlarm = alarmManager.getNextAlarmClock();

        if (sharedPref.getBoolean("notifications", true) && nextAlarm != null) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(nextAlarm.getTriggerTime());
            PendingIntent penInt = PendingIntent.getActivity(this, 4, new Intent(this, MainActivity.class), 0);
            NotificationCompat.Builder notification = new NotificationCompat.Builder(this);
            notification.setOngoing(true);
            notification.setSmallIcon(R.drawable.ic_alarm_on_black_24dp);
            notification.setContentTitle(getResources().getString(R.string.next_alarm));
            notification.setContentText(AlarmScheduler.getTextTime(cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE)));
            notification.setContentIntent(penInt);
            notMan.notify(NOTIFICATION_ID, notification.build());
        } else {
            notMan.cancel(NOTIFICATION_ID);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }
}
