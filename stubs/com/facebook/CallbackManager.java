// Stand-in for the Facebook Android SDK's CallbackManager (a sign-in service). The stand-in's
// logins call their callbacks directly, so no result ever waits for onActivityResult.
package com.facebook;

import android.content.Intent;

public interface CallbackManager {

    boolean onActivityResult(int requestCode, int resultCode, Intent data);

    class Factory {
        public static CallbackManager create() {
            return new CallbackManager() {
                @Override
                public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
                    // Always false here; the SDK returns true when it handles the result.
                    return false;
                }
            };
        }
    }
}
