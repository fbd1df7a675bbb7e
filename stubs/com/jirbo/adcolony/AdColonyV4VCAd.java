// Stand-in for the legacy AdColony SDK's AdColonyV4VCAd (an ad service): a rewarded video of one
// zone. show() does nothing while the zone has no video (see AdColony.makeVideoAvailable).
package com.jirbo.adcolony;

public class AdColonyV4VCAd extends AdColonyAd {

    private final String zoneId;
    private AdColonyAdListener listener;

    public AdColonyV4VCAd(String zoneId) {
        this.zoneId = zoneId;
    }

    public AdColonyV4VCAd withListener(AdColonyAdListener listener) {
        this.listener = listener;
        return this;
    }

    public void show() {
        AdColony.show(zoneId, this, listener);
    }

    public int getRewardAmount() {
        return AdColony.getRewardAmount(zoneId);
    }
}
