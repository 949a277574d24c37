package pl.quavelio.gentlealarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;

import java.util.HashSet;
import java.util.Set;

/**
 * Started after boot. It registers every active alarm with AlarmManager again from the stored
 * JSON, then rewrites the stored set.
 */
public class AfterBootSettingService extends Service {

    Context context = this;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread, so reading, parsing and scheduling run on a
        // separate thread.
        Runnable r = new Runnable() {
            @Override
            public void run() {
                AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
                Intent alarmIntent = new Intent(getApplicationContext(), MyReceiver.class);
                SharedPreferences sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);

                //Get saved list of alarms from SharedPreferences
                Set<String> setOfAlarms = sharedPref.getStringSet("setSP", null);

                //Create new set of alarms and migrate there all alarms
                //(single alarms whose time has already passed are stored as inactive)
                Set<String> newSetOfAlarms = new HashSet<>();

                //If the list of alarms is not empty
                if (setOfAlarms != null) {

                    // The stored set is null when the key was never written. Then nothing is
                    // scheduled and an empty set is stored.
                    for (String item : setOfAlarms) {
                        Alarm alarm = MyApplication.getGson().fromJson(item, Alarm.class);
                        // Inactive alarms are copied unchanged, so the rewritten set has as many
                        // entries as the stored one.
                        if (alarm.isActive()) { //if alarm is active

                            if (alarm.isSingle()) { //if alarm is single

                                //Set alarm
                                //DAILY REPEATING NOT NEEDED CASE
                                Bundle bundle = new Bundle();
                                bundle.putInt("alarmToneNumber", alarm.getAlarmToneNumber());
                                bundle.putBoolean("vibrationOn", alarm.isVibrationOn());
                                bundle.putString("objectString", item);
                                bundle.putInt("uniqueId", alarm.getUniqueId());
                                alarmIntent.putExtras(bundle);
                                long millis = alarm.getMillis();

                                // Only a single alarm whose stored time is still ahead is
                                // scheduled again. One whose time passed meanwhile is kept, but is
                                // re-serialized with isActive false.
                                if (millis > System.currentTimeMillis()) { //if millis is in the future
                                    // The request code is the plain uniqueId, as in setSingleAlarm
                                    // and cancelAlarm, so a later cancel matches this
                                    // PendingIntent.
                                    int id = alarm.getUniqueId(); //get unique id for this particular alarm, id will be constant for the alarm
                                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
                                    // Opens MainActivity when the user taps the system's
                                    // alarm-clock info.
                                    PendingIntent pendingIntent2 = PendingIntent.getActivity (context, 0, new Intent(context, MainActivity.class), 0);
                                    AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(millis, pendingIntent2);
                                    alarmManager.setAlarmClock(ac, pendingIntent);

                                    newSetOfAlarms.add(item);
                                } else {//millis is NOT in the future
                                    alarm.setActive(false);
                                    String newItem = MyApplication.getGson().toJson(alarm);
                                    newSetOfAlarms.add(newItem);
                                }

                            } else {//repeating alarm

                                for (int i = 0; i < alarm.getDays().size(); i++) {
                                    AlarmScheduler.setRepeatingAlarm(alarm, context, false); //set repeating alarm
                                }

                                //Add alarm object to new set of alarms
                                newSetOfAlarms.add(item);

                            }
                        } else { //alarm is NOT active
                            //Add alarm object to new set of alarms
                            newSetOfAlarms.add(item);
                        }
                    }
                }

                //Overwrite old set of alarms with new one
                SharedPreferences.Editor editor;
                editor = sharedPref.edit();
                // The key is removed and committed before the new set is written. commit() blocks,
                // which is acceptable on this worker thread.
                editor.remove("setSP");
                editor.commit();
                editor.putStringSet("setSP", newSetOfAlarms);
                editor.commit();

                //initiate notifications service
                Intent serviceIntentNotification = new Intent(context, NextAlarmNotificationService.class);
                // Started after the final commit, so the service reads the rewritten set. Here it
                // runs regardless of the notifications preference.
                startService(serviceIntentNotification);
                // The work is done, so the service stops itself.
                stopSelf(startId);
            }

        };
        Thread thread = new Thread(r);
        thread.start();

        // If the process is killed, the system may restart the service with a null intent. The
        // intent is not read.
        return START_STICKY;
    }
}
