/*
 * Edits one alarm: it reads the theme from shared preferences and loads the JSON entry at index id
 * of the shared MainActivity.list, or fills in defaults from the current time. The user then picks
 * the time (the picker reports back through onDialogTimeSet), weekdays, tone and vibration through
 * dialogs that write into the fields. Save cancels whatever alarm sat in that slot, stores a new
 * JSON Alarm with a fresh id taken from the "lastId" preference, persists the list and schedules
 * the alarm. A blank "" entry may hold the slot while editing, and onBackPressed and onDestroy
 * remove it if it is still blank. The days flags and the daysOfTheWeek names share one index
 * order, which follows the locale's first day of the week.
 */
package pl.quavelio.gentlealarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.codetroopers.betterpickers.timepicker.TimePickerBuilder;
import com.codetroopers.betterpickers.timepicker.TimePickerDialogFragment;

import hk.ids.gws.android.sclick.SClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.LinkedList;

public class UserInputActivity extends AppCompatActivity implements TimePickerDialogFragment.TimePickerDialogHandler {

    // time
    private int hour;
    /**
     * hour and minute are the time Save writes. hour is 0–23 because it comes from HOUR_OF_DAY or
     * the picker's hourOfDay, and both start as the current time.
     */
    private int minute;
    private TextView timeSetText;

    // days of the week
    private LinkedList<Boolean> days;
    private TextView daysChosenText;
    /**
     * Abbreviated day names in the same order as days, starting on Monday or Sunday as the locale
     * dictates, so index i of both lists means the same day.
     */
    private LinkedList<String> daysOfTheWeek;

    // alarm tone
    private TextView alarmToneChosenText;
    private CheckBox alarmtoneCheckBox;
    /**
     * Index into alarmToneChoices, or -1 for a silent alarm. This is the value Save stores as the
     * tone number.
     */
    private int checkedAlarmTone;
    private String[] alarmToneChoices;
    /**
     * Preview player for the tone dialog. It is created on each tap and stopped and released by
     * the dialog buttons and by onStop.
     */
    private MediaPlayer mPlayer;

    // checkboxes
    private CheckBox vibrationCheckBox;
    private CheckBox repeatCheckBox;

    /**
     * Index of the edited entry in MainActivity.list, taken from the "id" extra, or -1 when the
     * intent carries none.
     */
    private int id;

