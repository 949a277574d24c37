package pl.quavelio.gentlealarmclock;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.format.DateFormat;
import android.view.Gravity;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.HashSet;

/**
 * Request codes: a single alarm uses uniqueId, and a repeating one uses uniqueId + i + 1 for day
 * index i. cancelAlarm must compute the same codes.
 */
public class AlarmScheduler {

    //single, one-time (not repeating) alarm
    public static void setSingleAlarm(Alarm alarm, Context context, int positionInList) {

        //set calendar to calculate time of first valid alarm
        Calendar calendar = Calendar.getInstance();

        //if hour set on alarm is smaller than present hour move alarm to the next day
        if (alarm.getHour() < calendar.get(Calendar.HOUR_OF_DAY)) { //should go to the next day?
            // Adding 1 to DAY_OF_WEEK moves the date one day forward, rolling month and year as
            // needed.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }

        //if hour set on alarm is equal to present hour and minutes set on alarm <= present minutes move alarm to the next day
        else if ((alarm.getHour() == calendar.get(Calendar.HOUR_OF_DAY)) && (alarm.getMinutes() <= calendar.get(Calendar.MINUTE))) { //should go to the next day?
            // A matching minute also goes to tomorrow. At 14:30, an alarm for 14:30 is set for
            // tomorrow, while one for 14:31 stays today.
            calendar.add(Calendar.DAY_OF_WEEK, 1);
        }


        //set selected by user hour and minute
        calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
        calendar.set(Calendar.MINUTE, alarm.getMinutes());
        calendar.set(Calendar.SECOND, 0);

        long millis = calendar.getTimeInMillis();

        //update the date section of the Static List
        alarm.setMillis(millis); //set millis time in Alarm object
        // positionInList must be a valid index of MainActivity.list.
        MainActivity.list.set(positionInList, MyApplication.getGson().toJson(alarm));

        //update SharedPreference
        updateSharedPref();

        //set the calculated time as alarm
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MyReceiver.class);

        int id = alarm.getUniqueId(); //get unique id for this particular alarm, id will be constant for the alarm

        Bundle bundle = new Bundle();
        bundle.putInt("alarmToneNumber", alarm.getAlarmToneNumber());
        bundle.putBoolean("vibrationOn", alarm.isVibrationOn());
        bundle.putString("objectString", MyApplication.getGson().toJson(alarm));
        bundle.putInt("uniqueId", id);
        alarmIntent.putExtras(bundle);

        // Extras take no part in PendingIntent matching, so cancelAlarm's intent without extras
        // still matches this one.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
        PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
        AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(millis, pendingIntent2);
        alarmManager.setAlarmClock(ac, pendingIntent);

        //user feedback - toast info when alarm will go off
        AlarmScheduler.displayToastTimeTillAlarm(millis);
    }


    //daily repeating alarm
    public static void setRepeatingAlarm(Alarm alarm, Context context, boolean shouldDisplayToast) {

        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, MyReceiver.class);

        Bundle bundle = new Bundle();
        bundle.putInt("alarmToneNumber", alarm.getAlarmToneNumber());
        bundle.putBoolean("vibrationOn", alarm.isVibrationOn());
        // One bundle serves every day. Only uniqueId changes between iterations.
        bundle.putString("objectString", MyApplication.getGson().toJson(alarm));

        // Starting value. Any selected day's time is smaller and replaces it, so after the loop
        // this holds the earliest next firing.
        long closestAlarmMillis = 4132249200000L;

