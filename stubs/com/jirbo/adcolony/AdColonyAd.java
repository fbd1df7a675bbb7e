// Stand-in for the legacy AdColony SDK's AdColonyAd (an ad service): the ad passed to
// AdColonyAdListener.
package com.jirbo.adcolony;

/**
 * Empty here, unlike the SDK's AdColonyAd, which reports how an attempt went through methods such
 * as shown() and noFill().
 */
public abstract class AdColonyAd {
}
