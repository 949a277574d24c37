// Stand-in for the SClick library, which no registry serves: written for this project from its
// callers. A click under a key passes unless that key passed less than its interval ago.
package hk.ids.gws.android.sclick;

import android.os.SystemClock;

import java.util.HashMap;
import java.util.Map;

public class SClick {

    private static final long DEFAULT_INTERVAL = 1000;
    private static final Map<String, Long> lastPassed = new HashMap<>();

    public static boolean check(String key) {
        return check(key, DEFAULT_INTERVAL);
    }

    public static synchronized boolean check(String key, long interval) {
        long now = SystemClock.elapsedRealtime();
        Long last = lastPassed.get(key);
        if (last != null && now - last < interval) {
            return false;
        }
        lastPassed.put(key, now);
        return true;
    }
}
