package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovo.mina2.Casilla;
import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.UsuarioPerfil;
import com.cynovo.mina2.services.TokenService;

/**
 * Game screen. The host hands the game in through actualizarPartida, even before the view exists,
 * and the fragment keeps it (and its own state) across view re-creation. The screen shows it from
 * the point of view of the logged-in user (TokenService); any user other than user 1 is user 2.
 */
public class FragmentPartida extends Fragment {
	// region Fields
	protected OnPartidaRequestedListener mListener = null;

	Partida _partida;
	String _idUsuario;
	/**
	 * Bombs of both players as last shown, for the host's sound choice.
	 */
	int bombasTotales;
	boolean enviando = false;
	boolean modoBomba = false;
	boolean chatPendiente = false;
	boolean videoDisponible = false;

	Casilla[] casillas;
	ProfilePictureView fotoYo, fotoRival;
	TextView tvNombreYo, tvNombreRival, tvMinasYo, tvMinasRival, tvBombasYo, tvBombasRival;
	TextView tvEstado, tvMinas, tvMonedas;
	Button btnBomba, btnAyuda1, btnAyuda2, btnVideo, btnChat, btnRecargar, btnCompartir, btnJugarOtra;

	// endregion Fields

	// region Overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.fragment_partida, container, false);
		_idUsuario = new TokenService(getActivity()).getIdUsuario();
		// After the process was re-created, the game comes back from the saved state
		Partida guardada = savedInstanceState != null ? (Partida) savedInstanceState.getParcelable("partidaGuardada") : null;
		if (_partida == null && guardada != null) {
			actualizarPartida(guardada);
		}

		mListener.refreshActionBar(R.color.partida_actionbar, false, true, R.string.partida_titulo);

		fotoYo = (ProfilePictureView) v.findViewById(R.id.fragment_partida_foto_yo);
		fotoRival = (ProfilePictureView) v.findViewById(R.id.fragment_partida_foto_rival);
		tvNombreYo = (TextView) v.findViewById(R.id.fragment_partida_tv_nombre_yo);
		tvNombreRival = (TextView) v.findViewById(R.id.fragment_partida_tv_nombre_rival);
		tvMinasYo = (TextView) v.findViewById(R.id.fragment_partida_tv_minas_yo);
		tvMinasRival = (TextView) v.findViewById(R.id.fragment_partida_tv_minas_rival);
		tvBombasYo = (TextView) v.findViewById(R.id.fragment_partida_tv_bombas_yo);
		tvBombasRival = (TextView) v.findViewById(R.id.fragment_partida_tv_bombas_rival);
		tvEstado = (TextView) v.findViewById(R.id.fragment_partida_tv_estado);
		tvMinas = (TextView) v.findViewById(R.id.fragment_partida_tv_minas);
		tvMonedas = (TextView) v.findViewById(R.id.fragment_partida_tv_monedas);
		btnBomba = (Button) v.findViewById(R.id.fragment_partida_btn_bomba);
		btnAyuda1 = (Button) v.findViewById(R.id.fragment_partida_btn_ayuda1);
		btnAyuda2 = (Button) v.findViewById(R.id.fragment_partida_btn_ayuda2);
		btnVideo = (Button) v.findViewById(R.id.fragment_partida_btn_video);
		btnChat = (Button) v.findViewById(R.id.fragment_partida_btn_chat);
		btnRecargar = (Button) v.findViewById(R.id.fragment_partida_btn_recargar);
		btnCompartir = (Button) v.findViewById(R.id.fragment_partida_btn_compartir);
		btnJugarOtra = (Button) v.findViewById(R.id.fragment_partida_btn_jugar_otra);

