/*
 * String constants, one key per screen or dialog; every value is distinct, and all but the last
 * equal their constant's name.
 */
package com.cynovo.mina2.fragments;

/**
 * Holds no state; the values are read statically, so any code comparing keys must use these exact
 * strings.
 */
public class FragmentsTags 
{	
	/**
	 * Keys for full screens; none of them has the DIALOG_FRAGMENT_ prefix that every dialog key
	 * below starts with.
	 */
	public static final String FRAGMENT_LOGIN = "FRAGMENT_LOGIN";
	public static final String FRAGMENT_LOGIN_EMAIL = "FRAGMENT_LOGIN_EMAIL";
	public static final String FRAGMENT_LOGIN_EMAIL_PASSWORD = "FRAGMENT_LOGIN_EMAIL_PASSWORD";
	public static final String FRAGMENT_LISTA_PARTIDAS = "FRAGMENT_LISTA_PARTIDAS";
	public static final String FRAGMENT_PARTIDA = "FRAGMENT_PARTIDA";
	public static final String FRAGMENT_CHAT = "FRAGMENT_CHAT";
	public static final String FRAGMENT_NUEVA_PARTIDA = "FRAGMENT_NUEVA_PARTIDA";
	public static final String FRAGMENT_CONFIGURACION = "FRAGMENT_CONFIGURACION";
	public static final String FRAGMENT_PERFIL = "FRAGMENT_PERFIL";
	public static final String FRAGMENT_RANKING = "FRAGMENT_RANKING";
	public static final String FRAGMENT_RANKING_COMPLETO = "FRAGMENT_RANKING_COMPLETO";
	public static final String FRAGMENT_RANKING_SEMANAL = "FRAGMENT_RANKING_SEMANAL";
	public static final String FRAGMENT_RANKING_SEMANAL_COMPLETO = "FRAGMENT_RANKING_SEMANAL_COMPLETO";

	/**
	 * Keys for dialogs, each starting with DIALOG_FRAGMENT_, so none can equal a screen key.
	 */
	public static final String DIALOG_FRAGMENT_BIENVENIDO = "DIALOG_FRAGMENT_BIENVENIDO";
	public static final String DIALOG_FRAGMENT_BIENVENIDO_CHAT = "DIALOG_FRAGMENT_BIENVENIDO_CHAT"; 
	public static final String DIALOG_FRAGMENT_AYUDA1 = "DIALOG_FRAGMENT_AYUDA1";
	public static final String DIALOG_FRAGMENT_AYUDA2 = "DIALOG_FRAGMENT_AYUDA2";
	public static final String DIALOG_FRAGMENT_AYUDA2_ACCION = "DIALOG_FRAGMENT_AYUDA2_ACCION";
	public static final String DIALOG_FRAGMENT_CONFIRMACION_VIDEO = "DIALOG_FRAGMENT_CONFIRMACION_VIDEO"; 
	public static final String DIALOG_FRAGMENT_BORRAR_PARTIDAS = "DIALOG_FRAGMENT_BORRAR_PARTIDAS";
	public static final String DIALOG_FRAGMENT_NUEVAPARTIDA_CONFIRMACION = "DIALOG_FRAGMENT_NUEVAPARTIDA_CONFIRMACION";
	public static final String DIALOG_FRAGMENT_BLOQUEAR_CHAT = "DIALOG_FRAGMENT_BLOQUEAR_CHAT";
	public static final String DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL = "DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL";
	/**
	 * The value reads PREGUNTA while the constant reads PREGUNTAR; code that matches by text must
	 * use this value, not the name.
	 */
	public static final String DIALOG_FRAGMENT_PREGUNTAR_ACEPTAR_PARTIDA = "DIALOG_FRAGMENT_PREGUNTA_ACEPTAR_PARTIDA";
}
