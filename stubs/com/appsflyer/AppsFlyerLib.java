// Stand-in for the AppsFlyer attribution SDK (an ad service): there is no attribution server here.
package com.appsflyer;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public class AppsFlyerLib {
    private static final AppsFlyerLib instance = new AppsFlyerLib();
    private AppsFlyerConversionListener listener;

    public static AppsFlyerLib getInstance() {
        return instance;
    }

    public void init(String devKey, AppsFlyerConversionListener listener) {
        this.listener = listener;
    }

    // The conversion answer comes later on the main thread, as an answer from a server would.
    public void startTracking(Application application) {
        final String message = "No attribution server is reachable";
        // This always reports a failure; the real SDK asks AppsFlyer's servers for conversion
        // data.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            public void run() {
                Log.d("AppsFlyer", "conversion failure: " + message);
                listener.onInstallConversionFailure(message);
            }
        });
    }

    // Hands the query parameters of a deep link to the listener as app-open attribution.
    public void sendDeepLinkData(Activity activity) {
        Uri link = activity.getIntent().getData();
        if (link == null) {
            return;
        }
        Map<String, String> attributionData = new HashMap<String, String>();
        for (String name : link.getQueryParameterNames()) {
            attributionData.put(name, link.getQueryParameter(name));
        }
        listener.onAppOpenAttribution(attributionData);
    }

    public void sendPushNotificationData(Activity activity) {
        Log.d("AppsFlyer", "push notification data: " + activity.getIntent().getExtras());
    }

    public void trackEvent(Context context, String eventName, Map<String, Object> eventValues) {
        Log.d("AppsFlyer", "event " + eventName + ": " + eventValues);
    }
}
