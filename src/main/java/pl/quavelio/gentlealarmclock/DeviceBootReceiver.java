package pl.quavelio.gentlealarmclock;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class DeviceBootReceiver extends BroadcastReceiver {


    @Override
    /**
     * Alarms are set again by a separate service after the device boots.
     */
    public void onReceive(Context context, Intent intent) {
        // The rescheduling work is handed to AfterBootSettingService instead of being done in
        // onReceive.
        Intent afterBootIntent = new Intent(context, AfterBootSettingService.class);
        context.startService(afterBootIntent);
    }
}
