/*
 * Shows a chat conversation with one other user. It loads messages from a local cache and from the
 * server, pages in older messages when the list is scrolled to the top, and sends new messages. It
 * also reflects and toggles block states and swaps the shared action bar between the app logo and
 * the contact's name and photo. onAttach grabs the action bar views. onCreateView reads the
 * arguments and starts the background tasks. onDestroyView keeps the message list in savedState,
 * cancels the tasks and clears references. Every task shares the cerrando, cargandoMasMensajes and
 * inicioChatCargado flags and the _mensajes list that backs the adapter.
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBarActivity;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovo.mina2.ChatManager;
import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.adapters.ListViewChatAdapterAncho;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.EstadoChat;
import com.cynovo.mina2.entities.Mensaje;
import com.cynovo.mina2.exceptions.ChatMensajeLimiteLongitudException;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.TokenService;

import java.util.ArrayList;
import java.util.List;

/**
 * The arguments must hold idUsuarioDestino, idUsuarioFacebook and nombreUsuarioDestino. The host
 * activity must be an ActionBarActivity that implements OnChatRequestedListener, which onAttach
 * enforces by throwing otherwise.
 */
public class FragmentChat extends Fragment {
	// region Fields
	ChatManager chatManager;
	/**
	 * Stays null until GetEstadoChatAsync finishes; while null, MostrarPreguntaConfirmarBloquear
	 * and ActualizarEstadoBloqueo do nothing.
	 */
	EstadoChat estadoChat;

	/**
	 * Passed to ChatManager and to each ChatService created by the block tasks.
	 */
	String token;

	ListView lvMensajes;
	ImageButton btnEnviar;
	EditText etMensajeAEnviar;
	ProgressBar pgCargando, pgEnviando;
	FrameLayout zonaChatBloqueado;
	TextView tvTituloBloqueado;
	Button btnDesbloquearChat, btnHabilitarChat;

	// Zona titulo
	RelativeLayout zonaTituloChat;
	ImageView logoMina2;
	TextView nombre;
	ProfilePictureView foto;

	String _idUsuarioDestino, _idUsuarioFacebook, nombreUsuarioDestino;
	/**
	 * Backing list given to the adapter itself, so changes followed by notifyDataSetChanged show
	 * on screen; index 0 holds the oldest loaded message because older pages are inserted at the
	 * front.
	 */
	ArrayList<Mensaje> _mensajes;

	ListViewChatAdapterAncho adapter;
	Activity activity;
	MenuItem btnBloquearDesbloquear;

	/**
	 * Task handles are kept so stopBackgroundThreads can cancel them when the view is destroyed.
	 */
	CargarMensajesAnterioresAsync accionCargarMensajesAnteriores;
	CargaInicialChatAsync accionCargaInicialLocal;
	CargaInicialServidorChatAsync accionCargaInicialServidor;
	EnviarMensajeAsync accionEnviarMensaje;
	ToggleBloqueadoAsync accionToggleBloqueado;
	RefrescarChatAsync accionRefrescarChat;
	GetEstadoChatAsync accionEstado;

	/**
	 * Becomes true once a request for older messages comes back empty or null, which stops the
	 * scroll listener from asking again.
	 */
	boolean inicioChatCargado = false;
	/**
	 * True from CargarMensajesAnterioresAsync.onPreExecute until its results are placed; it blocks
	 * duplicate page requests and makes cargarMensajes prepend instead of append.
	 */
	boolean cargandoMasMensajes = false;
	/**
	 * Starts true, is set false in onCreateView before any task runs, and true again in
	 * onDestroyView; tasks check it both in the background and before touching views.
	 */
	boolean cerrando = true;

	// endregion Fields

	// region Overrides

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Creo la vista
		View view = inflater.inflate(R.layout.fragment_chat, container, false);

		// Kept for the error Toasts shown by EnviarMensajeAsync.
		activity = getActivity();

