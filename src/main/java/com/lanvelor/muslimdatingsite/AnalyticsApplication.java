package com.lanvelor.muslimdatingsite;

import android.app.Application;
import android.util.Log;

public class AnalyticsApplication extends Application {

    // Google's analytics client is not served here: the screen hit goes to the log
    public void sendAnalytics(String path) {
        Log.i("Analytics", SimpleConstants.ANALYTICS_PROPERTY_ID + " screen hit " + path);
    }
}
