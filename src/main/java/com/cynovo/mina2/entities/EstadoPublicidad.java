/*
 * Builds advertising settings from a server JSON response, or from built-in defaults when the
 * response is null. The interstitial and banner each get: an enabled flag, an ad type code, an
 * alternative type code, and a count of ads before the alternative. The interstitial also gets a
 * seconds value and a match count. Each value is read under a short key and falls back to its
 * default when the key is absent. The remaining methods are plain setters and getters.
 */
package com.cynovo.mina2.entities;

import org.json.JSONObject;

public class EstadoPublicidad {
    /**
     * Stored exactly as received; this class never checks ranges or interprets the type codes.
     */
    int intersitialNumeroPartidas;
    int intersitialSegundos;
    int intersitialTipoAnuncio;
    int intersitialTipoAnuncioAlternativo;
    int intersitialNumeroAnunciosHastaAlternativo;
    int bannerTipoAnuncio;
    int bannerTipoAnuncioAlternativo;
    int bannerNumeroAnunciosHastaAlternativo;
    boolean bannerHabilitado;
    boolean intersitialHabilitado;

    public EstadoPublicidad(JSONObject respuesta) {

        // Defaults shared by both branches below. A null response and an empty JSON object
        // therefore yield identical settings: 120 seconds, 20 matches, interstitial type 2, banner
        // type 1, counts of 1, and both enabled.
        int predeterminadoIntersitialSegundos = 120;
        int predeterminadoIntersitialNumeroPartidas = 20;
        int predeterminadoIntersitialTipoAnuncio = 2;
        int predeterminadoIntersitialTipoAnuncioAlternativo = 2;
        int predeterminadoIntersitialNumeroAnunciosHastaAlternativo = 1;
        boolean predeterminadoIntersitialEstado = true;

        int predeterminadoBannerTipoAnuncio = 1;
        int predeterminadoBannerTipoAnuncioAlternativo = 1;
        int predeterminadoBannerNumeroAnunciosHastaAlternativo = 1;
        boolean predeterminadoBannerEstado = true;
        // A null response skips JSON reading entirely and takes the else branch.
        if (respuesta != null) {
            // optInt returns the fallback when the key is missing or its value cannot be read as a
            // number. For example, "IS":"30" gives 30, while "IS":"abc" or no IS key gives 120.
            setIntersitialSegundos(respuesta.optInt("IS", predeterminadoIntersitialSegundos));
            setIntersitialNumeroPartidas(respuesta.optInt("IP", predeterminadoIntersitialNumeroPartidas));
            setIntersitialTipoAnuncio(respuesta.optInt("IT", predeterminadoIntersitialTipoAnuncio));
            setIntersitialTipoAnuncioAlternativo(
                    respuesta.optInt("IAT", predeterminadoIntersitialTipoAnuncioAlternativo));
            setIntersitialNumeroAnunciosHastaAlternativo(
                    respuesta.optInt("IAN", predeterminadoIntersitialNumeroAnunciosHastaAlternativo));
            // optBoolean likewise falls back to true when IE is absent or not readable as a
            // boolean.
            setIntersitialHabilitado(respuesta.optBoolean("IE", predeterminadoIntersitialEstado));

            // Banner settings use their own keys, BE, BT, BAT and BAN, with the banner defaults.
            setBannerHabilitado(respuesta.optBoolean("BE", predeterminadoBannerEstado));
            setBannerTipoAnuncio(respuesta.optInt("BT", predeterminadoBannerTipoAnuncio));
            setBannerTipoAnuncioAlternativo(
                    respuesta.optInt("BAT", predeterminadoBannerTipoAnuncioAlternativo));
            setBannerNumeroAnunciosHastaAlternativo(
                    respuesta.optInt("BAN", predeterminadoBannerNumeroAnunciosHastaAlternativo));
        } else {
            // Same values the JSON branch would produce for an object with none of the keys.
            setIntersitialSegundos(predeterminadoIntersitialSegundos);
            setIntersitialNumeroPartidas(predeterminadoIntersitialNumeroPartidas);
            setIntersitialTipoAnuncio(predeterminadoIntersitialTipoAnuncio);
            setIntersitialTipoAnuncioAlternativo(predeterminadoIntersitialTipoAnuncioAlternativo);
            setIntersitialNumeroAnunciosHastaAlternativo(
                    predeterminadoIntersitialNumeroAnunciosHastaAlternativo);
            setIntersitialHabilitado(predeterminadoIntersitialEstado);

            setBannerHabilitado(predeterminadoBannerEstado);
            setBannerTipoAnuncio(predeterminadoBannerTipoAnuncio);
            setBannerTipoAnuncioAlternativo(predeterminadoBannerTipoAnuncioAlternativo);
            setBannerNumeroAnunciosHastaAlternativo(predeterminadoBannerNumeroAnunciosHastaAlternativo);
        }
    }

    /**
     * Setters accept any value, including zero or negatives, without validation.
     */
    public void setIntersitialSegundos(int value) {
        this.intersitialSegundos = value;
    }

    public int getIntersitialSegundos() {
        return this.intersitialSegundos;
    }

    public void setIntersitialNumeroPartidas(int value) {
        this.intersitialNumeroPartidas = value;
    }

    public int getIntersitialNumeroPartidas() {
        return this.intersitialNumeroPartidas;
    }

    public void setIntersitialTipoAnuncio(int value) {
        this.intersitialTipoAnuncio = value;
    }

    public int getIntersitialTipoAnuncio() {
        return this.intersitialTipoAnuncio;
    }

    public void setIntersitialTipoAnuncioAlternativo(int value) {
        this.intersitialTipoAnuncioAlternativo = value;
    }

    public int getIntersitialTipoAnuncioAlternativo() {
        return this.intersitialTipoAnuncioAlternativo;
    }

    public void setIntersitialNumeroAnunciosHastaAlternativo(int value) {
        this.intersitialNumeroAnunciosHastaAlternativo = value;
    }

    public int getIntersitialNumeroAnunciosHastaAlternativo() {
        return this.intersitialNumeroAnunciosHastaAlternativo;
    }

    public void setBannerTipoAnuncio(int value) {
        this.bannerTipoAnuncio = value;
    }

    public int getBannerTipoAnuncio() {
        return this.bannerTipoAnuncio;
    }

    public void setBannerTipoAnuncioAlternativo(int value) {
        this.bannerTipoAnuncioAlternativo = value;
    }

    public int getBannerTipoAnuncioAlternativo() {
        return this.bannerTipoAnuncioAlternativo;
    }

    public void setBannerNumeroAnunciosHastaAlternativo(int value) {
        this.bannerNumeroAnunciosHastaAlternativo = value;
    }

    public int getBannerNumeroAnunciosHastaAlternativo() {
        return this.bannerNumeroAnunciosHastaAlternativo;
    }

    public void setBannerHabilitado(boolean value) {
        this.bannerHabilitado = value;
    }

    public boolean getBannerHabilitado() {
        return this.bannerHabilitado;
    }

    public void setIntersitialHabilitado(boolean value) {

        this.intersitialHabilitado = value;
    }

    public boolean getIntersitialHabilitado() {

        return this.intersitialHabilitado;
    }
}