		// Obtengo el token
		TokenService token_service = new TokenService(activity);
		token = token_service.getToken();

		// Creo el administrador de la caché de chat
		chatManager = new ChatManager(activity, token, token_service.getIdUsuario());

		// Obtengo el idUsuarioDestino
		_idUsuarioDestino = getArguments().getString("idUsuarioDestino");
		_idUsuarioFacebook=  getArguments().getString("idUsuarioFacebook");
		nombreUsuarioDestino = getArguments().getString("nombreUsuarioDestino");

		// Obtengo las referencias a la vista personalizada del actionbar, si fuera necesario
		if (nombre == null) {
			View viewActionBar = ((ActionBarActivity) getActivity()).getSupportActionBar().getCustomView();
			nombre = (TextView) viewActionBar.findViewById(R.id.actionbar_custom_chat_nombre);
			foto = (ProfilePictureView) viewActionBar.findViewById(R.id.actionbar_custom_chat_foto);
			zonaTituloChat = (RelativeLayout) viewActionBar.findViewById(R.id.actionbar_custom_chat);
			logoMina2 = (ImageView) viewActionBar.findViewById(R.id.actionbar_custom_logo);
		}

		// Actualizo el actionbar
		nombre.setText(nombreUsuarioDestino);
		// Show the custom title view
		zonaTituloChat.setVisibility(View.VISIBLE);
		// The custom title replaces the logo while the chat is shown; onDestroyView reverses this.
		logoMina2.setVisibility(View.GONE);
		foto.setProfileId(_idUsuarioFacebook);
		foto.setCropped(true);
		foto.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Profile opening is delegated to the host activity through the listener set in
				// onAttach.
				mListener.abrirPerfilClick(_idUsuarioDestino);
			}
		});
		nombre.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				mListener.abrirPerfilClick(_idUsuarioDestino);
			}
		});

		// Obtengo las referencias a los elementos del layout
		lvMensajes = (ListView) view.findViewById(R.id.fragment_chat_lv_mensajes);
		btnEnviar = (ImageButton) view.findViewById(R.id.fragment_chat_ib_enviar);
		etMensajeAEnviar = (EditText) view.findViewById(R.id.fragment_chat_et_texto_mensaje);
		pgCargando = (ProgressBar) view.findViewById(R.id.fragment_chat_pg_cargando);
		pgEnviando = (ProgressBar) view.findViewById(R.id.fragment_chat_pg_enviando);
		zonaChatBloqueado = (FrameLayout) view.findViewById(R.id.fragment_chat_bloqueado);
		tvTituloBloqueado = (TextView) view.findViewById(R.id.fragment_chat_bloqueado_tv_titulo);
		btnDesbloquearChat = (Button) view.findViewById(R.id.fragment_chat_bloqueado_btn_desbloquear_chat);
		btnHabilitarChat = (Button) view.findViewById(R.id.fragment_chat_bloqueado_btn_habilitar_chat);

		// Listener para la zona de chat bloqueado para evitar que capte los clicks
		zonaChatBloqueado.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

			}
		});

		// Bloquear/desbloquear chats
		btnDesbloquearChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				MostrarPreguntaConfirmarBloquear();
			}
		});
		btnHabilitarChat.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				HabilitarChatGenericoAsync accion = new HabilitarChatGenericoAsync();
				accion.execute();
			}
		});

		// Must be cleared before any task executes; otherwise their doInBackground sees cerrando
		// and returns null.
		cerrando = false;
		accionEstado = new GetEstadoChatAsync();
		accionEstado.execute();

		// Le pongo el listener al ListView para ver si carga mas mensajes
		lvMensajes.setOnScrollListener(new AbsListView.OnScrollListener() {
			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}

			@Override
			public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
				// A request fires only when the first row is at the top and at least one full page
				// (NUMERO_MENSAJES_PAGINA) is loaded. Nothing must already be loading, and the
				// start must not have been reached. With fewer rows than a page, no older messages
				// are requested.
				int lastInScreen = firstVisibleItem + visibleItemCount;
				// Al llegar arriba del todo se piden los mensajes anteriores
				if (!cargandoMasMensajes && totalItemCount > 0 && totalItemCount >= ChatManager.NUMERO_MENSAJES_PAGINA && firstVisibleItem == 0 && !inicioChatCargado) {
					accionCargarMensajesAnteriores = new CargarMensajesAnterioresAsync();
					accionCargarMensajesAnteriores.execute();
				}
			}
		});

		// Listener para el campo de texto
		etMensajeAEnviar.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void afterTextChanged(Editable s) {
				// The send button is enabled only while the field has text; the isEnabled checks
				// skip redundant state changes.
				if (s.length() > 0) {
					if (!btnEnviar.isEnabled())
						btnEnviar.setEnabled(true);
				} else if (btnEnviar.isEnabled()) {
					btnEnviar.setEnabled(false);
				}
			}
		});

		// Listener para el botón de enviar
		btnEnviar.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				accionEnviarMensaje = new EnviarMensajeAsync();
				// The text is read at click time and is cleared only after a successful send in
				// onPostExecute.
				accionEnviarMensaje.execute(etMensajeAEnviar.getText().toString());
			}
		});


		// savedState, set in onDestroyView, survives view destruction on the same instance; the
		// system Bundle is used only when that in-memory copy is absent.
		if (savedInstanceState != null && savedState == null) {
			savedState = savedInstanceState.getBundle("mensajesGuardado");
		}
		// A restored list is shown directly with no requests. Otherwise the local-cache and server
		// loads are both started, and the first one to deliver messages creates the adapter while
		// the later one appends through addAll.
		if (savedState != null) {
			_mensajes = savedState.getParcelableArrayList("mensajes");
			cargarMensajes(_mensajes);
		} else {
			accionCargaInicialLocal = new CargaInicialChatAsync();
			accionCargaInicialLocal.execute();

			accionCargaInicialServidor = new CargaInicialServidorChatAsync();
			accionCargaInicialServidor.execute();
		}
		// Cleared so a later view recreation does not reuse this list.
		savedState = null;

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentChat);

		setHasOptionsMenu(true);

		return view;
	}

	@Override
	public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
		super.onCreateOptionsMenu(menu, inflater);
		// Inflate the menu; this adds items to the action bar if it is present.
		inflater.inflate(R.menu.chat, menu);

		// Kept so ActualizarEstadoBloqueo can swap its icon; it can still be null when the state
		// arrives before the menu is built, hence the null check there.
		btnBloquearDesbloquear = menu.findItem(R.id.chat_menu_bloquear);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean resultado;
		// Handle item selection
		switch (item.getItemId()) {
			case R.id.chat_menu_bloquear:
				MostrarPreguntaConfirmarBloquear();
				resultado = true;
				break;
			default:
				resultado = false;
				break;
		}

		return resultado;
	}

	// endregion Overrides

	// region Getters / Setters

	public String getIdUsuarioDestino() {
		return _idUsuarioDestino;
	}

	// endregion Getters / Setters

	// region Public Methods

	public void ConfirmarBloquearChat() {
		// The direction of the toggle is not passed in; ToggleBloqueadoAsync reads it from
		// estadoChat in the background.
		accionToggleBloqueado = new ToggleBloqueadoAsync();
		accionToggleBloqueado.execute();
	}

	private void MostrarPreguntaConfirmarBloquear() {
		// Needs the chat state to be loaded. The "bloquear" argument is the opposite of the
		// current specific block, so the dialog offers to block when unblocked and to unblock when
		// blocked.
		if (estadoChat != null && _idUsuarioDestino != null) {
			DialogFragmentBloquearChatEspecifico newFragment = new DialogFragmentBloquearChatEspecifico();

			Bundle args = new Bundle();
			args.putString("idUsuarioDestino", _idUsuarioDestino);
			args.putString("nombreUsuarioDestino", nombreUsuarioDestino);
			args.putBoolean("bloquear", !estadoChat.getBloqueadoEspecifico());
			newFragment.setArguments(args);

			newFragment.show(getActivity().getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_BLOQUEAR_CHAT);
		}
	}

	public void RefrescarChat() {
		// Ignored once the view is destroyed, since the task would use cleared fields.
		if (!cerrando) {
			accionRefrescarChat = new RefrescarChatAsync();
			accionRefrescarChat.execute();
		}
	}

	public void ActualizarEstadoBloqueo() {
		// The checks are ordered: a general block outranks a specific block, which outranks a
		// block by the opponent, and only the first true one sets the overlay text and buttons.
		if (estadoChat != null) {
			// Actualizo el icono/tooltip del botón para bloquear el chat concreto
			if (btnBloquearDesbloquear != null) {
				if (estadoChat.getBloqueadoEspecifico()) {
					// The icon shows the available action, so a blocked chat shows the unblock
					// icon.
					btnBloquearDesbloquear.setIcon(R.drawable.ic_unblock);
				} else {
					btnBloquearDesbloquear.setIcon(R.drawable.ic_block);
				}
			}

			// Actualizo el layout
			if (estadoChat.getBloqueadoGeneral()) {
				zonaChatBloqueado.setVisibility(View.VISIBLE);
				tvTituloBloqueado.setText(R.string.texto_chat_generico_bloqueado);
				btnHabilitarChat.setVisibility(View.VISIBLE);
				btnDesbloquearChat.setVisibility(View.GONE);
			} else if (estadoChat.getBloqueadoEspecifico()) {
				zonaChatBloqueado.setVisibility(View.VISIBLE);
				// The contact's name is inserted into the string resource with String.format.
				tvTituloBloqueado.setText(String.format(getResources().getString(R.string.texto_chat_especifico_bloqueado), nombreUsuarioDestino));
				btnHabilitarChat.setVisibility(View.GONE);
				btnDesbloquearChat.setVisibility(View.VISIBLE);
			} else if (estadoChat.getBloqueadoPorOponente()) {
				zonaChatBloqueado.setVisibility(View.VISIBLE);
				tvTituloBloqueado.setText(String.format(getResources().getString(R.string.rival_no_acepta_chat), nombreUsuarioDestino));
				btnHabilitarChat.setVisibility(View.GONE);
				btnDesbloquearChat.setVisibility(View.GONE);
			} else {
				zonaChatBloqueado.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Merges a batch into the list in one of three ways: create the adapter, prepend an older
	 * page, or append new messages.
	 */
	public void cargarMensajes(final List<Mensaje> mensajes) {
		// An empty or null result during paging means no older messages exist, so further paging
		// is switched off.
		if ((mensajes == null || mensajes.size() == 0) && cargandoMasMensajes) {
			inicioChatCargado = true;
		}

		// The first batch creates the adapter over a copy of the batch; null gives an empty list.
		if (adapter == null) {
			if (mensajes == null) {
				_mensajes = new ArrayList<Mensaje>();
			} else {
				_mensajes = new ArrayList<Mensaje>(mensajes);
			}
			adapter = new ListViewChatAdapterAncho(getActivity(), R.layout.listview_chat_item_ancho, _mensajes, _idUsuarioDestino);
			lvMensajes.setAdapter(adapter);

			cargandoMasMensajes = false;
		} else {
			// Si es por cargar más mensajes anteriores, los añado al inicio de la lista, y sino uso addAll()
			if (cargandoMasMensajes) {
				if (_mensajes != null && mensajes != null) {
					// The batch is walked from its end so each item goes to index 0. For example,
					// [a,b,c] inserts c, then b, then a, leaving a,b,c before the old first
					// message.
					for (int i = mensajes.size() - 1; i >= 0; i--) {
						_mensajes.add(0, mensajes.get(i));
					}
					adapter.notifyDataSetChanged();
				}

				// Posted so it runs after the list has laid out the new rows. setSelection(3) for
				// a 3-item batch then keeps the previously top message on screen. The flag is
				// cleared again here after the list has updated.
				lvMensajes.post(new Runnable() {
					@Override
					public void run() {
						if (mensajes != null) {
							lvMensajes.setSelection(mensajes.size());
						}
						cargandoMasMensajes = false;
					}
				});

			} else {
				// This path covers new messages from a send, a refresh or the second initial load.
				_mensajes.addAll(mensajes);
				adapter.notifyDataSetChanged();

				cargandoMasMensajes = false;
			}
			cargandoMasMensajes = false;
		}
	}

	/**
	 * cancel(true) interrupts a running doInBackground and stops onPostExecute from being called
	 * for that task.
	 */
	private void stopBackgroundThreads() {
		if (accionEstado != null)
			accionEstado.cancel(true);
		if (accionCargarMensajesAnteriores != null)
			accionCargarMensajesAnteriores.cancel(true);
		if (accionEnviarMensaje != null)
			accionEnviarMensaje.cancel(true);
		if (accionCargaInicialLocal != null)
			accionCargaInicialLocal.cancel(true);
		if (accionCargaInicialServidor != null)
			accionCargaInicialServidor.cancel(true);
		if (accionToggleBloqueado != null)
			accionToggleBloqueado.cancel(true);
		if (accionRefrescarChat != null)
			accionRefrescarChat.cancel(true);
	}

	@Override
	public void onDestroyView() {
		// Si quiero reutilizar esta vista, entonces en el onCreate debo de pedir CUALQUIER dato para actualizarla
		super.onDestroyView();

		// Must run before _mensajes is cleared so the next onCreateView can restore the messages.
		savedState = saveState();

		// Cuando elimine la vista, debe parar todos los threads
		stopBackgroundThreads();

		// Any task still finishing sees this and skips its work.
		cerrando = true;

		// Ya habré guardado los mensajes en el saveState
		lvMensajes = null;
		pgCargando = null;
		pgEnviando = null;
		etMensajeAEnviar = null;
		btnEnviar = null;
		_mensajes = null;
		_idUsuarioDestino = null;
		nombreUsuarioDestino = null;
		adapter = null;
		activity = null;
		chatManager = null;
		estadoChat = null;
		btnBloquearDesbloquear = null;
		zonaChatBloqueado = null;
		tvTituloBloqueado = null;
		btnDesbloquearChat = null;
		btnHabilitarChat = null;

		// Ahora oculto la vista y elimino las referencias a ellos
		zonaTituloChat.setVisibility(View.GONE);
		logoMina2.setVisibility(View.VISIBLE);
		zonaTituloChat = null;
		logoMina2 = null;
		nombre = null;
		foto = null;
	}

	// endregion Public Methods

	// region Callbacks

	// Contains a references to the containing activity, so this fragment can call activity methods
	protected OnChatRequestedListener mListener = null;

	// Container Activity must implement this interface
	public interface OnChatRequestedListener {
		public void abrirPerfilClick(String idUsuario);
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The custom action bar views are fetched on attach; a host that is not an
		// ActionBarActivity causes a ClassCastException.
		if (activity instanceof ActionBarActivity) {
			View view = ((ActionBarActivity) activity).getSupportActionBar().getCustomView();
			nombre = (TextView) view.findViewById(R.id.actionbar_custom_chat_nombre);
			foto = (ProfilePictureView) view.findViewById(R.id.actionbar_custom_chat_foto);
			zonaTituloChat = (RelativeLayout) view.findViewById(R.id.actionbar_custom_chat);
			logoMina2 = (ImageView) view.findViewById(R.id.actionbar_custom_logo);
		} else {
			throw new ClassCastException(activity.toString() + " must implemenet ActionBarActivity");
		}
		if (activity instanceof OnChatRequestedListener) {
			mListener = (OnChatRequestedListener) activity;
		} else {
			throw new ClassCastException(activity.toString() + " must implemenet OnChatRequestedListener");
		}
	}

	// endregion Callbacks

	// region Guardar estado
	Bundle savedState;

	/**
	 * Stores the current list under "mensajes", the key onCreateView reads back.
	 */
	private Bundle saveState() {
		Bundle state = new Bundle();
		state.putParcelableArrayList("mensajes", _mensajes);
		return state;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// Prefers savedState because, once the view is destroyed, _mensajes is null.
		outState.putBundle("mensajesGuardado", savedState != null ? savedState : saveState());
	}
	// endregion Guardar estado

	// region Accciones asíncronas threads

	public class GetEstadoChatAsync extends AsyncTask<Void, Integer, EstadoChat> {
		@Override
		protected EstadoChat doInBackground(Void... params) {
			if (!cerrando) {
				return chatManager.GetEstadoChat(_idUsuarioDestino);
			}
			return null;
		}

		@Override
		protected void onPostExecute(EstadoChat resultado) {
			if (!cerrando) {
				if (resultado != null) {
					estadoChat = resultado;
				} else {
					// When no state is returned, a default EstadoChat built with the constructor
					// value 111 is used so the UI still updates.
					estadoChat = new EstadoChat(111);
				}
				ActualizarEstadoBloqueo();
			}
		}
	}

	public class CargaInicialServidorChatAsync extends AsyncTask<Void, Integer, List<Mensaje>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected List<Mensaje> doInBackground(Void... params) {
			if (!cerrando) {
				return chatManager.GetMensajes(_idUsuarioDestino);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Mensaje> resultado) {
			// Only non-empty results are passed on, so an empty server reply leaves the list as it
			// is.
			if (resultado != null && resultado.size() > 0) {
				cargarMensajes(resultado);
			}
		}
	}

	public class CargaInicialChatAsync extends AsyncTask<Void, Integer, List<Mensaje>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar is hidden again in onPostExecute only when the view is still open.
			pgCargando.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Mensaje> doInBackground(Void... params) {
			if (!cerrando) {
				return chatManager.GetMensajesInicioLocal(_idUsuarioDestino);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Mensaje> resultado) {
			if (!cerrando) {
				if (resultado != null && resultado.size() > 0) {
					cargarMensajes(resultado);
				}

				pgCargando.setVisibility(View.GONE);
			}
		}
	}

	public class CargarMensajesAnterioresAsync extends AsyncTask<Integer, Integer, List<Mensaje>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// Set on the UI thread before the background work starts, so the scroll listener
			// cannot queue a second request.
			cargandoMasMensajes = true;
			pgCargando.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Mensaje> doInBackground(Integer... params) {
			// Pido los mensajes anteriores al primero que tengo cargado
			List<Mensaje> mensajes = null;
			if (_mensajes != null && _mensajes.size() > 0 && !cerrando) {
				// The id of the oldest loaded message, at index 0, is the bound for the request.
				int minIdMensaje = _mensajes.get(0).getIdMensaje();
				mensajes = chatManager.GetMensajes(_idUsuarioDestino, minIdMensaje);
			}

			// Null when nothing is loaded or the view is closing; cargarMensajes treats this like
			// an empty page and marks the start as reached.
			return mensajes;
		}

		@Override
		protected void onPostExecute(List<Mensaje> resultado) {
			if (!cerrando) {
				cargarMensajes(resultado);
				pgCargando.setVisibility(View.GONE);
			}
		}
	}

	public class EnviarMensajeAsync extends AsyncTask<String, Integer, List<Mensaje>> {

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The button is hidden and the field disabled during the send, which prevents a double
			// send of the same text.
			pgEnviando.setVisibility(View.VISIBLE);
			btnEnviar.setVisibility(View.INVISIBLE);
			etMensajeAEnviar.setEnabled(false);
		}

		@Override
		protected List<Mensaje> doInBackground(String... params) {
			if (!cerrando) {
				String mensaje = params[0];
				try {
					// Both exceptions are logged and fall through to null, which onPostExecute
					// reports as an error Toast.
					return chatManager.EnviarMensaje(_idUsuarioDestino, mensaje);
				} catch (IllegalArgumentException e) {
					e.printStackTrace();
				} catch (ChatMensajeLimiteLongitudException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Mensaje> resultado) {
			if (!cerrando) {
				if (resultado != null) {
					// An empty list is reported as an error too; the field is cleared only when
					// messages come back.
					if(resultado.size()>0){
						etMensajeAEnviar.setText(null);
						cargarMensajes(resultado);
					}else{
						Toast.makeText(activity, "Error al enviar el mensaje", Toast.LENGTH_LONG).show();
					}
				} else {
					Toast.makeText(activity, "Error al enviar el mensaje", Toast.LENGTH_LONG).show();
				}

				pgEnviando.setVisibility(View.GONE);
				btnEnviar.setVisibility(View.VISIBLE);
				// The input controls are restored whether the send succeeded or failed.
				etMensajeAEnviar.setEnabled(true);
			}
		}
	}

	public class ToggleBloqueadoAsync extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgCargando.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			// Becomes true once a request is attempted even if the server call fails; the UI is
			// then refreshed from an unchanged estadoChat.
			Boolean resultado = false;

			if (_idUsuarioDestino != null && !cerrando) {
				ChatService chatService = new ChatService(token);
				// estadoChat is updated here on the background thread, and onPostExecute reads it
				// on the UI thread.
				if (estadoChat.getBloqueadoEspecifico()) {
					if (chatService.DesbloquearOponente(_idUsuarioDestino)) {
						estadoChat.setBloqueadoEspecifico(false);
					}
				} else {
					if (chatService.BloquearOponente(_idUsuarioDestino)) {
						estadoChat.setBloqueadoEspecifico(true);
					}
				}

				resultado = true;
			}

			return resultado;
		}

		@Override
		protected void onPostExecute(Boolean resultado) {
			if (!cerrando) {
				if (resultado != null && resultado) {
					ActualizarEstadoBloqueo();
				}

				pgCargando.setVisibility(View.GONE);
			}
		}
	}

	public class HabilitarChatGenericoAsync extends AsyncTask<Void, Integer, Boolean> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgCargando.setVisibility(View.VISIBLE);
		}

		@Override
		protected Boolean doInBackground(Void... params) {
			Boolean resultado = false;

			if (!cerrando) {
				ChatService chatService = new ChatService(token);
				// Only acts when a general block is set, and returns true only when the server
				// confirms the unblock.
				if (estadoChat.getBloqueadoGeneral()) {
					if (chatService.DesbloquearChats()) {
						estadoChat.setBloqueadoGeneral(false);
						resultado = true;
					}
				}
			}

			return resultado;
		}

		@Override
		protected void onPostExecute(Boolean resultado) {
			if (!cerrando) {
				if (resultado != null && resultado) {
					ActualizarEstadoBloqueo();
				}

				pgCargando.setVisibility(View.GONE);
			}
		}
	}

	public class RefrescarChatAsync extends AsyncTask<Void, Integer, List<Mensaje>> {
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			pgCargando.setVisibility(View.VISIBLE);
		}

		@Override
		protected List<Mensaje> doInBackground(Void... params) {
			if (!cerrando) {
				// The same call as the initial server load; new messages are appended through
				// cargarMensajes.
				return chatManager.GetMensajes(_idUsuarioDestino);
			}
			return null;
		}

		@Override
		protected void onPostExecute(List<Mensaje> resultado) {
			if (!cerrando) {
				if (resultado != null && resultado.size() > 0) {
					cargarMensajes(resultado);
				}

				pgCargando.setVisibility(View.GONE);
			}
		}
	}

	// endregion Acciones asíncronas threads
}
