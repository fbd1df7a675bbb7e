// Stand-in for Google Play services' Analytics Tracker: each hit is logged with android.util.Log
// (tag "Tracker") together with the current screen name.
package com.google.android.gms.analytics;

import android.util.Log;

import java.util.Map;

public class Tracker {

    private final String trackingId;
    private String pantalla;

    Tracker(String trackingId) {
        this.trackingId = trackingId;
    }

    public void setScreenName(String screenName) {
        pantalla = screenName;
    }

    public void send(Map<String, String> params) {
        // Only logs the hit; the library sends it to Google Analytics.
        Log.i("Tracker", trackingId + " screen=" + pantalla + " " + params);
    }
}
