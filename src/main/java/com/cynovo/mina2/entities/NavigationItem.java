/*
 * Turns an OpcionMenu into a menu entry with a localized title string and a drawable resource id,
 * both chosen by a switch in the constructor.
 */
package com.cynovo.mina2.entities;

import android.content.res.Resources;

import com.cynovo.mina2.R;

public class NavigationItem {
	OpcionMenu _opcion;

	public NavigationItem(OpcionMenu opcion, Resources recursos) {
		this._opcion = opcion;
		// The switch has a case for each of the 12 current OpcionMenu constants. A constant added
		// later would hit default and leave the title null and the icon 0.
		switch (_opcion) {
			case MiPerfil:
				_titulo = recursos.getString(R.string.mi_perfil);
				_icono = R.drawable.ic_perfil;
				break;

			case VerVideo:
				_titulo = recursos.getString(R.string.mira_videos_consigue_monedas);
				// VerVideo reuses the profile icon, just as the two policy entries below share
				// ic_conditions.
				_icono = R.drawable.ic_perfil;
				break;

			case Ajustes:
				_titulo = recursos.getString(R.string.ajustes);
				_icono = R.drawable.ic_configuracion;
				break;

			case Ayuda:
				_titulo = recursos.getString(R.string.ayuda);
				_icono = R.drawable.ic_ayuda;
				break;

			case Contactar:
				_titulo = recursos.getString(R.string.contactar);
				_icono = R.drawable.ic_contactar;
				break;

			case CerrarSesion:
				_titulo = recursos.getString(R.string.cerrar_sesion);
				_icono = R.drawable.ic_logout;
				break;

			case CondicionesUso:
				_titulo = recursos.getString(R.string.condiciones_uso);
				_icono = R.drawable.ic_conditions;
				break;

			case PoliticaPrivacidad:
				_titulo = recursos.getString(R.string.politica_privacidad);
				_icono = R.drawable.ic_conditions;
				break;

			case Facebook:
				_titulo = recursos.getString(R.string.facebook);
				_icono = R.drawable.ic_facebook;
				break;

			case Twitter:
				_titulo = recursos.getString(R.string.twitter);
				_icono = R.drawable.ic_twitter;
				break;

			case Ranking:
				_titulo = recursos.getString(R.string.ranking);
				_icono = R.drawable.ic_ranking;
				break;

			case RankingSemanal:
				_titulo = recursos.getString(R.string.ranking_semanal);
				_icono = R.drawable.ic_ranking_semana_actual;
				break;

			default:
				break;
		}
	}

	/**
	 * Filled by the constructor; the setters let callers replace the title or icon afterwards,
	 * while the option itself has no setter.
	 */
	String _titulo;
	int _icono;

	public void setTitulo(String value) {

		this._titulo = value;
	}

	public String getTitulo() {

		return this._titulo;
	}

	public void setIcono(int value) {

		this._icono = value;
	}

	public int getIcono() {

		return this._icono;
	}

	public OpcionMenu getOpcion() {

		return _opcion;
	}
}