		// Tablero de 16x16: la casilla n va en la fila n / 16 y la columna n % 16
		LinearLayout tablero = (LinearLayout) v.findViewById(R.id.fragment_partida_tablero);
		int lado = getResources().getDisplayMetrics().widthPixels / 16;
		View.OnClickListener casillaClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				casillaClick((Casilla) v);
			}
		};
		casillas = new Casilla[256];
		for (int fila = 0; fila < 16; fila++) {
			LinearLayout llFila = new LinearLayout(getActivity());
			tablero.addView(llFila);
			for (int columna = 0; columna < 16; columna++) {
				Casilla casilla = new Casilla(getActivity(), fila * 16 + columna);
				casilla.setMargenBandera(lado / 5);
				casilla.setMinWidth(0);
				casilla.setMinimumWidth(0);
				casilla.setMinHeight(0);
				casilla.setMinimumHeight(0);
				casilla.setPadding(0, 0, 0, 0);
				casilla.setOnClickListener(casillaClick);
				llFila.addView(casilla, new LinearLayout.LayoutParams(lado, lado));
				casillas[fila * 16 + columna] = casilla;
			}
		}

		btnBomba.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				modoBomba = !modoBomba && puedoUsarBomba();
				mostrarPartida();
			}
		});
		btnAyuda1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.partidaMostrarAyuda1Click(getIdPartida());
			}
		});
		btnAyuda2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.partidaMostrarAyuda2Click(getIdPartida());
			}
		});
		btnVideo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.partidaMostrarConfirmacionVideoClick();
			}
		});
		btnChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_partida != null) {
					chatPendiente = false;
					mostrarPartida();
					if (soyUsuario1()) {
						mListener.abrirChat(_partida.getIdUsuario2(), _partida.getUsuario2_Nombre(), _partida.getUsuario2_IdFacebook());
					} else {
						mListener.abrirChat(_partida.getIdUsuario1(), _partida.getUsuario1_Nombre(), _partida.getUsuario1_IdFacebook());
					}
				}
			}
		});
		fotoRival.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_partida != null) {
					mListener.partidaAbrirPerfilClick(getIdUsuarioRival());
				}
			}
		});
		btnRecargar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (_partida != null) {
					mListener.recargarPartidaClick(getIdPartida());
				}
			}
		});
		btnCompartir.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.partidaCompartirClick();
			}
		});
		btnJugarOtra.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.partidaJugarOtraClick(getIdUsuarioRival());
			}
		});

		mostrarPartida();

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentPartida);
		return v;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		outState.putParcelable("partidaGuardada", _partida);
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// The game and the screen state stay in the fields; only the views are released.
		casillas = null;
		fotoYo = null;
		fotoRival = null;
		tvNombreYo = null;
		tvNombreRival = null;
		tvMinasYo = null;
		tvMinasRival = null;
		tvBombasYo = null;
		tvBombasRival = null;
		tvEstado = null;
		tvMinas = null;
		tvMonedas = null;
		btnBomba = null;
		btnAyuda1 = null;
		btnAyuda2 = null;
		btnVideo = null;
		btnChat = null;
		btnRecargar = null;
		btnCompartir = null;
		btnJugarOtra = null;
	}

	// endregion Overrides

	// region Public Methods

	/**
	 * Id of the game on screen, "" while it is still loading.
	 */
	public String getIdPartida() {
		return _partida != null ? _partida.getIdPartida() : "";
	}

	/**
	 * Stores the game and shows it now, or when the view is made.
	 */
	public void actualizarPartida(Partida partida) {
		_partida = partida;
		bombasTotales = partida.getUsuario1_Bombas() + partida.getUsuario2_Bombas();
		mostrarPartida();
	}

	public void actualizarEstadoVideo(boolean videoDisponible, boolean mostrarAlerta) {
		this.videoDisponible = videoDisponible;
		if (videoDisponible && mostrarAlerta) {
			Toast.makeText(getActivity(), R.string.partida_video_disponible, Toast.LENGTH_LONG).show();
		}
		mostrarPartida();
	}

	public void sumarMonedas(int monedas) {
		if (_partida != null) {
			_partida.setMisMonedas(_partida.getMisMonedas() + monedas);
			mostrarPartida();
		}
	}

	public String getIdUsuarioRival() {
		if (_partida == null) {
			return null;
		}
		return soyUsuario1() ? _partida.getIdUsuario2() : _partida.getIdUsuario1();
	}

	public void marcarChatPendiente() {
		chatPendiente = true;
		mostrarPartida();
	}

	public int getBombasTotalesRestantes() {
		return bombasTotales;
	}

	/**
	 * Shares the result of the game on screen, with the user's own profile as the author.
	 */
	public void compartirFacebook(UsuarioPerfil perfil) {
		if (_partida == null) {
			return;
		}
		boolean soy1 = soyUsuario1();
		int texto = _partida.getGanada(_idUsuario) ? R.string.partida_compartir_ganada : R.string.partida_compartir_perdida;
		String resultado = getString(texto, perfil.getNombre(),
				soy1 ? _partida.getUsuario2_Nombre() : _partida.getUsuario1_Nombre(),
				soy1 ? _partida.getUsuario1_Minas() : _partida.getUsuario2_Minas(),
				soy1 ? _partida.getUsuario2_Minas() : _partida.getUsuario1_Minas());
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_TEXT, resultado);
		startActivity(Intent.createChooser(intent, getString(R.string.partida_compartir)));
	}

	public void actualizarEstadoEnvio(boolean enviando) {
		this.enviando = enviando;
	}

	public void activarAyuda1(boolean activa, int precio) {
		if (activa && _partida != null) {
			_partida.setAyuda1(true);
			_partida.setMisMonedas(_partida.getMisMonedas() - precio);
			mostrarPartida();
			// The mine that help 1 marks comes with the game as the server now holds it.
			mListener.recargarPartidaClick(getIdPartida());
		}
	}

	public void activarAyuda2(boolean activa, int precio) {
		if (activa && _partida != null) {
			_partida.setAyuda2(true);
			_partida.setMisMonedas(_partida.getMisMonedas() - precio);
			mostrarPartida();
		}
	}

	// endregion Public Methods

	// region Private Methods

	private boolean soyUsuario1() {
		return _partida.getIdUsuario1().equals(_idUsuario);
	}

	private boolean esMiTurno() {
		return _partida.getTurno() == (soyUsuario1() ? 1 : 2);
	}

	private boolean puedoUsarBomba() {
		if (_partida == null || _partida.getFinalizada()) {
			return false;
		}
		if (soyUsuario1()) {
			return _partida.getUsuario1_Bombas_Permiso() && _partida.getUsuario1_Bombas() > 0;
		}
		return _partida.getUsuario2_Bombas_Permiso() && _partida.getUsuario2_Bombas() > 0;
	}

	/**
	 * A move goes out only on my turn, in a game not finished, on a covered cell, and when no
	 * other move is being sent.
	 */
	private void casillaClick(Casilla casilla) {
		if (_partida == null || enviando || _partida.getFinalizada() || !esMiTurno() || !casilla.getSinDestapar()) {
			return;
		}
		boolean esBomba = modoBomba && puedoUsarBomba();
		modoBomba = false;
		enviando = true;
		mostrarPartida();
		mListener.partidaCasillaClick(_partida, casilla.getNumeroCasilla(), esBomba);
	}

	/**
	 * Shows the stored game. Does nothing until both the view and the game exist.
	 */
	private void mostrarPartida() {
		if (casillas == null || _partida == null) {
			return;
		}
		boolean soy1 = soyUsuario1();
		boolean finalizada = _partida.getFinalizada();
		boolean miTurno = esMiTurno();

		fotoYo.setProfileId(soy1 ? _partida.getUsuario1_IdFacebook() : _partida.getUsuario2_IdFacebook());
		fotoYo.setCropped(true);
		fotoRival.setProfileId(soy1 ? _partida.getUsuario2_IdFacebook() : _partida.getUsuario1_IdFacebook());
		fotoRival.setCropped(true);
		tvNombreYo.setText(soy1 ? _partida.getUsuario1_Nombre() : _partida.getUsuario2_Nombre());
		tvNombreRival.setText(soy1 ? _partida.getUsuario2_Nombre() : _partida.getUsuario1_Nombre());
		tvMinasYo.setText(getString(R.string.partida_minas_jugador, soy1 ? _partida.getUsuario1_Minas() : _partida.getUsuario2_Minas()));
		tvMinasRival.setText(getString(R.string.partida_minas_jugador, soy1 ? _partida.getUsuario2_Minas() : _partida.getUsuario1_Minas()));
		tvBombasYo.setText(getString(R.string.partida_bombas_jugador, soy1 ? _partida.getUsuario1_Bombas() : _partida.getUsuario2_Bombas()));
		tvBombasRival.setText(getString(R.string.partida_bombas_jugador, soy1 ? _partida.getUsuario2_Bombas() : _partida.getUsuario1_Bombas()));
		tvMinas.setText(getString(R.string.partida_minas_restantes, _partida.getMinas()));
		tvMonedas.setText(getString(R.string.partida_monedas, _partida.getMisMonedas()));

		if (finalizada) {
			tvEstado.setText(_partida.getGanada(_idUsuario) ? R.string.partida_has_ganado : R.string.partida_has_perdido);
		} else if (miTurno) {
			tvEstado.setText(R.string.partida_tu_turno);
		} else {
			tvEstado.setText(getString(R.string.partida_su_turno, tvNombreRival.getText()));
		}

		// The cell of the last move is marked; a game without one passes -1, which matches no cell
		String tablero = _partida.getTablero();
		Integer ultimaTirada = _partida.getUltimaTirada() != null ? _partida.getUltimaTirada() : -1;
		for (int i = 0; i < casillas.length && i < tablero.length(); i++) {
			casillas[i].ActualizarContenido(String.valueOf(tablero.charAt(i)), ultimaTirada);
		}

		modoBomba = modoBomba && puedoUsarBomba();
		btnBomba.setEnabled(puedoUsarBomba());
		btnBomba.setBackgroundResource(modoBomba ? R.drawable.partida_boton_activo : R.drawable.partida_boton);
		btnAyuda1.setEnabled(!finalizada && miTurno && !_partida.getAyuda1());
		btnAyuda1.setBackgroundResource(_partida.getAyuda1() ? R.drawable.partida_boton_activo : R.drawable.partida_boton);
		btnAyuda2.setEnabled(!finalizada && miTurno && !_partida.getAyuda2());
		btnAyuda2.setBackgroundResource(_partida.getAyuda2() ? R.drawable.partida_boton_activo : R.drawable.partida_boton);
		btnVideo.setVisibility(videoDisponible ? View.VISIBLE : View.GONE);
		btnChat.setBackgroundResource(chatPendiente ? R.drawable.partida_boton_pendiente : R.drawable.partida_boton);
		btnCompartir.setVisibility(finalizada ? View.VISIBLE : View.GONE);
		btnJugarOtra.setVisibility(finalizada ? View.VISIBLE : View.GONE);
	}

	// endregion Private Methods

	// region Callbacks

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		if (activity instanceof OnPartidaRequestedListener) {
			mListener = ((OnPartidaRequestedListener) activity);
		} else {
			throw new ClassCastException(activity.toString() + " must implemenet FragmentPartida.OnPartidaRequestedListener");
		}
	}

	public interface OnPartidaRequestedListener extends FragmentRequestedListener {
		public void partidaCasillaClick(Partida partidaAActualizar, int casilla, boolean esBomba);
		public void partidaJugarOtraClick(String idUsuario);
		public void partidaMostrarAyuda1Click(String idPartida);
		public void partidaMostrarAyuda2Click(String idPartida);
		public void partidaMostrarConfirmacionVideoClick();
		public void partidaAbrirPerfilClick(String idUsuario);
		public void partidaCompartirClick();
		public void recargarPartidaClick(String idPartida);
		public void abrirChat(String idUsuarioDestino, String nombreUsuarioDestino, String idUsuarioFacebook);
	}

	// endregion Callbacks
}
