// Stand-in for Facebook's app events (an ad service): only logs what it is asked to do.
package com.facebook.appevents;

import android.content.Context;
import android.util.Log;

public class AppEventsLogger {
    public static void activateApp(Context context) {
        // Only logs; sends no activation event.
        Log.d("AppEventsLogger", "activateApp " + context.getPackageName());
    }

    public static AppEventsLogger newLogger(Context context) {
        Log.d("AppEventsLogger", "newLogger " + context.getPackageName());
        return new AppEventsLogger();
    }
}
