/*
 * Binds each JSON alarm string to a row showing its time, its days, an on/off switch and a delete
 * icon. The list it gets is MainActivity.list, so the row handlers write the same change into both
 * references by index and then call AlarmScheduler.updateSharedPref before scheduling or
 * cancelling the alarm. It also holds the interstitial ad that MainActivity creates, and shows it
 * when an alarm is switched off or deleted.
 */
package pl.quavelio.gentlealarmclock;

import android.app.NotificationManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.google.android.gms.ads.InterstitialAd;

import hk.ids.gws.android.sclick.SClick;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;

public class MyCustomAdapter extends BaseAdapter {

	/**
	 * The same object as MainActivity.list when built by MainActivity, so a row index is valid in
	 * both.
	 */
	private List<String> info;
	private static LayoutInflater inflater = null;
	private Context context;
	/**
	 * Set by MainActivity.onCreate and null until then, which showInterstitial checks.
	 */
	static InterstitialAd mInterstitialAd;

	public MyCustomAdapter(Context context, List<String> info) {
		this.context = context;
		this.info = info;
		inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return info.size();
	}

	/**
	 * Returns the position rather than the alarm string, and item ids are positions too.
	 */
	@Override
	public Object getItem(int position) {
		return position;
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(final int position, View convertView, ViewGroup parent) {

		if (info == null) {
			if (MainActivity.list != null) {
				info.addAll(MainActivity.list);
			} else if (MainActivity.set != null) {
				MainActivity.list = new ArrayList<String>();
				MainActivity.list.addAll(MainActivity.set);
				info.addAll(MainActivity.list);
			} else {
				MainActivity.set = MainActivity.sharedPref.getStringSet("setSP", null);
				if (MainActivity.set == null) {
					MainActivity.set = new HashSet<String>();
					MainActivity.list = new ArrayList<String>();
					info.addAll(MainActivity.list);
				} else {
					MainActivity.list = new ArrayList<String>();
					MainActivity.list.addAll(MainActivity.set);
					info.addAll(MainActivity.list);
				}
			}
		}

		final String item = info.get(position);
		// Each row parses its JSON afresh, and a new row view is inflated on every call instead of
		// reusing convertView.
		final Alarm itemInfo = MyApplication.getGson().fromJson(item, Alarm.class);

		View vi = LayoutInflater.from(context).inflate(R.layout.item_simple, null);
		TextView timeText = (TextView) vi.findViewById(R.id.timeText);
		TextView daysText = (TextView) vi.findViewById(R.id.daysText);
		ImageView deleteImage = (ImageView) vi.findViewById(R.id.deleteImage);

		final int positionInList = position;

		Switch alarmStateSwitch = (Switch) vi.findViewById(R.id.alarmStateSwitch);
		// The switch state is set before its listener is attached, so this initial setting
		// schedules nothing.
		if (itemInfo.isActive()) {
			alarmStateSwitch.setChecked(true);
		} else {
			alarmStateSwitch.setChecked(false);
		}

		alarmStateSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
				// Switching on marks the alarm active and writes its JSON at the same index in
				// both lists. It then persists the change and schedules the alarm, as a single
				// alarm with the row position or as a repeating one.
				if (isChecked) {
					itemInfo.setActive(true);
					String updatedAlarm = MyApplication.getGson().toJson(itemInfo);
					info.set(positionInList, updatedAlarm);
					MainActivity.list.set(positionInList, updatedAlarm);
					AlarmScheduler.updateSharedPref();
					if (itemInfo.isSingle()) {
						AlarmScheduler.setSingleAlarm(itemInfo, context, positionInList);
					} else {
						AlarmScheduler.setRepeatingAlarm(itemInfo, context, true);
					}
				} else {
					// Switching off shows the ad if loaded and cancels notification id uniqueId*2
					// (e.g. uniqueId 5 gives 10). It then marks the alarm inactive, persists it
					// and cancels it.
					showInterstitial();
					NotificationManager notMan = (NotificationManager)
							context.getSystemService(Context.NOTIFICATION_SERVICE);
					notMan.cancel(itemInfo.getUniqueId() * 2);
					itemInfo.setActive(false);
					String updatedAlarm = MyApplication.getGson().toJson(itemInfo);
					info.set(positionInList, updatedAlarm);
					MainActivity.list.set(positionInList, updatedAlarm);
					AlarmScheduler.updateSharedPref();
					AlarmScheduler.cancelAlarm(itemInfo, context);
				}
			}
		});

		deleteImage.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// A delete is handled only when SClick.check accepts it with 250. The alarm is
				// re-read from MainActivity.list at this position, cancelled along with its
				// notification, removed from the list and the change persisted.
				if (SClick.check("sclick:button-click", 250)) {
					//show ad
					showInterstitial();
					String alarmString = MainActivity.list.get(positionInList);
					Alarm alarm = MyApplication.getGson().fromJson(alarmString, Alarm.class);

					AlarmScheduler.cancelAlarm(alarm, context);
					NotificationManager notMan = (NotificationManager)
							context.getSystemService(Context.NOTIFICATION_SERVICE);
					notMan.cancel(itemInfo.getUniqueId() * 2);

					MainActivity.list.remove(positionInList);
					if (MainActivity.list.size() == 0) {
						MainActivity.noAlarmsText.setText(R.string.no_alarms);
					}
					AlarmScheduler.updateSharedPref();
				}

			}
		});

		final LinkedList<String> daysOfTheWeek = new LinkedList<>();

		//to check what is first day of week
		Calendar calendar = Calendar.getInstance();
		// The abbreviation array follows the locale's first weekday, so index i of getDays lines
		// up with the name shown.
		if (calendar.getFirstDayOfWeek() == Calendar.MONDAY) {
			daysOfTheWeek.addAll(Arrays.asList(context.getResources().getStringArray(R.array.days_of_the_week_abbr)));
		} else {
			daysOfTheWeek.addAll(Arrays.asList(context.getResources().getStringArray(R.array.days_of_the_week_abbr_sun)));
		}

		StringBuilder sb = new StringBuilder();
		String days;
		// With no day set the row reads as a single alarm, and with every day set as all week.
		// Otherwise the chosen abbreviations are joined, each followed by a space, e.g. days
		// true,false,true,false,false,false,false give the first and third names.
		if (!itemInfo.getDays().contains(true)) {
			days = context.getResources().getString(R.string.single_alarm);
		} else if (!itemInfo.getDays().contains(false)) {
			days = context.getResources().getString(R.string.all_week);
		} else {
			int listSize = itemInfo.getDays().size();
			for (int i = 0; i < listSize; i++) {
				if (itemInfo.getDays().get(i)) {
					sb.append(daysOfTheWeek.get(i) + " ");
				}
			}
			days = sb.toString();
		}
		daysText.setText(days);

		timeText.setText(AlarmScheduler.getTextTime(itemInfo.getHour(), itemInfo.getMinutes()));

		if (vi == null) {
			vi = LayoutInflater.from(context).inflate(R.layout.item_simple, null);
			vi.setVisibility(View.INVISIBLE);
		}

		return vi;
	}

	/**
	 * The ad is shown only after it has finished loading; otherwise nothing happens.
	 */
	private void showInterstitial() {
		// Show the ad if it's ready.
		if (mInterstitialAd != null && mInterstitialAd.isLoaded()) {
			mInterstitialAd.show();
		}
	}

}
