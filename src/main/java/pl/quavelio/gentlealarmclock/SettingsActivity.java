/*
 * Lets the user change the app's settings and stores each change in the shared preferences file
 * the moment it is made. onCreate applies the stored theme before the layout is inflated, fills
 * the three text rows through showValues, then wires each row to showChoiceDialog and each check
 * box to a direct write. The dialog stores the picked value, then either recreates the screen for
 * a theme change or refreshes the row texts. A change of "notifications" also starts
 * NextAlarmNotificationService, so the ongoing notification follows the new value at once.
 */
package pl.quavelio.gentlealarmclock;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import java.util.Arrays;

/**
 * One row per setting, each showing its current value. A change is stored at once under the key
 * that the other screens read: "theme", "method", "snoozeInterval", "gradualVolume" and
 * "notifications".
 */
public class SettingsActivity extends AppCompatActivity {

    private SharedPreferences sharedPref;
    private TextView themeText;
    private TextView methodText;
    private TextView snoozeIntervalText;
    private String[] themeChoices;
    private String[] methodChoices;
    private String[] snoozeIntervalChoices;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sharedPref = getSharedPreferences("pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
        // The theme must be set before setContentView, because views inflated earlier keep the old
        // one; 0 or a missing key gives AppTheme, 1 Dark, 2 Bright, and any other value Navy.
        int chosenTheme = sharedPref.getInt("theme", 0);
        if (chosenTheme == 0) {
            setTheme(R.style.AppTheme_NoActionBar);
        } else if (chosenTheme == 1) {
            setTheme(R.style.DarkAppTheme_NoActionBar);
        } else if (chosenTheme == 2) {
            setTheme(R.style.BrightAppTheme_NoActionBar);
        } else {
            setTheme(R.style.NavyAppTheme_NoActionBar);
        }
        setContentView(R.layout.activity_settings);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(null);

        // showValues indexes themeChoices and methodChoices by the stored index, so each stored
        // index must stay within the length of its array.
        themeChoices = getResources().getStringArray(R.array.theme_choices);
        methodChoices = getResources().getStringArray(R.array.method_choices);
        snoozeIntervalChoices = getResources().getStringArray(R.array.snooze_interval_choices);
        themeText = (TextView) findViewById(R.id.themeText);
        methodText = (TextView) findViewById(R.id.methodText);
        snoozeIntervalText = (TextView) findViewById(R.id.snoozeIntervalText);
        // Runs after the three text views are found and before any listener is attached, so the
        // rows show the stored values from the start.
        showValues();

        themeText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(R.string.theme, themeChoices, sharedPref.getInt("theme", 0), "theme");
            }
        });
        methodText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showChoiceDialog(R.string.method, methodChoices, sharedPref.getInt("method", 0), "method");
            }
        });
        snoozeIntervalText.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The dialog needs a position, but the interval is stored in minutes, so the
                // stored number is looked up as text among the choices; if the array held "5" at
                // index 0, the default 5 would check item 0. A number not in the array gives -1,
                // which leaves no item checked.
                int checked = Arrays.asList(snoozeIntervalChoices).indexOf(String.valueOf(sharedPref.getInt("snoozeInterval", 5)));
                showChoiceDialog(R.string.snooze_interval, snoozeIntervalChoices, checked, "snoozeInterval");
            }
        });

        CheckBox gradualVolumeCheckBox = (CheckBox) findViewById(R.id.gradualVolumeCheckBox);
        // The stored value is set before the listener is attached, so loading it neither writes it
        // back nor starts the service.
        gradualVolumeCheckBox.setChecked(sharedPref.getBoolean("gradualVolume", true));
        gradualVolumeCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                sharedPref.edit().putBoolean("gradualVolume", isChecked).commit();
            }
        });
        CheckBox notificationsCheckBox = (CheckBox) findViewById(R.id.notificationsCheckBox);
        notificationsCheckBox.setChecked(sharedPref.getBoolean("notifications", true));
        notificationsCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The service reads "notifications" from this same preferences file, so the value
                // is written before the service is started.
                sharedPref.edit().putBoolean("notifications", isChecked).commit();
                // The service shows or removes the next-alarm notification for the new value.
                startService(new Intent(SettingsActivity.this, NextAlarmNotificationService.class));
            }
        });
    }

    private void showValues() {
        // Theme and method show the array entry at the stored index, while the snooze row shows
        // the stored minutes themselves, so it shows a value even when that number is not among
        // the choices.
        themeText.setText(getString(R.string.theme) + ": " + themeChoices[sharedPref.getInt("theme", 0)]);
        methodText.setText(getString(R.string.method) + ": " + methodChoices[sharedPref.getInt("method", 0)]);
        snoozeIntervalText.setText(getString(R.string.snooze_interval) + ": " + sharedPref.getInt("snoozeInterval", 5));
    }

    /**
     * The snooze interval is stored in minutes, the theme and the method as the index chosen. A
     * new theme is applied at once by recreating this screen.
     */
    private void showChoiceDialog(int titleId, final String[] choices, int checkedItem, final String key) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(titleId);
        builder.setSingleChoiceItems(choices, checkedItem, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Each snooze choice is parsed as the number of minutes, so every entry of that
                // array must be a plain integer or parseInt throws NumberFormatException; the
                // other keys store the position picked.
                int value = key.equals("snoozeInterval") ? Integer.parseInt(choices[which]) : which;
                sharedPref.edit().putInt(key, value).commit();
                dialog.dismiss();
                // recreate runs onCreate again, and onCreate reads the new theme before inflating;
                // the other keys only need the row texts refreshed.
                if (key.equals("theme")) {
                    recreate();
                } else {
                    showValues();
                }
            }
        });
        // Cancel has no listener, so it only dismisses the dialog and nothing is stored.
        builder.setNegativeButton(R.string.cancel, null);
        builder.create().show();
    }
}
