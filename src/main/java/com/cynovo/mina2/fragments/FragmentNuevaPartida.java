/*
 * Shows a four-tab picker for choosing an opponent for a new game: all users, recent ones,
 * Facebook friends and Facebook friends to invite, plus a random-game button. onCreateView builds
 * the views and tabs, wires list clicks to a confirmation dialog, and lets a shared search box
 * filter the current tab; confirmarNuevaPartida then hands the chosen opponent to the host
 * activity through OnNuevaPartidaRequestedListener. Each tab's data is kept twice, as an "Inicial"
 * full list and a "Filtrada" shown list, filled through the public cargarOponentes methods, which
 * the Graph API callbacks also call. The Facebook tabs need an access token with the user_friends
 * permission, and login results come back through onActivityResult into callbackManager. Lists and
 * the selected tab survive view destruction through savedState and a bundle under
 * "estadoGuardado".
 */
package com.cynovo.mina2.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TabHost;

import com.cynovo.mina2.R;
import com.cynovo.mina2.Utilities;
import com.cynovo.mina2.adapters.ListViewOponentesAdapter;
import com.cynovo.mina2.adapters.ListViewOponentesFacebookAdapter;
import com.cynovo.mina2.adapters.ListViewOponentesFacebookInvitarAdapter;
import com.cynovo.mina2.entities.OponenteFacebook;
import com.cynovo.mina2.entities.OponenteFacebookInvitar;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.facebook.AccessToken;
import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.GraphRequest;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FragmentNuevaPartida extends Fragment {
	/**
	 * Set in onAttach; onCreateView calls it at once, so the fragment must be attached to an
	 * activity implementing the interface before its view is built.
	 */
	protected OnNuevaPartidaRequestedListener mListener = null;
	ListView lvTodos;
	ListView lvRecientes;
	ListView lvFacebook;
	ListView lvInvitar;
	/**
	 * Inicial lists hold the full data for each tab and are used to bring the full list back after
	 * a search; they are filled only by a load that finds them empty, so later loads don't replace
	 * them.
	 */
	ArrayList<UsuarioInformacionBasica> oponentesTodosInicial;
	ArrayList<UsuarioInformacionBasica> oponentesRecientesInicial;
	ArrayList<OponenteFacebook> oponentesFacebookInicial;
	ArrayList<OponenteFacebookInvitar> oponentesInvitarInicial;

	/**
	 * Filtrada lists back the adapters and hold what each ListView shows; item clicks index into
	 * them by position, so they must be the same list objects handed to the adapters.
	 */
	ArrayList<UsuarioInformacionBasica> oponentesTodosFiltrada;
	ArrayList<UsuarioInformacionBasica> oponentesRecientesFiltrada;
	ArrayList<OponenteFacebook> oponentesFacebookFiltrada;
	ArrayList<OponenteFacebookInvitar> oponentesInvitarFiltrada;

	ListViewOponentesAdapter lvOponentesTodosAdapter;
	ListViewOponentesAdapter lvOponentesRecientesAdapter;
	ListViewOponentesFacebookAdapter lvOponentesFacebookAdapter;
	ListViewOponentesFacebookInvitarAdapter lvOponentesInvitarAdapter;

	/**
	 * The opponent picked in a list, held until confirmarNuevaPartida; each click handler clears
	 * the other one, so at most one of the two is set.
	 */
	UsuarioInformacionBasica nuevaPartidaUsuarioNormal;
	OponenteFacebook nuevaPartidaUsuarioFacebook;

	TabHost tabs;
	Activity activity;
	CallbackManager callbackManager;

	RelativeLayout rlLoginFacebook;
	ProgressBar pgbFacebook;
	RelativeLayout rlLoginInvitar;
	ProgressBar pgbInvitar;
	Button btnNuevaAleatorio;

	/**
	 * Snapshot of the lists and tab taken in onDestroyView, so a fragment whose view is rebuilt
	 * can restore without a saved-instance bundle; cleared once onCreateView has read it.
	 */
	Bundle savedState;
	/**
	 * Index of the tab shown before the latest change; onTabChanged reads it to reset the search
	 * on the tab being left, and it is persisted as the selected tab.
	 */
	int tabAnterior = 0;
	/**
	 * Put into the picture field of the invitable-friends request, e.g. 150 gives
	 * "picture.width(150).height(150)".
	 */
	int dimensionImagenFacebook = 150;

	// Inflate the view for the fragment based on layout XML
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.fragment_nuevapartida, container, false);
		mListener.refreshActionBar(R.color.rojo_intenso, false, true, R.string.nueva_partida);
		final Resources res = getResources();

		// One CallbackManager serves the LoginManager and both login buttons; onActivityResult
		// forwards to it, which is how onSuccess receives the login result.
		callbackManager = CallbackManager.Factory.create();
		FacebookCallback<LoginResult> facebookCallBack = new FacebookCallback<LoginResult>() {
			@Override
			public void onSuccess(LoginResult loginResult) {
				// Tab indices follow the addTab order below: 2 is the Facebook friends tab, 3 the
				// invite tab. The same callback handles a login begun from either tab, so the
				// current tab decides which one to refresh.
				if (tabs.getCurrentTab() == 2) {
					ActulizarEstadoPestañaAmigosFacebook(loginResult.getAccessToken());
				} else if (tabs.getCurrentTab() == 3) {
					ActulizarEstadoPestañaAmigosInvitar(loginResult.getAccessToken());
				}
			}

			@Override
			public void onCancel() {
			}

			@Override
			public void onError(FacebookException exception) {
			}
		};

		// Title for tab 0, built as in onTabChanged; setCurrentTab(0) below runs before the tab
		// listener is registered, so the listener does not set it.
		mListener.refreshActionBar(res.getText(R.string.nueva_partida) + " - " + res.getText(R.string.todos));

		activity = getActivity();

		oponentesTodosInicial = new ArrayList<>();
		oponentesRecientesInicial = new ArrayList<>();
		oponentesFacebookInicial = new ArrayList<>();
		oponentesInvitarInicial = new ArrayList<>();

		oponentesTodosFiltrada = new ArrayList<>();
		oponentesRecientesFiltrada = new ArrayList<>();
		oponentesFacebookFiltrada = new ArrayList<>();
		oponentesInvitarFiltrada = new ArrayList<>();

		btnNuevaAleatorio = (Button) view.findViewById(R.id.fragment_nuevapartida_btn_aleatoria);
		lvTodos = (ListView) view.findViewById(R.id.fragment_nuevapartida_lv_todos);
		lvRecientes = (ListView) view.findViewById(R.id.fragment_nuevapartida_lv_recientes);
		lvFacebook = (ListView) view.findViewById(R.id.fragment_nuevapartida_lv_facebook);
		lvInvitar = (ListView) view.findViewById(R.id.fragment_nuevapartida_lv_invitar);
		EditText etBusqueda = (EditText) view.findViewById(R.id.fragment_nuevapartida_et_buscar);
		rlLoginFacebook = (RelativeLayout) view.findViewById(R.id.fragment_nuevapartida_rl_facebook_login);
		pgbFacebook = (ProgressBar) view.findViewById(R.id.fragment_nuevapartida_pgb_facebook);
		rlLoginInvitar = (RelativeLayout) view.findViewById(R.id.fragment_nuevapartida_rl_invitar_login);
		pgbInvitar = (ProgressBar) view.findViewById(R.id.fragment_nuevapartida_pgb_invitar);

		LoginManager.getInstance().registerCallback(callbackManager, facebookCallBack);

		LoginButton authButton = (LoginButton) view.findViewById(R.id.fragment_nuevapartida_btn_facebook_login);
		// The user_friends read permission is what the /me/friends and /me/invitable_friends
		// requests rely on; onTabChanged checks the token for it.
		authButton.setReadPermissions("user_friends");
		authButton.setFragment(this);
		authButton.registerCallback(callbackManager, facebookCallBack);

		LoginButton authButtonInvitar = (LoginButton) view.findViewById(R.id.fragment_nuevapartida_btn_invitar_login);
		authButtonInvitar.setReadPermissions("user_friends");
		authButtonInvitar.setFragment(this);
		authButtonInvitar.registerCallback(callbackManager, facebookCallBack);

		btnNuevaAleatorio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "Nueva Partida Aleatoria", R.string.TrackAccionClick);
				// Passes null as the opponent, whereas confirmarNuevaPartida passes the chosen
				// user's id.
				mListener.listaNuevaPartidaIniciarClick(null);
			}
		});

		lvTodos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utilities.ocultarTeclado(activity);
				// Clearing the Facebook choice keeps confirmarNuevaPartida from acting on a stale
				// pick from another tab.
				nuevaPartidaUsuarioFacebook = null;
				// Indexes the Filtrada list because the adapter shows it, so the position matches
				// the tapped row even after filtering.
				nuevaPartidaUsuarioNormal = oponentesTodosFiltrada.get(position);
				abrirConfirmacionNuevaPartida(nuevaPartidaUsuarioNormal.getIdUsuario(), nuevaPartidaUsuarioNormal.getIdFacebook(), nuevaPartidaUsuarioNormal.getNombre());
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabTodos", R.string.TrackAccionNuevaPartida);
			}
		});

		lvRecientes.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utilities.ocultarTeclado(activity);
				nuevaPartidaUsuarioFacebook = null;
				nuevaPartidaUsuarioNormal = oponentesRecientesFiltrada.get(position);
				abrirConfirmacionNuevaPartida(nuevaPartidaUsuarioNormal.getIdUsuario(), nuevaPartidaUsuarioNormal.getIdFacebook(), nuevaPartidaUsuarioNormal.getNombre());
				Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabRecientes", R.string.TrackAccionNuevaPartida);
			}
		});

		lvFacebook.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utilities.ocultarTeclado(activity);
				nuevaPartidaUsuarioNormal = null;
				nuevaPartidaUsuarioFacebook = oponentesFacebookFiltrada.get(position);
				// Facebook friends have no app user id here, so the dialog gets null for it and
				// only the Facebook id and name.
				abrirConfirmacionNuevaPartida(null, nuevaPartidaUsuarioFacebook.getIdFacebook(), nuevaPartidaUsuarioFacebook.getNombre());
			}
		});

		lvInvitar.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Utilities.ocultarTeclado(activity);
				// Invite rows clear both choices and open no dialog, so a later
				// confirmarNuevaPartida starts nothing.
				nuevaPartidaUsuarioNormal = null;
				nuevaPartidaUsuarioFacebook = null;
			}
		});

		etBusqueda.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// Filters locally as the user types on tabs 1 to 3; tab 0 is not filtered here,
				// since its search goes to the host when Enter is pressed.
				if (s != null) {
					switch (tabs.getCurrentTab()) {
					case 1:
						if (lvOponentesRecientesAdapter != null) {
							lvOponentesRecientesAdapter.getFilter().filter(s.toString());
						}
						break;
					case 2:
						if (lvOponentesFacebookAdapter != null) {
							lvOponentesFacebookAdapter.getFilter().filter(s.toString());
						}
						break;
					case 3:
						if (lvOponentesInvitarAdapter != null) {
							lvOponentesInvitarAdapter.getFilter().filter(s.toString());
						}
						break;
					default:
						break;
					}
				}
			}
		});

		etBusqueda.setOnKeyListener(new View.OnKeyListener() {
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				if (event.getAction() == KeyEvent.ACTION_DOWN) {
					// Enter on tab 0 with empty text reloads the full list; with text, the search
					// is handed to mListener. Tab 1 reapplies its local filter, and tabs 2 and 3
					// only log the search, their lists being filtered as typed. Returning true
					// consumes the key so the EditText does not handle it too.
					if (keyCode == KeyEvent.KEYCODE_ENTER) {
						switch (tabs.getCurrentTab()) {
						case 0:
							if (etBusqueda.getText().toString().equals("")) {
								cargarOponentesTodos(oponentesTodosInicial);
							} else {
								mListener.listaNuevaPartidaBuscarClick(etBusqueda.getText().toString());
							}
							Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabTodos", R.string.TrackAccionBuscar);
							break;
						case 1:
							if (lvOponentesRecientesAdapter != null) {
								lvOponentesRecientesAdapter.getFilter().filter(etBusqueda.getText().toString());
							}
							Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabRecientes", R.string.TrackAccionBuscar);
							break;
						case 2:
							Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabAmigos", R.string.TrackAccionBuscar);
							break;
						case 3:
							Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabInvitar", R.string.TrackAccionBuscar);
							break;
						default:
							break;
						}

						Utilities.ocultarTeclado(activity);
						return true;
					}
				}
				return false;
			}
		});

		// Pestañas
		tabs = (TabHost) view.findViewById(android.R.id.tabhost);
		tabs.setup();

		// The order of the addTab calls fixes the indices 0 to 3 used by every getCurrentTab
		// switch in this class.
		TabHost.TabSpec spec = tabs.newTabSpec("tabTodos");
		spec.setContent(R.id.fragment_nuevapartida_tab_todos);
		spec.setIndicator(null, res.getDrawable(R.drawable.ic_nuevapartida_todos));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tabRecientes");
		spec.setContent(R.id.fragment_nuevapartida_tab_recientes);
		spec.setIndicator(null, res.getDrawable(R.drawable.ic_nuevapartida_historial));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tabAmigos");
		spec.setContent(R.id.fragment_nuevapartida_tab_facebook);
		spec.setIndicator(null, res.getDrawable(R.drawable.ic_nuevapartida_amigos));
		tabs.addTab(spec);

		spec = tabs.newTabSpec("tabInvitar");
		spec.setContent(R.id.fragment_nuevapartida_tab_invitar);
		spec.setIndicator(null, res.getDrawable(R.drawable.ic_nuevapartida_facebook));
		tabs.addTab(spec);
		tabs.setCurrentTab(0);

		// Needed in the listener below, where this would mean the anonymous listener rather than
		// the fragment.
		final FragmentNuevaPartida partida = this;
		
		tabs.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
			@Override
			public void onTabChanged(String tabId) {
				Resources res = getResources();
				if (tabId.equals("tabAmigos")) {
					mListener.refreshActionBar(res.getText(R.string.nueva_partida) + " - " + res.getText(R.string.amigos));
					// Friends are fetched only while the full list is empty, so returning to the
					// tab reuses loaded data. Without a token the login panel is shown; a token
					// lacking user_friends starts a login asking for it, whose result reaches
					// onSuccess; otherwise the list is fetched.
					if (oponentesFacebookInicial == null || oponentesFacebookInicial.size() == 0) {
						AccessToken token = AccessToken.getCurrentAccessToken();
						if (token == null) {
							ActulizarEstadoPestañaAmigosFacebook(token);
						} else {
							if (!token.getPermissions().contains("user_friends")) {
								LoginManager.getInstance()
										.logInWithReadPermissions(partida, Arrays.asList("user_friends"));
							} else {
								ActulizarEstadoPestañaAmigosFacebook(token);
							}
						}
					}
				} else if (tabId.equals("tabInvitar")) {
					mListener.refreshActionBar(res.getText(R.string.nueva_partida) + " - " + res.getText(R.string.invitar));
					if (oponentesInvitarInicial == null || oponentesInvitarInicial.size() == 0) {
						AccessToken token = AccessToken.getCurrentAccessToken();
						if (token == null) {
							ActulizarEstadoPestañaAmigosInvitar(token);
						} else {
							if (!token.getPermissions().contains("user_friends")) {
								LoginManager.getInstance()
									.logInWithReadPermissions(partida, Arrays.asList("user_friends"));
							} else {
								ActulizarEstadoPestañaAmigosInvitar(token);
							}
						}
					}
					
				} else if (tabId.equals("tabTodos")) {
					mListener.refreshActionBar(res.getText(R.string.nueva_partida) + " - " + res.getText(R.string.todos));
				} else if (tabId.equals("tabRecientes")) {
					mListener.refreshActionBar(res.getText(R.string.nueva_partida) + " - " + res.getText(R.string.recientes));
				}
				
				// When a tab is left with search text, that tab (tabAnterior) gets its full list
				// back: tabs 0 and 2 reload from Inicial, tab 1 clears its filter, tab 3 is left
				// as is. Clearing the text afterwards fires onTextChanged with "" on the new
				// current tab, which shows its whole list too.
				if (!etBusqueda.getText().toString().equals("")) {
					switch (tabAnterior) {
					case 0:
						Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabTodos", R.string.TrackAccionClick);
						cargarOponentesTodos(oponentesTodosInicial);
						break;
					case 1:
						Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabRecientes", R.string.TrackAccionClick);
						lvOponentesRecientesAdapter.getFilter().filter("");
						break;
					case 2:
						Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabAmigos", R.string.TrackAccionClick);
						cargarOponentesFacebook(oponentesFacebookInicial);
						break;
					default:
						break;
					}

					etBusqueda.setText("");
				}
				// Updated only after the reset above, which needs the old value.
				tabAnterior = tabs.getCurrentTab();
				Utilities.ocultarTeclado(activity);
			}
		});

		// Restauramos estado si necesario
		if (savedInstanceState != null && savedState == null) {
			savedState = savedInstanceState.getBundle("estadoGuardado");
		}

		if (savedState != null) {
			oponentesTodosInicial = savedState.getParcelableArrayList("oponentesTodosInicial");
			oponentesTodosFiltrada = savedState.getParcelableArrayList("oponentesTodosFiltrada");
			oponentesRecientesInicial = savedState.getParcelableArrayList("oponentesRecientesInicial");
			oponentesRecientesFiltrada = savedState.getParcelableArrayList("oponentesRecientesFiltrada");
			oponentesFacebookInicial = savedState.getParcelableArrayList("oponentesFacebookInicial");
			oponentesFacebookFiltrada = savedState.getParcelableArrayList("oponentesFacebookFiltrada");
			oponentesInvitarInicial = savedState.getParcelableArrayList("oponentesInvitarInicial");
			oponentesInvitarFiltrada = savedState.getParcelableArrayList("oponentesInvitarFiltrada");
			// This key must match the one written in saveState exactly.
			tabAnterior = savedState.getInt("IdPesta\ufffdaSeleccionada");

			// Adapters are rebuilt from the Filtrada lists so the same filtered rows reappear;
			// non-empty restored Inicial lists are kept, as the cargar methods only fill an empty
			// one.
			cargarOponentesFacebook(oponentesFacebookFiltrada);
			cargarOponentesRecientes(oponentesRecientesFiltrada);
			cargarOponentesTodos(oponentesTodosFiltrada);
			cargarOponentesInvitar(oponentesInvitarFiltrada);

			// Runs after the tab listener is set, so a change of tab here fires onTabChanged,
			// which may fetch Facebook data when its list is empty and then sets tabAnterior
			// again.
			tabs.setCurrentTab(tabAnterior);
		}

		// Cleared so that onSaveInstanceState, while this view lives, saves the live lists rather
		// than this older snapshot.
		savedState = null;

		Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida);

		return view;
	}

	/**
	 * Passes the target through the dialog's arguments bundle; idUsuario is null for Facebook
	 * friends. The chosen opponent itself stays in the fields read by confirmarNuevaPartida.
	 */
	private void abrirConfirmacionNuevaPartida(String idUsuario, String idFacebook, String nombre) {
		DialogFragmentNuevaPartidaConfirmacion newFragment = new DialogFragmentNuevaPartidaConfirmacion();

		// Enviamos la información de contenido para visualizar en el dialog utilizando Bundles
		Bundle args = new Bundle();
		args.putString("idUsuarioDestino", idUsuario);
		args.putString("idUsuarioFacebook", idFacebook);
		args.putString("nombreUsuarioDestino", nombre);

		newFragment.setArguments(args);

		newFragment.show(getActivity().getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_NUEVAPARTIDA_CONFIRMACION);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Forwards every result to the Facebook SDK so a login started by a LoginButton or by
		// logInWithReadPermissions completes and reaches the registered callback.
		callbackManager.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * An app user takes precedence; a Facebook friend is started only if getValidado() is true,
	 * otherwise nothing is started. Both choices are cleared in every case, so each pick is acted
	 * on at most once.
	 */
	public void confirmarNuevaPartida(boolean confirmado) {
		if (confirmado) {
			if (nuevaPartidaUsuarioNormal != null) {
				mListener.listaNuevaPartidaIniciarClick(nuevaPartidaUsuarioNormal.getIdUsuario());
			} else {
				if (nuevaPartidaUsuarioFacebook != null && nuevaPartidaUsuarioFacebook.getValidado()) {
					mListener.listaNuevaPartidaIniciarFacebookClick(nuevaPartidaUsuarioFacebook.getIdFacebook(), nuevaPartidaUsuarioFacebook.getNombre(), nuevaPartidaUsuarioFacebook.getLogin());
					Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabAmigos", R.string.TrackAccionNuevaPartida);
				}
			}
		}

		nuevaPartidaUsuarioNormal = null;
		nuevaPartidaUsuarioFacebook = null;
	}

	/**
	 * Asks InputMethodManager to hide the soft keyboard for the window holding the focused view;
	 * HIDE_NOT_ALWAYS leaves it open if the user opened it explicitly.
	 */
	private void ocultarTeclado(Activity activity) {
		InputMethodManager inputManager = (InputMethodManager)
				activity.getSystemService(Context.INPUT_METHOD_SERVICE);

		inputManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
	}

	/**
	 * Example: a first load of 5 users fills Inicial and Filtrada with 5; a search result of 2
	 * then sets Filtrada to 2 while Inicial keeps 5; Enter with empty text passes Inicial back,
	 * restoring 5 rows.
	 */
	public void cargarOponentesTodos(List<UsuarioInformacionBasica> oponentes) {
		if (oponentesTodosInicial.size() == 0) {
			oponentesTodosInicial.addAll(oponentes);
		}

		// A new list each time, so the adapter never shares storage with Inicial, even when
		// oponentes is Inicial itself.
		oponentesTodosFiltrada = new ArrayList<>();
		oponentesTodosFiltrada.addAll(oponentes);

		lvOponentesTodosAdapter = new ListViewOponentesAdapter(getActivity(), R.layout.listview_oponentes_item, oponentesTodosFiltrada, mListener);
		lvTodos.setAdapter(lvOponentesTodosAdapter);
	}

	/**
	 * Same scheme as cargarOponentesTodos, for the recent-opponents tab.
	 */
	public void cargarOponentesRecientes(List<UsuarioInformacionBasica> oponentes) {
		if (oponentesRecientesInicial.size() == 0) {
			oponentesRecientesInicial.addAll(oponentes);
		}

		oponentesRecientesFiltrada = new ArrayList<>();
		oponentesRecientesFiltrada.addAll(oponentes);

		lvOponentesRecientesAdapter = new ListViewOponentesAdapter(getActivity(), R.layout.listview_oponentes_item, oponentesRecientesFiltrada, mListener);
		lvRecientes.setAdapter(lvOponentesRecientesAdapter);
	}

	public void cargarOponentesFacebook(ArrayList<OponenteFacebook> oponentes) {
		if (oponentesFacebookInicial.size() == 0) {
			// Unlike the user tabs, Inicial takes the passed list itself rather than a copy.
			oponentesFacebookInicial = oponentes;
		}

		// The adapter's filter changes this list, so it is a copy and Inicial stays whole.
		oponentesFacebookFiltrada = new ArrayList<>(oponentes);

		lvOponentesFacebookAdapter = new ListViewOponentesFacebookAdapter(getActivity(), R.layout.listview_oponentes_item, oponentesFacebookFiltrada);
		lvFacebook.setAdapter(lvOponentesFacebookAdapter);
	}

	/**
	 * Same scheme as cargarOponentesFacebook, for invitable friends.
	 */
	public void cargarOponentesInvitar(ArrayList<OponenteFacebookInvitar> oponentes) {
		if (oponentesInvitarInicial.size() == 0) {
			oponentesInvitarInicial = oponentes;
		}

		oponentesInvitarFiltrada = new ArrayList<>(oponentes);

		lvOponentesInvitarAdapter = new ListViewOponentesFacebookInvitarAdapter(getActivity(), R.layout.listview_oponentes_item, oponentesInvitarFiltrada);
		lvInvitar.setAdapter(lvOponentesInvitarAdapter);
	}
	
	/**
	 * Does nothing without a token; otherwise shows the progress bar and runs an asynchronous GET
	 * of /me/friends asking for installed, name, id and email.
	 */
	public void getAmigosFacebook() {
		AccessToken token = AccessToken.getCurrentAccessToken();

		if (token != null) {
			Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabAmigos", R.string.TrackAccionFacebookGetAmigos);
			
			pgbFacebook.setVisibility(View.VISIBLE);

			Bundle params = new Bundle();
			params.putString("fields", "installed,name,id,email");

			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/friends", null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// Nothing to fill once onDestroyView has released the views and lists.
					if (pgbFacebook == null) return;
					JSONObject json = response.getJSONObject();

					// Only a non-empty "data" array replaces the list, so an empty reply keeps
					// what is shown; a missing "data" key throws JSONException, which is printed.
					// The progress bar is hidden on every path past the null check above.
					if (json != null) {
						try {
							JSONArray amigos = json.getJSONArray("data");

							if (amigos != null && amigos.length() > 0) {
								ArrayList<OponenteFacebook> oponentes = new ArrayList<>();
								for (int i = 0; i < amigos.length(); i++) {
									// Each friend's JSON object is turned into an opponent by the
									// OponenteFacebook constructor.
									OponenteFacebook oponenteFacebook = new OponenteFacebook(amigos.getJSONObject(i));
									oponentes.add(oponenteFacebook);
								}
								cargarOponentesFacebook(oponentes);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					pgbFacebook.setVisibility(View.GONE);
				}
			});

			request.setParameters(params);
			request.executeAsync();
		}
	}

	/**
	 * Same flow as getAmigosFacebook against /me/invitable_friends, asking for name, id and a
	 * picture sized by dimensionImagenFacebook; its analytics event uses the same "TabAmigos"
	 * label.
	 */
	public void getAmigosInvitar() {
		AccessToken token = AccessToken.getCurrentAccessToken();

		if (token != null) {
			Utilities.trackAnalytics(getActivity(), R.string.TrackFragmentNuevaPartida, "TabAmigos", R.string.TrackAccionFacebookGetAmigos);
			
			pgbInvitar.setVisibility(View.VISIBLE);

			Bundle params = new Bundle();
			params.putString("fields", "name,id,picture.width(" + dimensionImagenFacebook + ").height(" + dimensionImagenFacebook + ")");

			GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(), "/me/invitable_friends", null, HttpMethod.GET, new GraphRequest.Callback() {
				@Override
				public void onCompleted(GraphResponse response) {
					// Nothing to fill once onDestroyView has released the views and lists.
					if (pgbInvitar == null) return;
					JSONObject json = response.getJSONObject();

					if (json != null) {
						try {
							JSONArray amigos = json.getJSONArray("data");

							// As with friends, an empty or missing array leaves the shown list
							// unchanged.
							if (amigos != null && amigos.length() > 0) {
								ArrayList<OponenteFacebookInvitar> oponentes = new ArrayList<>();

								for (int i = 0; i < amigos.length(); i++) {
									OponenteFacebookInvitar oponenteFacebook = new OponenteFacebookInvitar(amigos.getJSONObject(i));
									oponentes.add(oponenteFacebook);
								}
								cargarOponentesInvitar(oponentes);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					pgbInvitar.setVisibility(View.GONE);
				}
			});

			request.setParameters(params);
			request.executeAsync();
		}
	}

	/**
	 * Both Facebook tabs depend on the same token, so both login panels and both lists are
	 * switched together; friends are fetched only when tab 2 is current. A null token shows the
	 * login panels and hides the lists.
	 */
	private void ActulizarEstadoPestañaAmigosFacebook(AccessToken token) {
		if (token != null) {
			rlLoginFacebook.setVisibility(View.GONE);
			rlLoginInvitar.setVisibility(View.GONE);
			lvFacebook.setVisibility(View.VISIBLE);
			lvInvitar.setVisibility(View.VISIBLE);

			if (tabs.getCurrentTab() == 2) {
				getAmigosFacebook();
			}
			Log.i("NuevaPartidaFragment", "Logged in...");
		} else {
			rlLoginFacebook.setVisibility(View.VISIBLE);
			rlLoginInvitar.setVisibility(View.VISIBLE);
			lvFacebook.setVisibility(View.GONE);
			lvInvitar.setVisibility(View.GONE);

			Log.i("NuevaPartidaFragment", "Logged out...");
		}
	}

	/**
	 * Mirror of the method above; invitable friends are fetched only when tab 3 is current.
	 */
	private void ActulizarEstadoPestañaAmigosInvitar(AccessToken token) {
		if (token != null) {
			rlLoginFacebook.setVisibility(View.GONE);
			rlLoginInvitar.setVisibility(View.GONE);
			lvFacebook.setVisibility(View.VISIBLE);
			lvInvitar.setVisibility(View.VISIBLE);
			
			if (tabs.getCurrentTab() == 3) {
				getAmigosInvitar();
			}
			
			Log.i("NuevaPartidaFragment", "Logged in...");
		} else {
			rlLoginFacebook.setVisibility(View.VISIBLE);
			rlLoginInvitar.setVisibility(View.VISIBLE);
			lvFacebook.setVisibility(View.GONE);
			lvInvitar.setVisibility(View.GONE);

			Log.i("NuevaPartidaFragment", "Logged out...");
		}
	}

	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();

		// Taken before the fields are nulled below, since the fragment object can outlive its view
		// and onCreateView restores from this snapshot.
		savedState = saveState();

		// Everything tied to the destroyed view is dropped here; the next onCreateView creates the
		// lists, adapters and views again.
		oponentesTodosInicial = null;
		oponentesRecientesInicial = null;
		oponentesFacebookInicial = null;
		oponentesInvitarInicial = null;

		oponentesTodosFiltrada = null;
		oponentesRecientesFiltrada = null;
		oponentesFacebookFiltrada = null;
		oponentesInvitarFiltrada = null;

		lvOponentesTodosAdapter = null;
		lvOponentesRecientesAdapter = null;
		lvOponentesFacebookAdapter = null;
		lvOponentesInvitarAdapter = null;

		lvTodos = null;
		lvRecientes = null;
		lvFacebook = null;
		lvInvitar = null;

		tabs = null;
		activity = null;

		rlLoginFacebook = null;
		pgbFacebook = null;
		rlLoginInvitar = null;
		pgbInvitar = null;
		btnNuevaAleatorio = null;
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		try {
			// Fails fast with a clear message when the host activity does not implement the
			// listener that onCreateView uses.
			mListener = (OnNuevaPartidaRequestedListener) activity;
		} catch (ClassCastException e) {
			throw new ClassCastException(activity.toString() + " must implemenet FragmentNuevaPartida.OnNuevaPartidaRequestedListener");
		}
	}

	/**
	 * Stores all eight lists as Parcelable lists plus the tab index under the keys that
	 * onCreateView reads back.
	 */
	private Bundle saveState() {
		Bundle state = new Bundle();
		state.putParcelableArrayList("oponentesTodosInicial", oponentesTodosInicial);
		state.putParcelableArrayList("oponentesTodosFiltrada", oponentesTodosFiltrada);
		state.putParcelableArrayList("oponentesRecientesInicial", oponentesRecientesInicial);
		state.putParcelableArrayList("oponentesRecientesFiltrada", oponentesRecientesFiltrada);
		state.putParcelableArrayList("oponentesFacebookInicial", oponentesFacebookInicial);
		state.putParcelableArrayList("oponentesFacebookFiltrada", oponentesFacebookFiltrada);
		state.putParcelableArrayList("oponentesInvitarInicial", oponentesInvitarInicial);
		state.putParcelableArrayList("oponentesInvitarFiltrada", oponentesInvitarFiltrada);
		state.putInt("IdPesta\ufffdaSeleccionada", tabAnterior);

		return state;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Once the view is destroyed the lists are null, so the snapshot from onDestroyView is
		// written; otherwise a fresh one is taken from the live fields.
		outState.putBundle("estadoGuardado", (savedState != null) ? savedState : saveState());
	}

	// Interface
	public interface OnNuevaPartidaRequestedListener extends FragmentRequestedListener {
		/**
		 * Called with a user id for a confirmed app user, or with null from the random-game
		 * button.
		 */
		void listaNuevaPartidaIniciarClick(String oponente);
		/**
		 * Called only for a confirmed Facebook friend whose getValidado() is true, with that
		 * friend's Facebook id, name and login.
		 */
		void listaNuevaPartidaIniciarFacebookClick(String idFacebook, String nombre, String login);
		/**
		 * Receives the typed text when Enter is pressed on tab 0 with a non-empty search.
		 */
		void listaNuevaPartidaBuscarClick(String busqueda);
		void listaNuevaPartidaAbrirPerfilClick(String idUsuario);
	}
}
