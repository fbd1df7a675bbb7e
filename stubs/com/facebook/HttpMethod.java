// Stand-in for the Facebook Android SDK's HttpMethod (a sign-in service): the method this
// project uses.
package com.facebook;

public enum HttpMethod {
    /**
     * Only GET; the SDK also has POST and DELETE.
     */
    GET
}
