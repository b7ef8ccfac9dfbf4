// Stand-in for Apache Cordova's CordovaActivity: loads the start page in one plain WebView.
package org.apache.cordova;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;

public class CordovaActivity extends Activity
{
    protected String launchUrl = "file:///android_asset/www/index.html";
    private WebView appView;

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        // Reads no config.xml, unlike Cordova's onCreate.
        super.onCreate(savedInstanceState);
    }

    public void loadUrl(String url) {
        if (appView == null) {
            appView = new WebView(this);
            setContentView(appView);
        }
        appView.loadUrl(url);
    }
}
