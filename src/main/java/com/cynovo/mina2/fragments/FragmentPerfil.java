/*
 * Shows a player's profile: name, points, world position, achievements, win and loss totals with
 * proportional bars, a profile picture and a connection indicator. onCreateView binds every
 * widget, reads the current user's id from TokenService and asks the host to refresh the action
 * bar. The host later fills the screen by passing a UsuarioPerfil to cargarPerfil. The stored
 * profile and the current user's id together decide whether the head-to-head section and the
 * new-game button appear, and the button only forwards the profile's id to the host. onDestroyView
 * clears the stored state and widget references, so cargarPerfil must only be called while the
 * view exists.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.UsuarioPerfil;
import com.cynovo.mina2.services.TokenService;

public class FragmentPerfil extends Fragment
{
	//variables de miembro generales
	protected OnPerfilRequestedListener mListener = null;
	Button btnNuevaPartida;
	/**
	 * Activity captured in onCreateView for TokenService, the dp conversion and the date text; it
	 * is nulled in onDestroyView.
	 */
	Activity activiy;
	/**
	 * Id of the signed-in user, compared with the loaded profile's id to tell the user's own
	 * profile from someone else's.
	 */
	String _idUsuario;
		
	//variables de miembro necesarias para cargar la info
	UsuarioPerfil _perfil;
	TextView tvNombre;
	TextView tvUltimaJugada;
	TextView tvPuntosTotales;
	TextView tvPosicionMundial;
	TextView tvBombasUsadas;
	TextView tvLogroMas26;
	TextView tvLogroRival0;

	FrameLayout fmlConectado;
	TextView tvRanking1;
	TextView tvRanking2;
	TextView tvRanking3;
	
	
	LinearLayout llPartidasVs;
	
	TextView tvPartidasGanadas;
	TextView tvPartidasGanadasVs;
	TextView tvPartidasPerdidas;
	TextView tvPartidasPerdidasVs;
	
	RelativeLayout rlPartidasGanadas;
	RelativeLayout rlPartidasGanadasVs;	
	RelativeLayout rlPartidasPerdidas;
	RelativeLayout rlPartidasPerdidasVs;

	ProfilePictureView foto;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{ 
		View v = inflater.inflate(R.layout.fragment_perfil, container, false);
		activiy = getActivity();
		TokenService tokenService = new TokenService(activiy);
		_idUsuario = tokenService.getIdUsuario();

		// mListener is already set here because onAttach runs before onCreateView and throws if
		// the activity lacks the interface.
		mListener.refreshActionBar(R.color.azul_perfil, false, true, R.string.perfil);
		
		//Obtenemos referencia a los controles para los datos de texto
		tvNombre = (TextView) v.findViewById(R.id.fragment_perfil_tv_nombre);
		tvUltimaJugada = (TextView) v.findViewById(R.id.fragment_perfil_tv_ultima_jugada);
		tvPosicionMundial = (TextView) v.findViewById(R.id.fragment_perfil_tv_posicion_mundial);
		tvPuntosTotales = (TextView) v.findViewById(R.id.fragment_perfil_tv_puntos_totales);
		tvLogroMas26 = (TextView) v.findViewById(R.id.fragment_perfil_tv_logro_mas_26);
		tvLogroRival0 = (TextView) v.findViewById(R.id.fragment_perfil_tv_logro_rival_0);
		tvRanking1 = (TextView) v.findViewById(R.id.fragment_perfil_tv_logro_ranking_1);
		tvRanking2 = (TextView) v.findViewById(R.id.fragment_perfil_tv_logro_ranking_2);
		tvRanking3 = (TextView) v.findViewById(R.id.fragment_perfil_tv_logro_ranking_3);
		tvBombasUsadas = (TextView) v.findViewById(R.id.fragment_perfil_tv_bombas_usadas);
		tvPartidasGanadas = (TextView) v.findViewById(R.id.fragment_perfil_tv_partidas_ganadas_total);
		tvPartidasPerdidas = (TextView) v.findViewById(R.id.fragment_perfil_tv_partidas_perdidas_total);
		tvPartidasGanadasVs = (TextView) v.findViewById(R.id.fragment_perfil_tv_partidas_ganadas_vs);
		tvPartidasPerdidasVs = (TextView) v.findViewById(R.id.fragment_perfil_tv_partidas_perdidas_vs);

		//Obtenemos referencia al control para el segundo layout donde está la información de las partidas jugadas entre ambos
		llPartidasVs = (LinearLayout) v.findViewById(R.id.fragment_perfil_ll_partidas_versus);
		//obtenemos referencia a los layaout de las barras
		rlPartidasGanadasVs = (RelativeLayout) v.findViewById(R.id.fragment_perfil_rl_partidas_ganadas_vs);
		rlPartidasPerdidasVs = (RelativeLayout) v.findViewById(R.id.fragment_perfil_rl_partidas_perdidas_vs);
		rlPartidasGanadas = (RelativeLayout) v.findViewById(R.id.fragment_perfil_rl_partidas_ganadas_total);
		rlPartidasPerdidas = (RelativeLayout) v.findViewById(R.id.fragment_perfil_rl_partidas_perdidas_total);
		//referencia a la caja donde se cargará la imagen de facebook posteriormente
		foto = (ProfilePictureView) v.findViewById(R.id.fragment_perfil_foto_facebook);
		//obtenemos referencia al boton nueva partida
		btnNuevaPartida = (Button) v.findViewById(R.id.fragment_perfil_btn_nueva_partida);
		fmlConectado = (FrameLayout) v.findViewById(R.id.fragment_perfil_conectado);
		//Asignamos los listener para el boton nueva partida
		btnNuevaPartida.setOnClickListener(new View.OnClickListener()
		{
			
			@Override
			public void onClick(View v)
			{
				// The click does nothing until a profile with a non-empty id has been loaded, and
				// never starts a game against the current user; cargarPerfil also hides the button
				// in that case.
				if (_perfil != null && !TextUtils.isEmpty(_perfil.getIdUsuario()) && !_idUsuario.equals(_perfil.getIdUsuario()))
				{
					mListener.perfilNuevaPartidaClick(_perfil.getIdUsuario());
				}
			}
		});
		
		
		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentPerfil);
		
		return v;
	}
	
	public void cargarPerfil(UsuarioPerfil usuarioPerfil)
	{
		// Stored so the new-game button can read the id of the profile being shown.
		_perfil = usuarioPerfil;
		tvBombasUsadas.setText(Integer.toString(usuarioPerfil.getBombasUsadas()));
		tvNombre.setText(usuarioPerfil.getNombre());
		tvLogroMas26.setText(Integer.toString(usuarioPerfil.getLogroMas26()));
		tvLogroRival0.setText(Integer.toString(usuarioPerfil.getLogroRival0()));
		tvRanking1.setText(Integer.toString(usuarioPerfil.getRankingSemanal1()));
		tvRanking2.setText(Integer.toString(usuarioPerfil.getRankingSemanal2()));
		tvRanking3.setText(Integer.toString(usuarioPerfil.getRankingSemanal3()));

		tvPartidasGanadas.setText(Integer.toString(usuarioPerfil.getPartidasGanadas()));
		tvPartidasPerdidas.setText(Integer.toString(usuarioPerfil.getPartidasPerdidas()));
		
		tvPartidasGanadasVs.setText(Integer.toString(usuarioPerfil.getPartidasGanadasVs()));
		tvPartidasPerdidasVs.setText(Integer.toString(usuarioPerfil.getPartidasPerdidasVs()));
		
		tvPosicionMundial.setText(Integer.toString(usuarioPerfil.getRankingMundial()));
		tvPuntosTotales.setText(Integer.toString(usuarioPerfil.getPuntosTotales()));

		// Every bar gets the same height of 25 dp converted to pixels; only the widths differ.
		int alto = Utilities.dpToPx(25, activiy);
	
		// Width 0 with a weight gives each bar a share of its LinearLayout parent proportional to
		// the percentage, so two bars with weights 70 and 30 in one row split its width 70:30.
		rlPartidasGanadasVs.setLayoutParams(new LinearLayout.LayoutParams(0, alto, usuarioPerfil.getPartidasGanadasVsPorcentaje()));
		rlPartidasPerdidasVs.setLayoutParams(new LinearLayout.LayoutParams(0, alto, usuarioPerfil.getPartidasPerdidasVsPorcentaje()));
		rlPartidasGanadas.setLayoutParams(new LinearLayout.LayoutParams(0, alto, usuarioPerfil.getPartidasGanadasPorcentaje()));
		rlPartidasPerdidas.setLayoutParams(new LinearLayout.LayoutParams(0, alto, usuarioPerfil.getPartidasPerdidasPorcentaje()));
			
		foto.setProfileId(usuarioPerfil.getIdFacebook());
		foto.setCropped(true);

		tvUltimaJugada.setText(Utilities.DateToUltimoMovimiento(activiy, usuarioPerfil.getFechaUltimoMovimiento()));

		// Only a connection state of exactly 1 shows the online marker; any other value hides it,
		// which also clears a marker left from a previous profile.
		if (usuarioPerfil.getEstadoConexion() == 1)
		{
			fmlConectado.setVisibility(View.VISIBLE);	
		}
		else
		{
			fmlConectado.setVisibility(View.GONE);			
		}

		// On the user's own profile the head-to-head stats and the new-game button are hidden. For
		// anyone else both are shown again, since cargarPerfil may be called again with a
		// different profile.
		if (_idUsuario.equals(usuarioPerfil.getIdUsuario()))
		{
			llPartidasVs.setVisibility(View.GONE);
			btnNuevaPartida.setVisibility(View.GONE);
		}
		else
		{
			llPartidasVs.setVisibility(View.VISIBLE);
			btnNuevaPartida.setVisibility(View.VISIBLE);
		}
		
	}
	
	//Codigo de limpieza al destruir la vista por algú motivo. sirve a modo de destructor
	@Override
	public void onDestroyView()
	{
		// Nulling the profile and widget references lets the old view tree be freed while the
		// fragment instance is kept; any cargarPerfil call before the next onCreateView would hit
		// these nulls.
		super.onDestroyView();
		_perfil = null;
		
		tvNombre = null;
		tvUltimaJugada = null;
		tvPuntosTotales = null;
		tvPosicionMundial = null;
		tvBombasUsadas = null;
		tvPartidasGanadas = null;
		tvPartidasPerdidas = null;
		tvPartidasGanadasVs = null;
		tvPartidasPerdidasVs = null;
		tvLogroMas26 = null;
		tvLogroRival0 = null;
		llPartidasVs = null;
		foto = null;
		rlPartidasGanadasVs = null;
		rlPartidasPerdidasVs = null;
		rlPartidasGanadas = null;
		rlPartidasPerdidas = null;
		tvRanking1 = null;
		tvRanking2 = null;
		tvRanking3 = null;
		_idUsuario = null;
		fmlConectado = null;
		activiy = null;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);

		// Throwing ClassCastException here makes a wrong host activity fail as soon as the
		// fragment is attached rather than on the first click.
		if (activity instanceof OnPerfilRequestedListener)
		{
			mListener = ((OnPerfilRequestedListener) activity);
		}
		else
		{
			throw new ClassCastException(activity.toString() + " must implemenet FragmentPerfil.OnPerfilRequestedListener");
		}
	}

	/**
	 * Extends FragmentRequestedListener, which supplies the refreshActionBar call used in
	 * onCreateView.
	 */
	public interface OnPerfilRequestedListener extends FragmentRequestedListener
	{
		public void perfilNuevaPartidaClick(String idUsuario);
	}

}
