// Stand-in for the legacy AdColony SDK's AdColony class (an ad service: V4VC rewarded videos).
// No video is available until a run says so with AdColony.makeVideoAvailable(zone, amount);
// then the availability listeners hear (true, zone) on the main thread, and the zone's next
// AdColonyV4VCAd.show() plays it once and pays the amount.
package com.jirbo.adcolony;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class AdColony {

    private static final List<AdColonyV4VCListener> v4vcListeners = new ArrayList<>();
    private static final List<AdColonyAdAvailabilityListener> availabilityListeners = new ArrayList<>();
    private static final Map<String, Integer> recompensas = new HashMap<>();
    private static final Set<String> disponibles = new HashSet<>();
    private static String customId;

    private AdColony() {
    }

    public static void setCustomID(String id) {
        customId = id;
    }

    /**
     * Empty in this stub, whereas the AdColony SDK's configure starts the SDK for the given app id
     * and zones and begins loading their videos.
     */
    public static void configure(Activity activity, String clientOptions, String appId, String... zoneIds) {
    }

    public static synchronized void addV4VCListener(AdColonyV4VCListener listener) {
        if (!v4vcListeners.contains(listener)) {
            v4vcListeners.add(listener);
        }
    }

    public static synchronized void addAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        if (!availabilityListeners.contains(listener)) {
            availabilityListeners.add(listener);
        }
    }

    public static synchronized void removeV4VCListener(AdColonyV4VCListener listener) {
        v4vcListeners.remove(listener);
    }

    public static synchronized void removeAdAvailabilityListener(AdColonyAdAvailabilityListener listener) {
        availabilityListeners.remove(listener);
    }

    /**
     * Empty here, as is pause(); in the SDK, resume and pause pass the activity's onResume and
     * onPause on to AdColony.
     */
    public static void resume(Activity activity) {
    }

    public static void pause() {
    }

    // For runs and tests: one video becomes available in zoneId, paying rewardAmount.
    public static synchronized void makeVideoAvailable(String zoneId, int rewardAmount) {
        recompensas.put(zoneId, rewardAmount);
        disponibles.add(zoneId);
        avisarDisponibilidad(true, zoneId);
    }

    static synchronized int getRewardAmount(String zoneId) {
        Integer cantidad = recompensas.get(zoneId);
        return cantidad != null ? cantidad : 0;
    }

    // Plays the zone's video when one is available: ad listener, reward, then no video left.
    static synchronized void show(final String zoneId, final AdColonyV4VCAd ad, final AdColonyAdListener listener) {
        if (!disponibles.remove(zoneId)) {
            return;
        }
        final AdColonyV4VCReward reward = new AdColonyV4VCReward(true, getRewardAmount(zoneId));
        final List<AdColonyV4VCListener> oyentes = new ArrayList<>(v4vcListeners);
        enHiloPrincipal(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onAdColonyAdStarted(ad);
                    listener.onAdColonyAdAttemptFinished(ad);
                }
                for (AdColonyV4VCListener oyente : oyentes) {
                    oyente.onAdColonyV4VCReward(reward);
                }
            }
        });
        avisarDisponibilidad(false, zoneId);
    }

    private static void avisarDisponibilidad(final boolean disponible, final String zoneId) {
        final List<AdColonyAdAvailabilityListener> oyentes = new ArrayList<>(availabilityListeners);
        enHiloPrincipal(new Runnable() {
            @Override
            public void run() {
                for (AdColonyAdAvailabilityListener oyente : oyentes) {
                    oyente.onAdColonyAdAvailabilityChange(disponible, zoneId);
                }
            }
        });
    }

    private static void enHiloPrincipal(Runnable accion) {
        new Handler(Looper.getMainLooper()).post(accion);
    }
}
