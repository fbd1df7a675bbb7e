// Stand-in for the legacy AdColony SDK's AdColonyV4VCReward (an ad service).
package com.jirbo.adcolony;

/**
 * Has no name() for the currency name, unlike the SDK's reward.
 */
public class AdColonyV4VCReward {

    private final boolean exito;
    private final int cantidad;

    AdColonyV4VCReward(boolean success, int amount) {
        this.exito = success;
        this.cantidad = amount;
    }

    public boolean success() {
        return exito;
    }

    public int amount() {
        return cantidad;
    }
}
