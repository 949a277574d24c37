/*
 * Holds one alarm's time, weekday flags, tone, vibration, id, active state and scheduled instant
 * as a plain object that Gson turns into a string for the stored alarm set, and back again.
 * Whether the alarm repeats is not stored; it is worked out from the weekday flags.
 */
package pl.quavelio.gentlealarmclock;

import java.util.LinkedList;

//Construct object to put it in list and then into a set of string, convert to String using Gson

public class Alarm {

    /**
     * One flag per weekday. Any true entry makes the alarm repeating, so a list that is all false
     * means a single alarm.
     */
    private LinkedList<Boolean> days;
    private int hour;
    private int minutes;
    private int alarmToneNumber;
    private boolean vibrationOn;
    private int uniqueId;
    private boolean isActive;
    /**
     * Scheduled time in epoch milliseconds. The full constructor does not set it, so it stays 0
     * until setMillis is called.
     */
    private long millis;

    public Alarm(int hour, int minutes, LinkedList<Boolean> days, int alarmToneNumber, boolean vibrationOn, int uniqueId, boolean isActive){

        this.days = days;
        this.hour = hour;
        this.minutes = minutes;
        this.alarmToneNumber = alarmToneNumber;
        this.vibrationOn = vibrationOn;
        this.uniqueId = uniqueId;
        this.isActive = isActive;

    }

    //need empty constructor to use Gson
    public Alarm(){

    }


    public boolean isActive() {
        return isActive;
    }
    public void setActive(boolean active) {
        isActive = active;
    }
    public int getUniqueId() {
        return uniqueId;
    }
    public int getAlarmToneNumber() {
        return alarmToneNumber;
    }
    public LinkedList<Boolean> getDays() {
        return days;
    }
    public int getHour(){
        return hour;
    }
    public int getMinutes(){
        return minutes;
    }
    public void setMinutes(int minutes) {
        this.minutes = minutes;
    }
    public boolean isVibrationOn(){
        return vibrationOn;
    }
    public boolean isSingle(){
        // contains(true) autoboxes and compares with equals, so for example [false, true, false,
        // false, false, false, false] counts as repeating; a null days list throws a
        // NullPointerException.
        return !(days.contains(true));
    }
    public void setMillis(long millis) {
        this.millis = millis;
    }
    public long getMillis() {
        return millis;
    }
}
