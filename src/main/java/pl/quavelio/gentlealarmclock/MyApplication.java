package pl.quavelio.gentlealarmclock;

import android.app.Application;
import android.content.Context;

import com.google.gson.Gson;

/**
 * Holds the one Gson that turns Alarm objects into the JSON strings stored in "setSP", and the
 * application context for code that runs without an activity.
 */
public class MyApplication extends Application {

    private static Context context;
    private static final Gson gson = new Gson();

    @Override
    public void onCreate() {
        super.onCreate();
        context = getApplicationContext();
    }

    public static Context getAppContext() {
        return context;
    }

    public static Gson getGson() {
        return gson;
    }
}
