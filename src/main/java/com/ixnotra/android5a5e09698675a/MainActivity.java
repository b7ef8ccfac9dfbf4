/*
 * Hosts a Cordova web app and holds back its start page until AppsFlyer reports attribution for
 * the install or app open. onCreate creates the install-source cache, then starts AppsFlyer with
 * conversionDataListener and sets up Facebook app events. Each successful callback derives
 * partner, promo and source values, passes them as a referrer string to the cache and logs
 * AppsFlyer events, while each failure skips that work. The installSource field is the shared
 * one-shot gate: whichever callback reaches the UI thread first clears it and calls
 * loadUrl(launchUrl), and later callbacks load nothing.
 */
package com.ixnotra.android5a5e09698675a;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.alek.installsource.InstallSourceCache;
import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.facebook.FacebookSdk;
import com.facebook.appevents.AppEventsLogger;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.CordovaActivity;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends CordovaActivity
{
    /**
     * Facebook app-events logger, created last in onCreate once the SDK has been initialised.
     */
    private AppEventsLogger loggerFb;
    String dev_Key = "YOUR_APPSFLYER_DEV_KEY";
    AppsFlyerLib instance = null;
    public static JSONObject tParam;
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // No loadUrl call follows in onCreate; the start page waits for the first AppsFlyer
        // callback or failure.
        super.onCreate(savedInstanceState);

        Bundle extras = getIntent().getExtras();
        // A launch whose cdvStartInBackground extra is true sends the task to the back; a missing
        // extra counts as false.
        if (extras != null && extras.getBoolean("cdvStartInBackground", false)) {
            moveTaskToBack(true);
        }
        // Created before AppsFlyer is started so that the conversion callbacks always find
        // installSource set when they reach installSourcePush.
        installSource = new InstallSourceCache(getApplicationContext());

        instance = AppsFlyerLib.getInstance();
	    // Registers conversionDataListener, whose callbacks decide when the start page is loaded.
	    AppsFlyerLib.getInstance().init(dev_Key, conversionDataListener);
        AppsFlyerLib.getInstance().startTracking(this.getApplication());
        AppsFlyerLib.getInstance().sendDeepLinkData(this);
        AppsFlyerLib.getInstance().sendPushNotificationData(this);
	    // The SDK is initialised before activateApp and newLogger use it.
	    FacebookSdk.sdkInitialize(this);
        AppEventsLogger.activateApp(this);
        loggerFb = AppEventsLogger.newLogger(this);
    }
    
    /**
     * Non-null from onCreate until the first conversion or attribution callback finishes on the UI
     * thread; null means the start page has already been requested.
     */
    private InstallSourceCache installSource;

    // Reports the install once, then loads the start page.
    private void installSourcePush() {
        // Posting to the UI thread orders this with the failure handlers, so of several callbacks
        // only the first to run finds installSource set, reports it and loads the page.
        runOnUiThread( new Runnable() {
            public void run() {    
                if (installSource != null) {
                    // Cleared right after reporting so a later callback neither reports again nor
                    // reloads the page.
                    installSource.trackInstall();
                    installSource = null;
                    loadUrl(launchUrl);
                }
            }
        });
    }

    /**
     * Turns AppsFlyer conversion data into partner, promo and source values. The first callback
     * loads the start page, whether it succeeds or fails.
     */
    AppsFlyerConversionListener conversionDataListener = new AppsFlyerConversionListener() {

        // Gate for the cache and event block; while it is false, every successful callback runs
        // that block.
        public boolean startRawInstall = false;

        public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
            try {
                Log.d("AppsFlyer", "onInstallConversionDataLoaded");
                Map<String, Object> eventValue = new HashMap<String, Object>();
                JSONObject jsonObj = new JSONObject();
                    String str = "";
                Bundle b = new Bundle();        
                for (String attrName : conversionData.keySet()) {
                    b.putString( attrName, conversionData.get( attrName ));
                }
                Map < String, String > installData = new HashMap<String, String>();
                String partner = "none";
                String promo = "none";
                String source = "none";
                // Facebook attribution is chosen when is_fb equals "true" in any letter case, such
                // as "TRUE"; any other value, or no is_fb key, takes the c, af_siteid and clickid
                // path.
                if( conversionData.containsKey( "is_fb" ) && conversionData.get( "is_fb" ).equalsIgnoreCase( "true" ) ) {
                        // Values in the Facebook branch are URL-encoded too; a missing one gives "null".
                        partner = URLEncoder.encode( String.valueOf( conversionData.get( "campaign" ) ), "utf-8" );
                        source = "fb";
                        promo = URLEncoder.encode( String.valueOf( conversionData.get( "ad_id" ) ), "utf-8" );
                } else {
                    if( conversionData.containsKey( "c" ) ) {
                        partner = String.valueOf( conversionData.get( "c" ) );
                    }
                    if( conversionData.containsKey( "af_siteid" ) ) {
                        promo = String.valueOf( conversionData.get( "af_siteid" ) );
                    }
                    if( conversionData.containsKey( "clickid" ) ) {
                        source = conversionData.get( "clickid" );
                    }       
                    // Spaces in promo become underscores before encoding, while URLEncoder turns
                    // spaces in partner and source into plus signs: af_siteid "my site" gives
                    // "my_site", and c "spring sale" gives "spring+sale".
                    promo = URLEncoder.encode( promo.replace( " ", "_" ), "utf-8" );    
                    partner = URLEncoder.encode( partner, "utf-8" );
                    source = URLEncoder.encode( source, "utf-8" );                  

                    // The event name carries the encoded promo, e.g. "install_my_site"; with no
                    // af_siteid it is "install_none".
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "install_" + promo, eventValue);
                } 
                installData.put( "partner", partner );
                installData.put( "promo", promo );
                installData.put( "source", source );                
                
                // HashMap iteration order is unspecified, so the three pairs appear in str in no
                // fixed order, e.g. "&partner=a&promo=b&source=c", always with a leading
                // ampersand.
                for( String attrName : installData.keySet() ) {
                    Log.d("AppsFlyerLib", "attribute: "+attrName + " = " + installData.get(attrName));            
                    eventValue.put(attrName, installData.get(attrName));                
                    str = str + "&" + attrName + "=" + installData.get(attrName)+ "";
                    }    
                    // The whole query-like string goes into the JSON under the single key
                    // referrer.
                    jsonObj.put("referrer", str);
                if (!startRawInstall) {
                            
                    // installSource is cleared once the first callback is done; a later one still
                    // caches its source.
                    InstallSourceCache cache = installSource;
                    (cache != null ? cache : new InstallSourceCache(getContext())).proccessRawInstallSource(jsonObj);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "InstallConversionData", eventValue);
                    // Raw, unencoded values are concatenated here, and a missing key shows as
                    // "null", e.g. "is_fb_null_c_null_adid_null" for data that has none of those
                    // keys.
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "is_fb_" + conversionData.get( "is_fb" ) + "_c_" + conversionData.get( "campaign" ) + "_adid_" + conversionData.get( "ad_id" ), eventValue);
                }
            } catch ( JSONException e ) {
                Log.e("AppsFlyer", "install conversion data not processed", e);
                onInstallConversionFailure(e.toString());
            } catch ( Exception e ) {
                // Also catches the checked UnsupportedEncodingException from URLEncoder, so an
                // encoding error takes the same unreported route as a failed conversion.
                Log.e("AppsFlyer", "install conversion data not processed", e);
                onInstallConversionFailure(e.toString());
            }
            // After an error the failure path has already loaded the start page without a report,
            // and this does nothing.
            installSourcePush();           
        }

        // Also called from onInstallConversionDataLoaded when its processing throws.
        @Override
        public void onInstallConversionFailure(String conversionData) {
            // On failure installSource is cleared unreported, so that only the first callback loads
            // the start page.
            runOnUiThread( new Runnable() {
                public void run() {    
                    if (installSource != null) {
                        installSource = null;
                        loadUrl(launchUrl);
                    }
                }
            });
        }

        // Applies the same derivation as the install callback to app-open attribution data; both
        // share installSource, so whichever of the two runs first loads the start page.
        @Override
        public void onAppOpenAttribution(Map<String, String> conversionData) {
            try {
                Map<String, Object> eventValue = new HashMap<String, Object>();
                JSONObject jsonObj = new JSONObject();
                    String str = "";
                Bundle b = new Bundle();        
                for (String attrName : conversionData.keySet()) {
                    b.putString( attrName, conversionData.get( attrName ));
                }
                Map < String, String > installData = new HashMap<String, String>();
                String partner = "none";
                String promo = "none";
                String source = "none";
                if( conversionData.containsKey( "is_fb" ) && conversionData.get( "is_fb" ).equalsIgnoreCase( "true" ) ) {
                        partner = URLEncoder.encode( String.valueOf( conversionData.get( "campaign" ) ), "utf-8" );
                        source = "fb";
                        promo = URLEncoder.encode( String.valueOf( conversionData.get( "ad_id" ) ), "utf-8" );
                } else {
                    if( conversionData.containsKey( "c" ) ) {
                        partner = String.valueOf( conversionData.get( "c" ) );
                    }
                    if( conversionData.containsKey( "af_siteid" ) ) {
                        promo = String.valueOf( conversionData.get( "af_siteid" ) );
                    }
                    if( conversionData.containsKey( "clickid" ) ) {
                        source = conversionData.get( "clickid" );
                    }            
                    promo = URLEncoder.encode( promo.replace( " ", "_" ), "utf-8" );    
                    partner = URLEncoder.encode( partner, "utf-8" );
                    source = URLEncoder.encode( source, "utf-8" );
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "install_" + promo, eventValue);
                } 
                installData.put( "partner", partner );
                installData.put( "promo", promo );
                installData.put( "source", source );                
                
                for( String attrName : installData.keySet() ) {
                    Log.d("AppsFlyerLib", "attribute: "+attrName + " = " + installData.get(attrName));            
                    eventValue.put(attrName, installData.get(attrName));                
                    str = str + "&" + attrName + "=" + installData.get(attrName)+ "";
                    }       
                    jsonObj.put("referrer", str);
                if (!startRawInstall) {
                            
                    // installSource is cleared once the first callback is done; a later one still
                    // caches its source.
                    InstallSourceCache cache = installSource;
                    (cache != null ? cache : new InstallSourceCache(getContext())).proccessRawInstallSource(jsonObj);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "InstallConversionData", eventValue);
                    AppsFlyerLib.getInstance().trackEvent(getContext(), "is_fb_" + conversionData.get( "is_fb" ) + "_c_" + conversionData.get( "campaign" ) + "_adid_" + conversionData.get( "ad_id" ), eventValue);
                }
            } catch ( JSONException e ) {
                Log.e("AppsFlyer", "app-open attribution not processed", e);
                onAttributionFailure(e.toString());
            } catch ( Exception e ) {
                Log.e("AppsFlyer", "app-open attribution not processed", e);
                // Errors here route to onAttributionFailure, the app-open counterpart of the
                // install failure handler.
                onAttributionFailure(e.toString());
            }
            // After an error the failure path has already loaded the start page, and this does
            // nothing.
            installSourcePush();           
        }

        // Clears installSource without a report and loads the start page only if no earlier
        // callback has already done so.
        @Override
        public void onAttributionFailure(String conversionData) {
            runOnUiThread( new Runnable() {
                public void run() {    
                    if (installSource != null) {
                        installSource = null;
                        loadUrl(launchUrl);
                    }
                }
            });
        }
    };

    /**
     * Returns the activity itself, which gives AppsFlyer and the cache a Context inside the
     * anonymous listener without naming MainActivity.this.
     */
    public Context getContext(){
        return this;
    }

}
