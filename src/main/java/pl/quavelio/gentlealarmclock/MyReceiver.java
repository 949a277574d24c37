package pl.quavelio.gentlealarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

/**
 * Extras set when the alarm was registered (tone number, vibration flag and the alarm JSON) are
 * copied unchanged into the intent that starts AlarmScreenActivity.
 */
public class MyReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		//On one hand: start the alarm activity
		//on the other: broadcast the same intent
		Bundle bundle = intent.getExtras();
		Intent alarmIntent = new Intent(context, AlarmScreenActivity.class);
		alarmIntent.putExtras(bundle);
		//this flag is needed to start an activity from outside an activity
		alarmIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		//starting the alarm activity and sending bundled data to the activity
		context.startActivity(alarmIntent);
		//broadcasting the same intent
		context.sendBroadcast(alarmIntent);
	}
}
