// Stand-in for the Facebook Android SDK's LoginManager (a sign-in service). A login succeeds
// with the access token the run has made current (AccessToken.setCurrentAccessToken), now also
// holding the permissions asked for, and reports onCancel when there is none. The result goes
// straight to the registered callback, on the caller's (main) thread.
package com.facebook.login;

import android.support.v4.app.Fragment;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;

import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

public class LoginManager {

    private static final LoginManager instancia = new LoginManager();

    private FacebookCallback<LoginResult> callback;

    private LoginManager() {
    }

    public static LoginManager getInstance() {
        return instancia;
    }

    /**
     * The callback manager is ignored; the SDK registers the callback there so that
     * onActivityResult can deliver the result.
     */
    public void registerCallback(CallbackManager callbackManager, FacebookCallback<LoginResult> callback) {
        this.callback = callback;
    }

    /**
     * No login screen opens and the fragment is ignored; the SDK starts its login activity from
     * it.
     */
    public void logInWithReadPermissions(Fragment fragment, Collection<String> permissions) {
        logIn(permissions, callback);
    }

    public void logOut() {
        AccessToken.setCurrentAccessToken(null);
    }

    // Also used by LoginButton with the button's own callback; null means the registered one.
    public void logIn(Collection<String> permissions, FacebookCallback<LoginResult> callback) {
        if (callback == null) {
            callback = this.callback;
        }
        AccessToken actual = AccessToken.getCurrentAccessToken();
        if (actual == null) {
            if (callback != null) {
                callback.onCancel();
            }
            return;
        }
        Set<String> permisos = new HashSet<>(actual.getPermissions());
        if (permissions != null) {
            permisos.addAll(permissions);
        }
        AccessToken token = new AccessToken(actual.getToken(), permisos);
        AccessToken.setCurrentAccessToken(token);
        if (callback != null) {
            callback.onSuccess(new LoginResult(token));
        }
    }
}
