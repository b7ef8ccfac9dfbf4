// Stand-in for Facebook's SDK (an ad service): only logs that it was initialised.
package com.facebook;

import android.content.Context;
import android.util.Log;

public final class FacebookSdk {
    public static void sdkInitialize(Context context) {
        // Only logs, unlike the real SDK.
        Log.d("FacebookSdk", "sdkInitialize " + context.getPackageName());
    }
}
