// Stand-in for the Facebook Android SDK's AccessToken (a sign-in service). A run signs in to
// Facebook with AccessToken.setCurrentAccessToken(new AccessToken("token", permissions)), and
// signs out with setCurrentAccessToken(null) (LoginManager.logOut does the same).
package com.facebook;

import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public final class AccessToken {

    /**
     * Kept in memory only; the SDK also caches the current token in shared preferences across
     * restarts.
     */
    private static volatile AccessToken actual;

    private final String token;
    private final Set<String> permisos;

    public AccessToken(String token, Collection<String> permissions) {
        this.token = token;
        this.permisos = Collections.unmodifiableSet(
                permissions == null ? new HashSet<String>() : new HashSet<>(permissions));
    }

    public static AccessToken getCurrentAccessToken() {
        return actual;
    }

    public static void setCurrentAccessToken(AccessToken accessToken) {
        actual = accessToken;
    }

    public String getToken() {
        return token;
    }

    public Set<String> getPermissions() {
        return permisos;
    }
}
