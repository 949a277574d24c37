package pl.quavelio.gentlealarmclock;

import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.util.ArrayList;
import java.util.Set;

public class CancellingSnoozeFromNotification extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * Cancelling a snoozed alarm from its notification.
     * The alarm info comes in the extras put when building the notification.
     * Here notification must be turned off and alarm
     * must be setted next time to ring again if is not single.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // When the system restarts this sticky service, the intent is null and nothing is done.
        if (intent != null) {
            Bundle bundle = intent.getExtras();
            int uniqueId = bundle.getInt("uniqueId");
            String alarmString = bundle.getString("objectString");
            Alarm fromStringAlarm = MyApplication.getGson().fromJson(alarmString, Alarm.class);
            NotificationManager notMan = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

            // Uses the same doubled id as createSnoozedAlarmNotification.
            notMan.cancel(uniqueId * 2);
            SharedPreferences sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", MODE_PRIVATE);

            Set<String> setCopy = sharedPref.getStringSet("setSP", null);
            SharedPreferences.Editor editor = sharedPref.edit();
            if(fromStringAlarm.isSingle()) {
                AlarmScheduler.cancelAlarm(fromStringAlarm, this);

                // unactive a single alarm, so its value in set with alarms is updated.
                setCopy.remove(alarmString);
                fromStringAlarm.setActive(false);
                alarmString = MyApplication.getGson().toJson(fromStringAlarm);
                setCopy.add(alarmString);

                editor.remove("setSP");
                editor.putStringSet("setSP", setCopy);
                editor.commit();
                // MainActivity.list is rebuilt from the set just committed, so it shows the alarm
                // as inactive.
                if(MainActivity.list == null) {
                    MainActivity.list = new ArrayList<>();
                    MainActivity.list.addAll(sharedPref.getStringSet("setSP", null));
                }
                else {
                    MainActivity.list.clear();
                    MainActivity.list.addAll(sharedPref.getStringSet("setSP", null));
                }
            }
            else {
                AlarmScheduler.cancelAlarm(fromStringAlarm, this);
                AlarmScheduler.setRepeatingAlarm(fromStringAlarm, this, false);
                // updateSharedPref below writes MainActivity.list, so it is rebuilt from the stored
                // set as above: it is null when the main screen never ran in this process, and may
                // be older than the set.
                if (MainActivity.list == null)
                    MainActivity.list = new ArrayList<>();
                MainActivity.list.clear();
                MainActivity.list.addAll(setCopy);
            }
            AlarmScheduler.updateSharedPref();
            startService(new Intent(this, NextAlarmNotificationService.class));
        }
        return START_STICKY;
    }
}