        //go through array of days and set alarm if day is "selected" (variables from Static List)
        for (int i = 0; i < alarm.getDays().size(); i++) {

            if (alarm.getDays().get(i)) {
                //set calendar to calculate time of first valid alarm
                Calendar calendar = Calendar.getInstance();

                //set selected by user hour and minute
                calendar.set(Calendar.HOUR_OF_DAY, alarm.getHour());
                calendar.set(Calendar.MINUTE, alarm.getMinutes());
                calendar.set(Calendar.SECOND, 0);

                /*
                First - i is from 0 to 6,
                Second - values in Calendar objects representing week day names begin from 1 (SUNDAY)
                 */
                if (calendar.getFirstDayOfWeek() == 1) { //for countries where first day of week is Sunday
                    calendar.set(Calendar.DAY_OF_WEEK, i + 1); //put 1 to change index to standard day number (Sunday = 1)
                }
                //for countries like Poland where first day of week is Monday
                else if (i == 6) { //Sunday is in 6th day in the corresponding array (in the "days" array Sunday is passed as the last one)
                    calendar.set(Calendar.DAY_OF_WEEK, 1); //set as Sunday (use day number = 1)
                } else { //other days should increase day number by 2
                    calendar.set(Calendar.DAY_OF_WEEK, i + 2);
                }

                long millis = calendar.getTimeInMillis();

                //if the date is in the past set it to the following week
                if (calendar.getTimeInMillis() < System.currentTimeMillis()){

                    calendar.add(Calendar.WEEK_OF_YEAR, 1); //the date is moved to next week for that day value
                    millis = calendar.getTimeInMillis();

                }

                // With uniqueId 100, a Monday-first locale gives Monday (index 0) code 101 and
                // Sunday (index 6) code 107.
                int id = alarm.getUniqueId() + i + 1; //get unique id for this particular alarm, id will be constant for the alarm

                bundle.putInt("uniqueId", id);
                alarmIntent.putExtras(bundle);

                PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
                PendingIntent pendingIntent2 = PendingIntent.getActivity(context, 0, new Intent(context, MainActivity.class), 0);
                AlarmManager.AlarmClockInfo ac = new AlarmManager.AlarmClockInfo(millis, pendingIntent2);
                alarmManager.setAlarmClock(ac, pendingIntent);

                if (millis < closestAlarmMillis) { //find out which alarm of different alarms in day is the closest to set off
                    closestAlarmMillis = millis;
                }
            }
        }
        //user feedback - toast info when alarm will go off
        //All we want to know is when the first of repeating alarms will go off next time, so we set that time as "next alarm"
        if (shouldDisplayToast){
            AlarmScheduler.displayToastTimeTillAlarm(closestAlarmMillis);
        }
    }

    public static void cancelAlarm(Alarm alarm, Context context) {

        Intent intent = new Intent(context, MyReceiver.class);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);

        //single, one-time (not repeating) alarm
        if (alarm.isSingle()) {//if alarm object is one time alarm

            PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getUniqueId(), intent, 0);
            alarmManager.cancel(pendingIntent);//cancel the alarm corresponding to this object

            //Get the existing PendingIntent with FLAG_UPDATE_CURRENT
            PendingIntent sender = PendingIntent.getBroadcast(context, alarm.getUniqueId(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
            sender.cancel();//cancel the actual PendingIntent object

        } else {//daily repeating alarm

            // Only days marked true in the passed alarm are cancelled. It must carry the same days
            // list it was scheduled with.
            for (int i = 0; i < alarm.getDays().size(); i++) {//Cancel each alarm in repeating alarms group (if it's needed)

                if (alarm.getDays().get(i)) { //if day of alarm is true (alarm for this day should ring)
                    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getUniqueId() + i + 1, intent, 0);
                    alarmManager.cancel(pendingIntent);//cancel the alarm corresponding to this day

                    //Get the existing PendingIntent with FLAG_UPDATE_CURRENT
                    PendingIntent sender = PendingIntent.getBroadcast(context, alarm.getUniqueId() + i + 1, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                    sender.cancel();//cancel the actual PendingIntent object
                }
            }
        }
    }

    //update SharedPreference
    public static void updateSharedPref(){
        final SharedPreferences sharedPref = MyApplication.getAppContext().getSharedPreferences("pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor;
        editor = sharedPref.edit();
        editor.remove("setSP");
        editor.commit();

        if (MainActivity.set == null) { //when the list is empty set will be null
            MainActivity.set = new HashSet<String>();
        } else { //when the list is not empty
            MainActivity.set.clear();
        }

        //remove additional null, "" and "null" from the list to make sure it is consistent and prevent crashes
        while (MainActivity.list.contains(null)) {
            MainActivity.list.remove(null);
        }
        while (MainActivity.list.contains("")) {
            MainActivity.list.remove("");
        }
        while (MainActivity.list.contains("null")) {
            MainActivity.list.remove("null");
        }

        // The set drops duplicates, so two identical JSON strings are stored once.
        MainActivity.set.addAll(MainActivity.list);
        editor.putStringSet("setSP", MainActivity.set);
        editor.commit();

        //update RecycleView
        if(MainActivity.adapter!=null) {
            MainActivity.adapter.notifyDataSetChanged();
        }

        //if notifications are enabled, update texts displayed in notification
        if (sharedPref.getBoolean("notifications", true)){
            Intent serviceIntent = new Intent(MyApplication.getAppContext(), NextAlarmNotificationService.class);
            MyApplication.getAppContext().startService(serviceIntent);
        }

    }

    //user feedback - toast info when alarm will go off
    public static void displayToastTimeTillAlarm(long millis){

        long currentTimeMillis = System.currentTimeMillis();

        //if alarm is not set in past
        if (millis > currentTimeMillis) {

            //Time calculation
            long timeTillAlarm = millis - currentTimeMillis; //calculate how long user will have to wait for the alarm to go off
            int days = 0;
            int hours = 0;
            int minutes = 0;
            // For 90,061,000 ms: 90,061 s, then 1,501 min (1 s dropped), then 25 h 1 min, then 1
            // day 1 h 1 min. Seconds are never shown.
            if (timeTillAlarm >= 1000) {//if at least second is left
                int seconds = (int) timeTillAlarm / 1000; //convert from milliseconds to seconds
                if (seconds >= 60) {//if at least minute is left
                    minutes = seconds / 60; //convert seconds to minutes
                    int remainingSeconds = seconds % 60; //calculate remaining seconds
                    if (minutes >= 60) {//if at least hour is left
                        hours = minutes / 60; //convert minutes to hours
                        int remainingMinutes = minutes % 60; //calculate remaining minutes to be used in sensible way
                        minutes = remainingMinutes;

                        //convert hours to days

                        if (hours >= 24) { //if at least day is left
                            days = hours / 24; //convert hours to days
                            int remainingHours = hours % 24; //calculate remaining hours to be used in sensible way
                            hours = remainingHours;
                        }
                    }
                }
            }

            //create String to be used in message
            StringBuilder stringBuilder = new StringBuilder();
            String timetillAlarm = "";

            //create time string
            stringBuilder.append(MyApplication.getAppContext().getResources().getString(R.string.time_remaining));
            stringBuilder.append(" ");

            //plurals for time units
            if (days>0) {
                // getQuantityString picks the plural form for the count and also fills the count
                // in as the format argument.
                stringBuilder.append(MyApplication.getAppContext().getResources().getQuantityString(R.plurals.days, days, days));
                stringBuilder.append(" ");
            }
            if (hours>0) {
                stringBuilder.append(MyApplication.getAppContext().getResources().getQuantityString(R.plurals.hours, hours, hours));
                stringBuilder.append(" ");
            }
            if (minutes>0) {
                stringBuilder.append(MyApplication.getAppContext().getResources().getQuantityString(R.plurals.minutes, minutes, minutes));
                stringBuilder.append(" ");
            }

            // Under 60 s left, all three units are zero and only the "less than a minute" text
            // follows.
            if (minutes <= 0 && hours <= 0 && days <= 0) { //if no minutes, hours or days left
                stringBuilder.append(MyApplication.getAppContext().getResources().getString(R.string.less_than_a_minute));//displays "less than one minute"
            }

            timetillAlarm = stringBuilder.toString();

            //show toast with time remaining to the first alarm
            Toast mToast = Toast.makeText(MyApplication.getAppContext(), timetillAlarm, Toast.LENGTH_LONG);
            // Relies on the toast's default view containing android.R.id.message.
            TextView text = (TextView) mToast.getView().findViewById(android.R.id.message);
            text.setGravity(Gravity.CENTER);
            text.setTypeface(Typeface.SANS_SERIF, Typeface.NORMAL);
            mToast.show();
        }
    }


    //get Strings with time value to be displayed in List Items and other texts
    public static String getTextTime(int hourOfDay, int minuteOfHour) {

        String timeOfTheDay = MyApplication.getAppContext().getResources().getString(R.string.am);
        boolean is24h = DateFormat.is24HourFormat(MyApplication.getAppContext());
        String minutes = String.valueOf(minuteOfHour);

        // Single-digit minutes get a leading zero: 5 becomes "05". Hours are never padded.
        if (minuteOfHour<10){ //insert 0 if minutes are single digit
            minutes = "0" + String.valueOf(minuteOfHour);
        }

        String timeText;

        if (is24h) { //system is set for 24h format
            // 24h example: 7 and 5 give "7:05".
            timeText = String.valueOf(hourOfDay) + ":" + minutes;

        } else { //system is set for 12h format

            // 12h mapping: 0 gives 12 am, 12 gives 12 pm, 13 gives 1 pm, and 1 to 11 keep am. The
            // suffix follows the minutes with no space between them.
            if (hourOfDay == 0) { //for midnight
                hourOfDay = hourOfDay + 12; //convert o'clock to 12 AM
            } else if (hourOfDay == 12) { //for midday, keep o'clock as 12 PM
                timeOfTheDay = MyApplication.getAppContext().getResources().getString(R.string.pm);

            } else if (hourOfDay > 12) { //pm times
                hourOfDay = hourOfDay - 12; //convert o'clock to 12hour format
                timeOfTheDay = MyApplication.getAppContext().getResources().getString(R.string.pm);
            }

            timeText = String.valueOf(hourOfDay) + ":" + minutes + timeOfTheDay;
        }

        return timeText;
    }
}
