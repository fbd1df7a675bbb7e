// Stand-in for the Facebook Android SDK's FacebookSdk (a sign-in service): only the member this
// project calls. The stand-in keeps its state in memory, so there is nothing to set up.
package com.facebook;

import android.content.Context;

public final class FacebookSdk {

    private FacebookSdk() {
    }

    /**
     * Empty here; the SDK's call sets the SDK up.
     */
    public static void sdkInitialize(Context applicationContext) {
    }
}
