package pl.quavelio.gentlealarmclock;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowPendingIntent;

/**
 * A device keeps a copy of the intent a PendingIntent is made from; Robolectric keeps the intent
 * itself. The app reuses one intent for several alarms, so the copy is taken here as on a device.
 */
@Implements(PendingIntent.class)
public class ShadowDevicePendingIntent extends ShadowPendingIntent {

    @Implementation
    protected static PendingIntent getBroadcast(Context context, int requestCode, Intent intent, int flags) {
        return ShadowPendingIntent.getBroadcast(context, requestCode, new Intent(intent), flags);
    }
}
