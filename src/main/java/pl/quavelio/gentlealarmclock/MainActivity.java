/*
 * Shows the saved alarms as a time-sorted list, where each alarm is a JSON string kept in a string
 * set under "setSP" in private shared preferences. onCreate applies the saved theme, prepares an
 * interstitial ad and a rating prompt, then copies the stored set into the static list that
 * MyCustomAdapter displays. onResume rebuilds that list from the static set each time the screen
 * returns. The static fields are read and written by MyCustomAdapter, so onCreate must run before
 * the adapter or sortList touch them. updatingAlarmsAfterForceClose registers active alarms again,
 * switches off expired single alarms and rewrites the stored set.
 */
package pl.quavelio.gentlealarmclock;

import android.app.AlarmManager;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import hk.ids.gws.android.sclick.SClick;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;
import hotchemi.android.rate.StoreType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class MainActivity extends AppCompatActivity {

	/**
	 * The activity itself, passed to updatingAlarmsAfterForceClose during onCreate.
	 */
	Context context;
	/**
	 * Static so that MyCustomAdapter can read "setSP" directly when its own data is missing.
	 */
	static SharedPreferences sharedPref;
	static TextView noAlarmsText;
	/**
	 * JSON strings of the alarms; the same object is handed to the adapter, so in-place changes
	 * show after notifyDataSetChanged.
	 */
	static List<String> list;
	static ListView listView;
	static MyCustomAdapter adapter;
	/**
	 * Last-read copy of the stored alarm set; onResume rebuilds the list from it rather than from
	 * preferences.
	 */
	static Set<String> set;

	@Override
	protected void onCreate(android.os.Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		context = this;
		sharedPref = this.getSharedPreferences(
				"pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);

		//checking and setting theme
		int chosenTheme = sharedPref.getInt("theme", 0);
		// Theme 0 is the default, 1 dark, 2 bright and any other value navy; it has to be applied
		// before setContentView creates the views.
		if (chosenTheme == 0) {
			setTheme(R.style.AppTheme_NoActionBar);
		} else if (chosenTheme == 1) {
			setTheme(R.style.DarkAppTheme_NoActionBar);
		} else if (chosenTheme == 2) {
			setTheme(R.style.BrightAppTheme_NoActionBar);
		} else {
			setTheme(R.style.NavyAppTheme_NoActionBar);
		}

		setContentView(R.layout.activity_main);

		// Custom initialization of mobile ads SDK
		MobileAds.initialize(getApplicationContext(), getString(R.string.app_id));
		// initialization interstitial ad
		MyCustomAdapter.mInterstitialAd = new InterstitialAd(this);
		// The ad object lives in the adapter's static field so that row actions there can show it.
		MyCustomAdapter.mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id));
		MyCustomAdapter.mInterstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdClosed() {
				// After an ad is closed a new one is requested, unless one is already loading or
				// loaded, so the next show has an ad ready.
				if (!MyCustomAdapter.mInterstitialAd.isLoading() && !MyCustomAdapter.mInterstitialAd.isLoaded()) {
					AdRequest adRequest = new AdRequest.Builder().build();
					MyCustomAdapter.mInterstitialAd.loadAd(adRequest);
				}
			}
		});

		// Load the interstitial ad.
		if (!MyCustomAdapter.mInterstitialAd.isLoading() && !MyCustomAdapter.mInterstitialAd.isLoaded()) {
			AdRequest adRequest = new AdRequest.Builder().build();
			MyCustomAdapter.mInterstitialAd.loadAd(adRequest);
		}

		Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);
		// to remove title from toolbar
		getSupportActionBar().setTitle(null);

		//setting up AppRate
		AppRate.with(this)
				.setStoreType(StoreType.GOOGLEPLAY)
				.setInstallDays(8)
				.setLaunchTimes(10)
				.setRemindInterval(3)
				.setShowLaterButton(true)
				.setDebug(false)
				.setCancelable(false)
				.setOnClickButtonListener(new OnClickButtonListener() { // callback listener.
					@Override
					public void onClickButton(int which) {
					}
				})
				.setTitle(R.string.new_rate_dialog_title) //custom title.
				.setTextLater(R.string.new_rate_dialog_later)
				.setTextNever(getResources().getString(R.string.new_rate_dialog_never) + " ")
				.setTextRateNow(R.string.new_rate_dialog_ok)
				.monitor();
		// Show a dialog if meets conditions
		AppRate.showRateDialogIfMeetsConditions(this);

		//alarms list
		noAlarmsText = (TextView) findViewById(R.id.noAlarmsText);
		listView = (ListView) findViewById(R.id.listView);
		// Null means nothing has been saved yet, which leads to the "no alarms" branch below.
		set = sharedPref.getStringSet("setSP", null);
		list = new ArrayList<String>();
		list.clear();
		if (set != null) {
			// The stored set is read again after rescheduling because
			// updatingAlarmsAfterForceClose replaces it, for example with expired single alarms
			// marked inactive.
			if (ForceCloseConstant.wasForceStopped) {
				updatingAlarmsAfterForceClose(context);
				set = sharedPref.getStringSet("setSP", null);
				// The flag is cleared so only the first creation after it was set reschedules.
				ForceCloseConstant.wasForceStopped = false;
			}
			list.addAll(set);
			// Empty and null entries are dropped before the list reaches the adapter and sortList,
			// which parse every entry as alarm JSON.
			while (list.contains(null)) {
				list.remove(null);
			}
			while (list.contains("")) {
				list.remove("");
			}
			adapter = new MyCustomAdapter(MainActivity.this, list);
			listView.setAdapter(adapter);
			// Sorting is skipped for zero or one alarm, where order cannot change.
			if (list.size() > 1) {
				sortList();
			}
		} else {
			noAlarmsText.setText(R.string.no_alarms);
			// An empty set, so that onResume's addAll has something to copy from.
			set = new HashSet<String>();
			adapter = new MyCustomAdapter(MainActivity.this, list);
			listView.setAdapter(adapter);
		}

		//add alarm button
		Button addAlarmButton = (Button) findViewById(R.id.addAlarmButton);
		addAlarmButton.setFocusable(true);
		addAlarmButton.setFocusableInTouchMode(true);
		addAlarmButton.requestFocus();
		addAlarmButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The click is handled only when SClick.check accepts it for this key.
				if (SClick.check("sclick:button-click")) {
					Intent intent = new Intent(MainActivity.this, UserInputActivity.class);
					// A blank placeholder entry is appended and its index passed as "id", e.g.
					// with 3 alarms the list grows to 4 and id is 3.
					list.add("");
					if (list.size() <= 0) {
						intent.putExtra("id", 0);
					} else {
						intent.putExtra("id", list.size() - 1);
					}
					startActivity(intent);
				}
			}
		});

		//listView clicking to change alarm
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
				Intent intent = new Intent(MainActivity.this, UserInputActivity.class);
				// The row position is an index into the sorted list, which UserInputActivity
				// receives as "id".
				intent.putExtra("id", i);
				startActivity(intent);
			}
		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_main, menu);

		// Every menu title is wrapped in a span that draws its whole text at 1.5 times the normal
		// size.
		for (int i = 0; i < menu.size(); i++) {
			MenuItem item = menu.getItem(i);

			SpannableString spanString = new SpannableString(menu.getItem(i).getTitle().toString());
			int end = spanString.length();
			spanString.setSpan(new RelativeSizeSpan(1.5f), 0, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

			item.setTitle(spanString);
		}

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Handle action bar item clicks here. The action bar will
		// automatically handle clicks on the Home/Up button, so long
		// as you specify a parent activity in AndroidManifest.xml.
		int id = item.getItemId();

		// Settings and about return true; the rating choice opens the dialog and then falls
		// through to the superclass.
		if (id == R.id.action_settings) {
			Intent intent = new Intent(this, SettingsActivity.class);
			startActivity(intent);
			return true;
		} else if (id == R.id.action_about) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
			return true;
		} else if (id==R.id.action_rating) {
			//rate
			AppRate.with(this).showRateDialog(this);
		}

		return super.onOptionsItemSelected(item);
	}


	@Override
	protected void onResume() {


		// The list is emptied and refilled from the static set; if set is null it is reloaded from
		// preferences or left empty.
		if (list == null) {
			list = new ArrayList<String>();
		} else {
			list.clear();
			if (set == null) {
				set = new HashSet<String>();
				if (sharedPref.getStringSet("setSP", null) != null) {
					set = sharedPref.getStringSet("setSP", null);
				}
			}
		}
		list.addAll(set);

		// Blank or null entries are removed with the iterator, and AlarmScheduler.updateSharedPref
		// is called only when such an entry was present.
		if (list.size() > 0 && (list.contains("") || list.contains(null))) {

			Iterator<String> s = list.iterator();

			while (s.hasNext()) {
				String next = s.next();
				if (next == null || next.equals("")) {
					s.remove();
				}
			}
			AlarmScheduler.updateSharedPref();
		}

		if (list.size() == 0) {
			noAlarmsText.setText(R.string.no_alarms);
		}
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
		// sortList also notifies the adapter, so the sorted order is what the list view shows.
		sortList();

		super.onResume();
	}

	/**
	 * Window in milliseconds within which a second back press closes the app.
	 */
	private static final int TIME_DELAY = 2000;
	private static long back_pressed;

	@Override
	public void onBackPressed() {
		// A second press within 2000 ms of the last one closes every activity in the task, e.g.
		// presses at 10000 and 11500 exit because 12000 > 11500. Otherwise a centred toast is
		// shown. back_pressed is updated on every press and is static, so it outlives this
		// instance.
		if (back_pressed + TIME_DELAY > System.currentTimeMillis()) {
			finishAffinity();
		} else {
			Toast toast =Toast.makeText(MainActivity.this, R.string.click_back_again_to_exit, Toast.LENGTH_SHORT);
			TextView v = (TextView) toast.getView().findViewById(android.R.id.message);
			if( v != null) v.setGravity(Gravity.CENTER);
			toast.show();
		}
		back_pressed = System.currentTimeMillis();
	}

	/**
	 * Parses every entry into an Alarm, sorts by hour and then minutes, writes the entries back as
	 * fresh JSON and refreshes the adapter; adapter must already exist.
	 */
	public static void sortList() {
		List<Alarm> listOfAlarmObjects = new ArrayList<Alarm>();
		for (String listItem : list) {
			Alarm alarm = MyApplication.getGson().fromJson(listItem, Alarm.class);
			listOfAlarmObjects.add(alarm);
		}
		//sorting
		Collections.sort(listOfAlarmObjects, new Comparator<Alarm>() {
			@Override
			public int compare(Alarm a1, Alarm a2) {
				// Returns 1 when a1 is later, 0 for the same hour and minute, and -1 otherwise; a
				// null alarm counts as hour -1. For example 7:30 against 7:15 gives 1, and 6:00
				// against 7:15 gives -1.
				int value1 = -1;
				int a1Hour = -1;
				int a2Hour = -1;
				if (a1 != null) {
					a1Hour = a1.getHour();
				}
				if (a2 != null) {
					a2Hour = a2.getHour();
				}
				if (a1Hour >= a2Hour) {
					if (a1Hour == a2Hour) {
						if (a1.getMinutes() > a2.getMinutes()) {
							value1 = 1;
						} else if (a1.getMinutes() == a2.getMinutes()) {
							value1 = 0;
						}
					} else {
						value1 = 1;
					}
				}
				return value1;
			}
		});
		// The list is refilled in place, so the adapter's reference to it stays valid.
		list.clear();
		for (Alarm a : listOfAlarmObjects) {
			list.add(MyApplication.getGson().toJson(a));
		}
		adapter.notifyDataSetChanged();
	}

	/**
	 * Reads the stored alarms again and registers each active one with AlarmManager. Afterwards it
	 * writes a rebuilt set, clears all notifications and starts NextAlarmNotificationService.
	 */
	public static void updatingAlarmsAfterForceClose(Context context) {

		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent alarmIntent = new Intent(context, MyReceiver.class);
		SharedPreferences sharedPref = context.getSharedPreferences(
				"pl.quavelio.gentlealarmclock", Context.MODE_PRIVATE);
		Set<String> setOfAlarms = sharedPref.getStringSet("setSP", null);
		Set<String> newSetOfAlarms = new HashSet<String>();

		if (setOfAlarms != null) {

			for (String item : setOfAlarms) {

				Alarm alarm = MyApplication.getGson().fromJson(item, Alarm.class);

				Bundle bundle = new Bundle();
				bundle.putInt("alarmToneNumber", alarm.getAlarmToneNumber());
				bundle.putBoolean("vibrationOn", alarm.isVibrationOn());
				bundle.putString("objectString", item);
				bundle.putInt("uniqueId", alarm.getUniqueId());
				// The same Intent is reused on every pass, and putExtras replaces these four keys
				// with the current alarm's values.
				alarmIntent.putExtras(bundle);

				// Inactive alarms are copied into the new set unchanged.
				if (alarm.isActive()) {

					if (alarm.isSingle()) {
						long millis = alarm.getMillis();

						// A future single alarm is set as an alarm clock whose info intent opens
						// this activity; the broadcast request code is the alarm's uniqueId, so
						// each alarm gets its own PendingIntent.
						if (millis > System.currentTimeMillis()) {
							int id = alarm.getUniqueId();
							PendingIntent pendingIntent = PendingIntent.getBroadcast(context, id, alarmIntent, 0);
							Intent intent = new Intent(context, MainActivity.class);
							PendingIntent pi = PendingIntent.getActivity(context, 0, intent, 0);
							AlarmManager.AlarmClockInfo ac =
									new AlarmManager.AlarmClockInfo(millis, pi);
							alarmManager.setAlarmClock(ac, pendingIntent);

							newSetOfAlarms.add(item);
						} else {
							// A single alarm whose time has passed is cancelled, marked inactive
							// and stored as re-serialized JSON.
							AlarmScheduler.cancelAlarm(alarm, context);
							alarm.setActive(false);
							String newItem = MyApplication.getGson().toJson(alarm);
							newSetOfAlarms.add(newItem);
						}
					} else {
						// Repeating alarms are handed to AlarmScheduler.setRepeatingAlarm with
						// false and kept unchanged in the set.
						AlarmScheduler.setRepeatingAlarm(alarm, context, false);
						newSetOfAlarms.add(item);
					}
				} else {
					newSetOfAlarms.add(item);
				}
			}
		}

		// The key is removed and committed, and then the new set is written and committed; both
		// commits are synchronous.
		SharedPreferences.Editor editor = sharedPref.edit();
		editor.remove("setSP");
		editor.commit();
		editor.putStringSet("setSP", newSetOfAlarms);
		editor.commit();

		NotificationManager notificationManager = (NotificationManager)
				context.getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.cancelAll();

		Intent serviceIntentNotification = new Intent(context, NextAlarmNotificationService.class);
		context.startService(serviceIntentNotification);
	}
}
