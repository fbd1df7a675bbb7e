// Stand-in for the Facebook Android SDK's FacebookException (a sign-in service): the type only.
package com.facebook;

/**
 * No constructors taking a message or a cause, unlike the SDK's.
 */
public class FacebookException extends RuntimeException {
}
