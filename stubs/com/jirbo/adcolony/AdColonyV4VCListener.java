// Stand-in for the legacy AdColony SDK's AdColonyV4VCListener (an ad service).
package com.jirbo.adcolony;

public interface AdColonyV4VCListener {

    void onAdColonyV4VCReward(AdColonyV4VCReward reward);
}
