package com.alek.installsource;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import org.json.JSONObject;

/**
 * Keeps the install source that the attribution callbacks report, and the record that the install
 * was reported, in the app's own preferences.
 */
public class InstallSourceCache {
    public static final String PREFERENCES = "install_source";
    public static final String REFERRER = "referrer";
    public static final String INSTALL_REPORTED_AT = "install_reported_at";

    private final SharedPreferences preferences;

    public InstallSourceCache(Context context) {
        preferences = context.getSharedPreferences(PREFERENCES, Context.MODE_PRIVATE);
    }

    // Caches the "referrer" string of "&partner=...&promo=...&source=..." pairs.
    public void proccessRawInstallSource(JSONObject rawInstallSource) {
        // A missing key caches an empty string, and each call replaces the referrer cached before.
        preferences.edit().putString(REFERRER, rawInstallSource.optString(REFERRER)).apply();
    }

    // Records the install once, with its time; a record from an earlier launch is kept.
    public void trackInstall() {
        // Only the key's presence is tested, so the first time stays and later calls never
        // overwrite it.
        if (!preferences.contains(INSTALL_REPORTED_AT)) {
            preferences.edit().putLong(INSTALL_REPORTED_AT, System.currentTimeMillis()).apply();
        }
        // Logs on every call, whether or not this call made the record.
        Log.d("InstallSourceCache", "install reported, source: " + preferences.getString(REFERRER, ""));
    }
}