    /**
     * Application context passed to AlarmScheduler when alarms are cancelled or scheduled.
     */
    private Context context;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        context = getApplicationContext();
        // The theme must be applied before setContentView so the layout inflates with it: 0, 1 and
        // 2 pick their own styles, and any other value falls back to the navy style.
        SharedPreferences sharedPref = this.getSharedPreferences(
                "pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
        int chosenTheme = sharedPref.getInt("theme", 0);
        if (chosenTheme == 0){
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (chosenTheme == 1){
            setTheme(R.style.DarkAppTheme_NoActionBar);
        } else if (chosenTheme == 2){
            setTheme(R.style.BrightAppTheme_NoActionBar);
        } else {
            setTheme(R.style.NavyAppTheme_NoActionBar);
        }
        setContentView(R.layout.activity_user_input);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(null);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);


        timeSetText = (TextView) findViewById(R.id.timeSetText);

        daysChosenText = (TextView) findViewById(R.id.daysChosenText);

        alarmToneChosenText = (TextView) findViewById(R.id.alarmtoneChosenText);
        alarmtoneCheckBox = (CheckBox) findViewById(R.id.alarmtoneCheckBox);

        vibrationCheckBox = (CheckBox) findViewById(R.id.vibrationCheckBox);

        repeatCheckBox = (CheckBox) findViewById(R.id.repeatCheckBox);

        // Themes 1 and 3 show the checkboxes at full opacity and dim the two summary texts to 0.7.
        if (chosenTheme == 1 || chosenTheme == 3){
            vibrationCheckBox.setAlpha(1f);
            alarmtoneCheckBox.setAlpha(1f);
            repeatCheckBox.setAlpha(1f);
            daysChosenText.setAlpha(0.7f);
            alarmToneChosenText.setAlpha(0.7f);
        }

        // Giving Save focus at start keeps other views from taking the initial focus.
        Button saveButton = (Button) findViewById(R.id.saveButton);
        saveButton.setFocusable(true);
        saveButton.setFocusableInTouchMode(true);
        saveButton.requestFocus();

        alarmToneChoices = getResources().getStringArray(R.array.alarm_tone_choices);

        // Seven flags, one per day, all false, meaning the alarm does not repeat until days are
        // chosen.
        days = new LinkedList<>();
        days.add(false); days.add(false); days.add(false); days.add(false); days.add(false);
        days.add(false); days.add(false);

        Calendar cal = Calendar.getInstance();
        hour = cal.get(Calendar.HOUR_OF_DAY);
        minute = cal.get(Calendar.MINUTE);

        daysOfTheWeek = new LinkedList<>();
        if(cal.getFirstDayOfWeek() == Calendar.MONDAY) {
            daysOfTheWeek.addAll(Arrays.asList(getResources().getStringArray(R.array.days_of_the_week_abbr)));
        }
        else {
            daysOfTheWeek.addAll(Arrays.asList(getResources().getStringArray(R.array.days_of_the_week_abbr_sun)));
        }

        final int themeNum = chosenTheme;

        Intent intent = getIntent();
        id = intent.getIntExtra("id", -1);

        // If the shared list was never built, it is rebuilt from the "setSP" string set. When id
        // equals the new size, a blank slot is reserved so the editing position exists.
        if (MainActivity.list == null) {
            MainActivity.list = new ArrayList<String>();
            MainActivity.set = sharedPref.getStringSet("setSP", null);
            if (MainActivity.set != null)
                MainActivity.list.addAll(MainActivity.set);
            if (id == MainActivity.list.size())  // prevention from loosing alarm after exit without pressing save
                MainActivity.list.add("");
        }

        // Only a non-empty entry at a valid index is parsed. A tone number of -1 shows as silent
        // with the tone box unchecked, and any other number labels the box with that choice.
        if (id >= 0 && id < MainActivity.list.size() && MainActivity.list.get(id) != "") {
            Alarm newAlarm = MyApplication.getGson().fromJson(MainActivity.list.get(id), Alarm.class);

            vibrationCheckBox.setChecked(newAlarm.isVibrationOn());
            if (newAlarm.getAlarmToneNumber() == -1) {
                checkedAlarmTone = -1;
                alarmtoneCheckBox.setChecked(false);
                alarmToneChosenText.setText(R.string.silent);
            } else {
                checkedAlarmTone = newAlarm.getAlarmToneNumber();
                alarmtoneCheckBox.setChecked(true);
                alarmToneChosenText.setText(alarmToneChoices[newAlarm.getAlarmToneNumber()]);
            }
            // Any true flag turns repeat on. If every flag is true the label reads all week;
            // otherwise each chosen day is prefixed with a space, so flags at indices 0 and 2 give
            // a space, the first abbreviation, a space, the third.
            if (newAlarm.getDays().contains(true)) {
                repeatCheckBox.setChecked(true);
                StringBuilder sb = new StringBuilder();
                int listSize = newAlarm.getDays().size();
                if(!newAlarm.getDays().contains(false)) {
                    daysChosenText.setText(R.string.all_week);
                    for (int i = 0; i < days.size(); i++) {
                        days.set(i, true);
                    }
                }
                else {
                    for (int i = 0; i < listSize; i++) {
                        if (newAlarm.getDays().get(i)) {
                            sb.append(" " + daysOfTheWeek.get(i));
                            days.set(i, true);
                        }
                    }
                    daysChosenText.setText(sb.toString());
                }
            } else {
                repeatCheckBox.setChecked(false);
                daysChosenText.setText(R.string.never);
            }
            hour = newAlarm.getHour();
            minute = newAlarm.getMinutes();
            timeSetText.setText(AlarmScheduler.getTextTime(hour,minute));
        }
        else {
            // New alarm defaults: current time, no repeat, vibration off, and tone 0 selected.
            if (id == MainActivity.list.size())  // prevention from loosing alarm after exit without pressing save
                MainActivity.list.add("");
            vibrationCheckBox.setChecked(false);
            alarmtoneCheckBox.setChecked(true);
            repeatCheckBox.setChecked(false);
            daysChosenText.setText(R.string.never);
            alarmToneChosenText.setText("amazing_grace_2011");
            checkedAlarmTone = 0;
            timeSetText.setText(AlarmScheduler.getTextTime(hour,minute));
        }

        timeSetText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The picker style follows the same theme numbers as onCreate, and the chosen time
                // arrives in onDialogTimeSet.
                TimePickerBuilder timePicker = new TimePickerBuilder()
                        .setFragmentManager(getSupportFragmentManager());

                if (themeNum == 0) {
                    timePicker.setStyleResId(R.style.MyCustomBetterPickerTheme);
                } else if (themeNum == 1) {
                    timePicker.setStyleResId(R.style.DarkCustomBetterPickerTheme);
                } else if (themeNum == 2) {
                    timePicker.setStyleResId(R.style.BrightCustomBetterPickerTheme);
                } else {
                    timePicker.setStyleResId(R.style.NavyCustomBetterPickerTheme);
                }
                timePicker.show();
            }
        });

        // Unchecking clears every day flag. Checking opens the day dialog, whose OK and Cancel
        // buttons uncheck the box again if no day is left set.
        repeatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    daysChosenText.setText(R.string.never);
                    for (int i = 0; i < days.size(); i++)
                        days.set(i, false);
                }
                else {
                    showDialogForDays();
                }
            }
        });
        // The days label reopens the dialog only while repeat is on.
        daysChosenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(repeatCheckBox.isChecked()) {
                    showDialogForDays();
                }
            }
        });
        // Unchecking makes the alarm silent (-1). Checking opens the tone dialog with wasSilent
        // true, so Cancel there returns to silent.
        alarmtoneCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if(!isChecked) {
                    alarmToneChosenText.setText(R.string.silent);
                    checkedAlarmTone = -1;
                }
                else {
                    showAlarmToneDialog(true);

                }
            }
        });
        alarmToneChosenText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (alarmtoneCheckBox.isChecked()) {
                    showAlarmToneDialog(false);
                }
            }
        });

        saveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The click is handled only when SClick.check returns true for this key, which
                // onBackPressed also uses.
                if (SClick.check("sclick:button-click")) {
                    // Reserves the slot if onCreate did not, so set(id, ...) below has an index to
                    // write to. Without an id (-1) the alarm takes a new slot at the end.
                    if (id == -1)
                        id = MainActivity.list.size();
                    if (id == MainActivity.list.size()) {
                        MainActivity.list.add("");
                    }
                    // A non-empty slot holds a scheduled alarm, which is cancelled before being
                    // replaced so it does not stay set alongside the new one.
                    if (MainActivity.list.get(id) != null && MainActivity.list.get(id) != "") {
                        // id of existing alarm - switch off this alarm
                        Alarm oldAlarm = MyApplication.getGson().fromJson(MainActivity.list.get(id), Alarm.class);
                        AlarmScheduler.cancelAlarm(oldAlarm, context);
                    }
                    SharedPreferences.Editor editor = sharedPref.edit();
                    // Each save takes lastId plus 10 and stores it, so with no stored value the
                    // first save gets 20 and the next 30. commit writes it synchronously before
                    // the alarm is built.
                    int lastId = sharedPref.getInt("lastId", 10);
                    int uniqueId = lastId + 10;
                    editor.putInt("lastId", uniqueId);
                    editor.commit(); // unique id for the new alarm
                    Alarm newAlarm = new Alarm(hour, minute, days, checkedAlarmTone, vibrationCheckBox.isChecked(), uniqueId, true);
                    String listElement = MyApplication.getGson().toJson(newAlarm);
                    MainActivity.list.set(id, listElement);
                    // The list is persisted before scheduling. isSingle chooses a one-off alarm
                    // tied to the list index, otherwise a repeating one.
                    AlarmScheduler.updateSharedPref();
                    if (newAlarm.isSingle()) {
                        AlarmScheduler.setSingleAlarm(newAlarm, context, id);
                    } else {
                        AlarmScheduler.setRepeatingAlarm(newAlarm, context, true);
                    }
                    Intent intent = new Intent(UserInputActivity.this, MainActivity.class);
                    startActivity(intent);
                }
            }
        });
    }

    /**
     * Full day names are chosen by the same first-day rule as daysOfTheWeek, so dialog rows line
     * up with days indices. The checked array is copied from days, and each tap writes straight
     * back into days.
     */
    public void showDialogForDays() {
        String[] daysFullNames;
        Calendar cal = Calendar.getInstance();
        if (cal.getFirstDayOfWeek() == Calendar.MONDAY) {
            daysFullNames = getResources().getStringArray(R.array.days_of_the_week);
        } else {
            daysFullNames = getResources().getStringArray(R.array.days_of_the_week_sunday);

        }
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_days);
        builder.setCancelable(false);
        boolean[] daysToArr = new boolean[days.size()];
        int index = 0;
        for(Boolean object : days){
            daysToArr[index++] = object;
        }
        builder.setMultiChoiceItems(daysFullNames, daysToArr, new DialogInterface.OnMultiChoiceClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                if (isChecked) {
                    days.set(which, true);
                }
                else {
                    days.set(which, false);
                }
            }
        });
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                StringBuilder sb = new StringBuilder();
                // All seven set gives all week. None set shows never and unchecks repeat, whose
                // listener then clears the flags. Otherwise each chosen abbreviation is followed
                // by a space.
                if(!days.contains(false)) {
                    daysChosenText.setText(R.string.all_week);
                }
                else {
                    if(!days.contains(true)) {
                        daysChosenText.setText(R.string.never);
                        repeatCheckBox.setChecked(false);
                    }
                    else {
                        for (int i = 0; i < days.size(); i++) {
                            if (days.get(i))
                                sb.append(daysOfTheWeek.get(i) + " ");
                        }
                        daysChosenText.setText(sb.toString());
                    }
                }
            }
        });
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // With no day set after cancelling, repeat is unchecked so the box matches the
                // empty flags.
                if(!days.contains(true))
                    repeatCheckBox.setChecked(false);
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    /**
     * wasSilent is true when the tone box was just checked. toneBeforeDialog keeps the prior
     * choice so Cancel can restore it, and a starting selection of -1 leaves no row selected.
     */
    public void showAlarmToneDialog(final boolean wasSilent) {
        final int toneBeforeDialog = checkedAlarmTone;
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.select_alarm_tone);
        builder.setCancelable(false);
        builder.setSingleChoiceItems(alarmToneChoices, checkedAlarmTone, new DialogInterface.OnClickListener() {
            String alarmTone = getResources().getString(R.string.silent);
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Stops and releases the previous preview. On the first tap mPlayer is still null,
                // and the exception is swallowed.
                try {
                    mPlayer.stop();
                    mPlayer.release();
                }
                catch(Exception e) {
                }
                alarmTone = alarmToneChoices[which];
                checkedAlarmTone = which;
                // The raw resource is looked up by the choice string itself, so each entry of
                // alarm_tone_choices must match a raw file name in this package.
                int alarmToneId = getResources().getIdentifier(alarmTone, "raw", "pl.quavelio.gentlealarmclock");
                mPlayer = MediaPlayer.create(UserInputActivity.this, alarmToneId);
                mPlayer.start();
            }
        });
        // OK stops and releases the preview. checkedAlarmTone is still -1 only if the dialog
        // opened silent and nothing was tapped, and then the box is unchecked again.
        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(mPlayer != null) {
                    try {
                        if(mPlayer.isPlaying())
                            mPlayer.stop();
                        mPlayer.release();
                    } catch (Exception e) {
                        mPlayer = new MediaPlayer();
                        if(mPlayer.isPlaying())
                            mPlayer.stop();
                        mPlayer.release();
                    }
                }
                // Any other value labels the box with the chosen tone's name.
                if (checkedAlarmTone == -1) {
                    alarmtoneCheckBox.setChecked(false);
                    alarmToneChosenText.setText(R.string.silent);
                }
                else if (checkedAlarmTone != -1) {
                    alarmToneChosenText.setText(alarmToneChoices[checkedAlarmTone]);
                }

            }
        });
        // Cancel undoes the selection: it stays silent if nothing was picked, returns to silent if
        // opened from the checkbox, and otherwise restores toneBeforeDialog. In each case the
        // preview is released.
        builder.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                if(checkedAlarmTone == -1) {
                    alarmtoneCheckBox.setChecked(false);
                }
                else if (wasSilent) {
                    alarmtoneCheckBox.setChecked(false);
                    checkedAlarmTone = -1;
                }
                else
                    checkedAlarmTone = toneBeforeDialog;
                if(mPlayer != null) {
                    try {
                        if(mPlayer.isPlaying())
                            mPlayer.stop();
                        mPlayer.release();
                    } catch (Exception e) {
                        mPlayer = new MediaPlayer();
                        if(mPlayer.isPlaying())
                            mPlayer.stop();
                        mPlayer.release();
                    }
                }
                dialog.dismiss();
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }

    @Override
    public void onDialogTimeSet(int reference, int hourOfDay, int minute) {
        // Callback from the time picker. The label and the stored hour and minute are updated
        // together so Save uses what is shown.
        timeSetText.setText(AlarmScheduler.getTextTime(hourOfDay, minute));
        hour = hourOfDay;
        this.minute = minute;
    }

    @Override
    public void onBackPressed() {
        // Leaving without saving removes the blank placeholder at id and persists the list, then
        // returns to MainActivity and finishes. A saved entry is left as it is.
        if(SClick.check("sclick:button-click")) {
            if (id >= 0 && id < MainActivity.list.size() &&
                    (MainActivity.list.get(id) == "" || MainActivity.list.get(id) == null)) {
                MainActivity.list.remove(id);
                AlarmScheduler.updateSharedPref();
            }
            Intent intent = new Intent(this, MainActivity.class);
            startActivity(intent);
            finish();
        }
    }

    @Override
    protected void onStop() {
        // Stops and releases any preview still playing when the screen is no longer visible.
        if (mPlayer != null) {
            try {
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
            } catch (Exception e) {
                mPlayer = new MediaPlayer();
                if (mPlayer.isPlaying()) mPlayer.stop();
                mPlayer.release();
            }
        }

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // On destruction a slot that is still blank is removed and the list persisted, so an
        // abandoned new alarm leaves no empty entry.
        if (id >= 0 && id < MainActivity.list.size() && MainActivity.list.get(id) == "") {
            MainActivity.list.remove(id);
            AlarmScheduler.updateSharedPref();
        }

        super.onDestroy();
    }
}
