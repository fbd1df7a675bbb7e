/*
 * Persists user settings (language, login method, sound, vibration, notification toggles and which
 * list sections are expanded) in a private SharedPreferences file named "app-config". Each setting
 * has a nullable field that acts as a per-instance cache. Its getter reads the stored value only
 * while the field is null, and its setter writes the field and then commits the preference.
 * Because the cache lives in the instance, this object does not see a value changed through
 * another AppConfig object once it has read that value.
 */
package com.cynovo.mina2;

import android.content.Context;
import android.content.SharedPreferences;

public class AppConfig {

	/**
	 * Opened once in the constructor; every getter and setter goes through it.
	 */
	SharedPreferences prefs;

	/**
	 * Null means not yet read. After the first get the field mirrors the stored value, so later
	 * gets skip the preference lookup; every field below follows the same pattern.
	 */
	private Boolean sonido = null;
	private Boolean notificaciones = null;
	private Boolean sonidoNotificacion = null;
	private Boolean vibracionNotificacion = null;
	private Boolean esLoginFacebook = null;	
	private Boolean miTurnoExpandido = null;
	private Boolean esperandoAprobacionExpandido = null;
	private Boolean suTurnoExpandido = null;
	private Boolean finalizadasExpandido = null;
	private Boolean chatsExpandido = null;
	
	/**
	 * Has no default, so while nothing is stored the field stays null and each getIdioma call
	 * reads the preferences again.
	 */
	private String idioma = null;
	
	public AppConfig(Context context){
		prefs = context.getSharedPreferences("app-config", Context.MODE_PRIVATE);
	}		

	public String getIdioma() {
		if(idioma== null){
			idioma = prefs.getString("idioma", null);
		}			
		return idioma;
	}

	public void setIdioma(String value) {
		this.idioma = value;
		// commit writes to disk synchronously before returning, and its boolean result is ignored,
		// so the cached field keeps the new value whatever the write reports.
		prefs.edit().putString("idioma", value).commit();		
	}

	public boolean getEsLoginFacebook() {
		if(esLoginFacebook == null){
			// Defaults to false, unlike the sound and notification flags, which default to true.
			esLoginFacebook = prefs.getBoolean("esLoginFacebook", false);
		}		
		return esLoginFacebook;
	}

	public void setEsLoginFacebook(boolean value) {
		this.esLoginFacebook = value;
		prefs.edit().putBoolean("esLoginFacebook", value).commit();
	}
	
	public Boolean getSonido() {
		if(sonido == null){
			sonido = prefs.getBoolean("sonido", true);
		}
		return sonido;
	}

	public void setSonido(Boolean value) {
		this.sonido = value;
		prefs.edit().putBoolean("sonido", value).commit();
	}
	
	public Boolean getNotificaciones() {
		if(notificaciones == null){
			notificaciones = prefs.getBoolean("notificaciones", true);
		}
		return notificaciones;
	}
	
	public void setNotificaciones(Boolean value) {
		this.notificaciones = value;
		prefs.edit().putBoolean("notificaciones", value).commit();
	}
	
	public Boolean getSonidoNotificacion() {
		if(sonidoNotificacion == null){
			sonidoNotificacion = prefs.getBoolean("sonidoNotificacion", true);
		}
		return sonidoNotificacion;
	}
	
	public void setSonidoNotificacion(Boolean value) {
		this.sonidoNotificacion = value;
		prefs.edit().putBoolean("sonidoNotificacion", value).commit();
	}
	
	public Boolean getVibracionNotificacion() {
		if(vibracionNotificacion == null){
			// Vibration is the only notification option that reads as off while its key is unset.
			vibracionNotificacion = prefs.getBoolean("vibracionNotificacion", false);
		}			
		return vibracionNotificacion;
	}
	
	public void setVibracionNotificacion(Boolean value) {
		this.vibracionNotificacion = value;
		prefs.edit().putBoolean("vibracionNotificacion", value).commit();
	}
	
	public Boolean getMiTurnoExpandido() {
		if(miTurnoExpandido == null){
			// All five section-expanded flags default to true, so sections start open until the
			// user collapses them.
			miTurnoExpandido = prefs.getBoolean("miTurnoExpandido", true);
		}			
		return miTurnoExpandido;
	}
	
	public void setMiTurnoExpandido(Boolean value) {
		this.miTurnoExpandido = value;
		prefs.edit().putBoolean("miTurnoExpandido", value).commit();
	}
	
	public Boolean getSuTurnoExpandido() {
		if(suTurnoExpandido == null){
			suTurnoExpandido = prefs.getBoolean("suTurnoExpandido", true);
		}			
		return suTurnoExpandido;
	}
	
	public void setSuTurnoExpandido(Boolean value) {
		this.suTurnoExpandido = value;
		prefs.edit().putBoolean("suTurnoExpandido", value).commit();
	}
	
	public Boolean getEsperandoAprobacionExpandido() {
		if(esperandoAprobacionExpandido == null){
			esperandoAprobacionExpandido = prefs.getBoolean("esperandoAprobacionExpandido", true);
		}			
		return esperandoAprobacionExpandido;
	}
	
	public void setEsperandoAprobacionExpandido(Boolean value) {
		this.esperandoAprobacionExpandido = value;
		prefs.edit().putBoolean("esperandoAprobacionExpandido", value).commit();
	}
	
	public Boolean getFinalizadasExpandido() {
		if(finalizadasExpandido == null){
			finalizadasExpandido = prefs.getBoolean("finalizadasExpandido", true);
		}			
		return finalizadasExpandido;
	}
	
	public void setFinalizadasExpandido(Boolean value) {
		this.finalizadasExpandido = value;
		prefs.edit().putBoolean("finalizadasExpandido", value).commit();
	}
	
	public Boolean getChatsExpandido() {
		if(chatsExpandido == null){
			chatsExpandido = prefs.getBoolean("chatsExpandido", true);
		}			
		return chatsExpandido;
	}
	
	public void setChatsExpandido(Boolean value) {
		this.chatsExpandido = value;
		prefs.edit().putBoolean("chatsExpandido", value).commit();
	}
		
}
