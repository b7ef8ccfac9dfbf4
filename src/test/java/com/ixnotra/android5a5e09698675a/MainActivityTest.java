/*
 * Exercises MainActivity under Robolectric through its conversionDataListener, then checks the
 * WebView's last loaded URL, the install-source preferences and log lines tagged AppsFlyer. Tests
 * either run the full lifecycle with start, or stop after onCreate with created and call the
 * listener directly. Referrers are compared as sets of &-separated pairs, so pair order does not
 * matter.
 */
package com.ixnotra.android5a5e09698675a;

import static com.alek.installsource.InstallSourceCache.INSTALL_REPORTED_AT;
import static com.alek.installsource.InstallSourceCache.REFERRER;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.WebView;

import com.alek.installsource.InstallSourceCache;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private static final String START_PAGE = "file:///android_asset/www/index.html";
    private final Context context = RuntimeEnvironment.getApplication();

    private MainActivity start(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).setup().get();
    }

    // Created only: attribution data then comes before the stand-in's late conversion failure.
    private MainActivity created(Intent intent) {
        return Robolectric.buildActivity(MainActivity.class, intent).create().get();
    }

    private Intent launcherIntent() {
        return context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
    }

    private static WebView webView(MainActivity activity) {
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private static String lastUrl(WebView view) {
        return shadowOf(view).getLastLoadedUrl();
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences(InstallSourceCache.PREFERENCES, Context.MODE_PRIVATE);
    }

    /**
     * Pairs up alternating keys and values, so data("c", "x") maps c to x. An odd count throws
     * ArrayIndexOutOfBoundsException on the last key, and a repeated key keeps its last value.
     */
    private static Map<String, String> data(String... keysAndValues) {
        Map<String, String> data = new HashMap<String, String>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    private Set<String> referrerPairs() {
        return new HashSet<String>(Arrays.asList(preferences().getString(REFERRER, "").split("&")));
    }

    /**
     * The empty string is expected because the cached referrer begins with &:
     * "&partner=a&promo=b&source=c" splits into "", "partner=a", "promo=b" and "source=c".
     */
    private static Set<String> pairs(String partner, String promo, String source) {
        return new HashSet<String>(Arrays.asList("", "partner=" + partner, "promo=" + promo, "source=" + source));
    }

    private Set<String> referrerFor(Map<String, String> conversionData) {
        // Each call builds a new created activity, but it reads the same application-wide
        // preferences, so earlier writes in the same test stay visible.
        created(launcherIntent()).conversionDataListener.onInstallConversionDataLoaded(conversionData);
        return referrerPairs();
    }

    private static boolean logged(String message) {
        // Matches by prefix because trackEvent logs "event " plus the name, then a colon and the
        // values, so "event install_my_site" matches whatever values follow.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("AppsFlyer")) {
            if (item.msg.startsWith(message)) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void startLoadsStartPageOnceOnConversionFailureWithoutReporting() {
        MainActivity activity = start(launcherIntent());
        WebView view = webView(activity);
        assertEquals(START_PAGE, lastUrl(view));
        // Replacing the page lets the next assertion show whether a later attribution callback
        // reloads the start page.
        view.loadUrl("about:blank");
        activity.conversionDataListener.onAppOpenAttribution(data("c", "late"));
        assertEquals("about:blank", lastUrl(view));
        // The conversion failure must leave no install record.
        assertFalse(preferences().contains(INSTALL_REPORTED_AT));
    }

    @Test
    public void installConversionDataIsEncodedCachedReportedAndTracked() {
        MainActivity activity = created(launcherIntent());
        activity.conversionDataListener.onInstallConversionDataLoaded(
                data("c", "a b", "af_siteid", "my site", "clickid", "x/1"));
        // The expected pairs map c to partner, af_siteid to promo and clickid to source,
        // form-encoded: "a b" gives "a+b" and "x/1" gives "x%2F1", while the promo's space becomes
        // an underscore.
        assertEquals(pairs("a+b", "my_site", "x%2F1"), referrerPairs());
        assertTrue(preferences().contains(INSTALL_REPORTED_AT));
        assertEquals(START_PAGE, lastUrl(webView(activity)));
        assertTrue(logged("event install_my_site"));
        assertTrue(logged("event InstallConversionData"));
    }

    @Test
    public void facebookConversionDataIsEncoded() {
        // With is_fb true, partner comes from campaign, promo from ad_id and source is fb, and c
        // is ignored. "spring sale&x=1" is encoded so its & and = cannot split the referrer.
        assertEquals(pairs("spring+sale%26x%3D1", "ad+1", "fb"),
                referrerFor(data("is_fb", "true", "campaign", "spring sale&x=1", "ad_id", "ad 1", "c", "other")));
    }

    @Test
    public void missingKeysGiveNone() {
        assertEquals(pairs("none", "none", "none"), referrerFor(data("is_fb", "false")));
    }

    @Test
    public void deepLinkIsCachedThroughAppOpenAttribution() {
        // sendDeepLinkData turns these query parameters into the map passed to
        // onAppOpenAttribution, so the same c, af_siteid and clickid keys apply.
        Intent intent = launcherIntent().setData(Uri.parse("https://example.com/open?c=abc&af_siteid=site&clickid=x1"));
        MainActivity activity = start(intent);
        assertEquals(pairs("abc", "site", "x1"), referrerPairs());
        assertTrue(preferences().contains(INSTALL_REPORTED_AT));
        assertEquals(START_PAGE, lastUrl(webView(activity)));
    }

    @Test
    public void installIsReportedOnce() throws InterruptedException {
        MainActivity activity = created(launcherIntent());
        activity.conversionDataListener.onInstallConversionDataLoaded(data("c", "first"));
        long reportedAt = preferences().getLong(INSTALL_REPORTED_AT, 0);
        WebView view = webView(activity);
        view.loadUrl("about:blank");
        activity.conversionDataListener.onAppOpenAttribution(data("c", "second"));
        // The second callback overwrites the cached referrer but, per the next assertion, does not
        // load the start page again.
        assertEquals(pairs("second", "none", "none"), referrerPairs());
        assertEquals("about:blank", lastUrl(view));

        Thread.sleep(5); // a record made again now would carry a later time
        referrerFor(data("c", "again"));
        assertEquals(reportedAt, preferences().getLong(INSTALL_REPORTED_AT, 0));
    }

    @Test
    public void startInBackgroundMovesTaskToBack() {
        assertFalse(shadowOf(start(launcherIntent())).isTaskMovedToBack());
        // Only a launch whose intent carries cdvStartInBackground set to true should move the task
        // to the back.
        assertTrue(shadowOf(start(launcherIntent().putExtra("cdvStartInBackground", true))).isTaskMovedToBack());
    }
}
