/*
 * Holds the user's coin balance and two help counters, read from a JSON object. Keys S, A1 and A2
 * are all optional, so a missing key, or a null item, leaves that value at zero.
 */
package com.cynovo.mina2.entities;

import org.json.JSONException;
import org.json.JSONObject;

public class Saldo {

    int misMonedas;
    int ayuda1;
    int ayuda2;

    public Saldo(JSONObject item) throws JSONException {
        if (item != null) {
            setAyuda1(item.optInt("A1", 0));
            setAyuda2(item.optInt("A2", 0));
            setMisMonedas(item.optInt("S", 0));
        }
    }

    public void setMisMonedas(int value){
        this.misMonedas = value;
    }
    public int getMisMonedas(){
        return this.misMonedas;
    }

    public void setAyuda1(int value){
        this.ayuda1 = value;
    }
    public int getAyuda1(){
        return this.ayuda1;
    }

    public void setAyuda2(int value){
        this.ayuda2 = value;
    }
    public int getAyuda2(){
        return this.ayuda2;
    }
}
