/*
 * Runs one launch of MainActivity under Robolectric and reports what it produced. The launcher
 * intent, given the link property as its data when that property is set and non-empty, goes
 * through the full lifecycle. Then the URL last loaded into the activity's WebView and every
 * stored install-source entry are printed.
 */
package com.ixnotra.android5a5e09698675a;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alek.installsource.InstallSourceCache;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app as Android does, from its launcher intent, with an optional deep link
 * (-Dlink='...'). Surefire's default run skips it: it is the start, not a test.
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {
    @Test
    public void start() {
        // Sends android.util.Log output to standard output, so the log lines of the SDK classes
        // show during the run.
        ShadowLog.stream = System.out;
        Context context = RuntimeEnvironment.getApplication();
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        String link = System.getProperty("link");
        if (link != null && !link.isEmpty()) {
            intent.setData(Uri.parse(link));
        }
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        ViewGroup content = activity.findViewById(android.R.id.content);
        // The WebView is the first child of the content frame, because CordovaActivity.loadUrl
        // passes it to setContentView.
        WebView webView = (WebView) content.getChildAt(0);
        System.out.println("Loaded: " + shadowOf(webView).getLastLoadedUrl());
        System.out.println("Install source: " + context.getSharedPreferences(InstallSourceCache.PREFERENCES, Context.MODE_PRIVATE)
                .getAll());
    }
}
