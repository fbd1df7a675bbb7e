// Stand-in for the legacy AdColony SDK's AdColonyAdAvailabilityListener (an ad service).
package com.jirbo.adcolony;

public interface AdColonyAdAvailabilityListener {

    void onAdColonyAdAvailabilityChange(boolean available, String zoneId);
}
