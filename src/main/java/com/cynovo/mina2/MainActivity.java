/*
 * Hosts every screen of the game in one fragment container and serves as the listener for all of
 * them. Fragments and dialogs report user actions through the implemented interfaces. Each action
 * starts an AsyncTask that calls TokenService, GameService or ChatService off the UI thread, then
 * hands the result to whichever fragment, found by tag, is still visible. The cached game list in
 * Mina2Singleton is shared by these tasks, which update, add, remove and re-sort its entries so
 * the list, game and chat screens stay in step. Push broadcasts and a SignalR hub subscription
 * feed the same refresh path. The session setup (SignalR, GameService, AdColony, GCM, list load)
 * runs only once a token is active, and logout reverses it.
 */
package com.cynovo.mina2;

import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.drawable.ColorDrawable;
import android.media.AudioManager;
import android.media.SoundPool;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.app.ActionBarDrawerToggle;
import android.util.Log;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.cynovo.mina2.adapters.NavigationAdapter;
import com.cynovo.mina2.controls.DelayedProgressDialog;
import com.cynovo.mina2.controls.ProfilePictureView;
import com.cynovo.mina2.entities.EstadoPublicidad;
import com.cynovo.mina2.entities.EstructuraOponentes;
import com.cynovo.mina2.entities.NavigationItem;
import com.cynovo.mina2.entities.NotificacionRankingSemanal;
import com.cynovo.mina2.entities.OpcionMenu;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.PartidaDiferencial;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.entities.Saldo;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.cynovo.mina2.entities.UsuarioPerfil;
import com.cynovo.mina2.entities.UsuarioRanking;
import com.cynovo.mina2.fragments.DialogFragmentAyuda1;
import com.cynovo.mina2.fragments.DialogFragmentAyuda2;
import com.cynovo.mina2.fragments.DialogFragmentAyuda2Accion;
import com.cynovo.mina2.fragments.DialogFragmentBienvenido;
import com.cynovo.mina2.fragments.DialogFragmentBienvenidoChat;
import com.cynovo.mina2.fragments.DialogFragmentBloquearChatEspecifico;
import com.cynovo.mina2.fragments.DialogFragmentBorrarPartidas;
import com.cynovo.mina2.fragments.DialogFragmentConfirmacionVideo;
import com.cynovo.mina2.fragments.DialogFragmentNotificacionRankingSemanal;
import com.cynovo.mina2.fragments.DialogFragmentNuevaPartidaConfirmacion;
import com.cynovo.mina2.fragments.DialogFragmentPreguntaAceptarPartida;
import com.cynovo.mina2.fragments.FragmentChat;
import com.cynovo.mina2.fragments.FragmentConfiguracion;
import com.cynovo.mina2.fragments.FragmentListaPartidas;
import com.cynovo.mina2.fragments.FragmentLogin;
import com.cynovo.mina2.fragments.FragmentLoginEmail;
import com.cynovo.mina2.fragments.FragmentLoginEmailPassword;
import com.cynovo.mina2.fragments.FragmentNuevaPartida;
import com.cynovo.mina2.fragments.FragmentPartida;
import com.cynovo.mina2.fragments.FragmentPerfil;
import com.cynovo.mina2.fragments.FragmentRanking;
import com.cynovo.mina2.fragments.FragmentRankingCompleto;
import com.cynovo.mina2.fragments.FragmentRankingSemanal;
import com.cynovo.mina2.fragments.FragmentRankingSemanalCompleto;
import com.cynovo.mina2.fragments.FragmentsTags;
import com.cynovo.mina2.gcm.GCMIntentService;
import com.cynovo.mina2.gcm.GCMService;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.PubService;
import com.cynovo.mina2.services.TokenService;
import com.cynovo.mina2.signalr.HubConnectionFactory;
import com.cynovo.mina2.sql.Mina2SQLHelper;
import com.facebook.AccessToken;
import com.facebook.FacebookSdk;
import com.facebook.login.LoginManager;
import com.jirbo.adcolony.AdColony;
import com.jirbo.adcolony.AdColonyAd;
import com.jirbo.adcolony.AdColonyAdAvailabilityListener;
import com.jirbo.adcolony.AdColonyAdListener;
import com.jirbo.adcolony.AdColonyV4VCAd;
import com.jirbo.adcolony.AdColonyV4VCListener;
import com.jirbo.adcolony.AdColonyV4VCReward;

import java.net.SocketTimeoutException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import microsoft.aspnet.signalr.client.Action;
import microsoft.aspnet.signalr.client.ConnectionState;
import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.Platform;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.http.android.AndroidPlatformComponent;
import microsoft.aspnet.signalr.client.hubs.HubProxy;
import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

/**
 * Implementing each screen's listener interface lets fragments and dialogs call back into this
 * activity rather than into each other. The activity then decides which task to run and which
 * fragment receives the result. The AdColony interfaces deliver ad availability and reward events
 * to the methods near the end of the class.
 */
public class MainActivity extends ActionBarActivity
        implements FragmentLogin.OnLoginClickRequestedListener,
        FragmentListaPartidas.OnListaPartidasRequestedListener,
        FragmentPartida.OnPartidaRequestedListener,
        FragmentLoginEmail.OnLoginEmailClickRequestedListener,
        FragmentLoginEmailPassword.OnLoginEmailPasswordClickRequestedListener,
        FragmentNuevaPartida.OnNuevaPartidaRequestedListener,
        FragmentConfiguracion.OnConfiguracionClickRequestedListener,
        FragmentRanking.OnRankingRequestedListener,
        FragmentRankingCompleto.OnRankingCompletoRequestedListener,
        FragmentRankingSemanal.OnRankingSemanalRequestedListener,
        FragmentRankingSemanalCompleto.OnRankingSemanalCompletoRequestedListener,
        FragmentPerfil.OnPerfilRequestedListener,
        DialogFragmentAyuda1.DialogFragmentAyuda1Listener,
        DialogFragmentAyuda2.DialogFragmentAyuda2Listener,
        DialogFragmentBorrarPartidas.DialogFragmentBorrarPartidasListener,
        DialogFragmentBloquearChatEspecifico.DialogFragmentBloquearChatListener,
        FragmentChat.OnChatRequestedListener,
        DialogFragmentNuevaPartidaConfirmacion.OnDialogFragmentNuevaPartidaConfirmacionListener,
        DialogFragmentPreguntaAceptarPartida.DialogFragmentPreguntaAceptarPartidaListener,
        DialogFragmentConfirmacionVideo.DialogFragmentConfirmacionVideoListener,
        DialogFragmentNotificacionRankingSemanal.DialogFragmentNotificacionRankingSemanalListener,
        GameService.GameServiceListener,
        AdColonyAdListener, AdColonyV4VCListener, AdColonyAdAvailabilityListener {
    // Holds the session. On startup, getTokenActivo decides whether the app goes straight to the
    // game list or to login. Its token and user id are passed to the services and tasks below, and
    // Logout clears it when the server deregistration succeeds.
    public TokenService tokenService = null;
    // Created only after an active token or a successful login, with this activity as its
    // listener. Logout disposes it and sets it to null. Every task that calls it therefore assumes
    // a session exists when it runs.
    GameService gameService;
    GCMService gcmService;
    private Boolean mShowAll = false;
    protected ActionBarActivity _activity;
    private DrawerLayout mDrawerLayout;
    private ListView mDrawerMenu;
    private ActionBarDrawerToggle mDrawerToggle;
    private RelativeLayout mDrawerFondo;
    private ProgressBar mDrawerProgressBar;
    private ProfilePictureView mDrawerFoto;
    private TextView mDrawerNombre;
    private RelativeLayout mDrawerBotonVerVideo;
    ImageView actionBarLogoMina2 = null;
    RelativeLayout actionBarRlTitulo = null;
    TextView actionBarTvTitulo = null;
    ActionBar actionBar;
    SoundPool soundPool;
    // Sound ids returned by SoundPool.load in onCreate. The move task and the game-refresh task
    // pass them to soundPool.play to give audio feedback on the last shot.
    int idSonidoAgua;
    int idSonidoBomba;
    int idSonidoAcierto;
    // Set when availability goes from unavailable to available. AbrirPartidaAsync passes it to the
    // game screen and resets it, so that screen is alerted once per transition.
    boolean mostrarAlertaVideoDisponible;
    // Last availability value reported by AdColony. It gates VerVideo, the video confirmation
    // dialog and the flag passed to the game screen.
    boolean videoAdColonyDisponible;
    // Local database helper. NuevoMensajeAsync asks it whether a pushed chat message is already
    // stored before counting it as new.
    Mina2SQLHelper sqlHelper;

    // Created in InicializarAdColony, which runs on the UI thread, so the runnables posted to it
    // from AdColony callbacks change the drawer button on that thread.
    Handler botonVideoHandler;
    Runnable activarBotonVideoRunnable;
    Runnable ocultarBotonVideoRunnable;
    Runnable mostrarToastVideoVungleCompletoRunnable;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The SDK is initialized before anything else so the AccessToken lookup further down, used
        // for automatic Facebook login, finds the stored token.
        FacebookSdk.sdkInitialize(getApplicationContext());

        setContentView(R.layout.activity_main);
        _activity = this;
        // SignalR requires its Android platform component to be loaded before InicializarSignalR
        // opens any hub connection.
        Platform.loadPlatformComponent(new AndroidPlatformComponent());
        sqlHelper = new Mina2SQLHelper(this);

        actionBar = getSupportActionBar();
        actionBar.setCustomView(R.layout.actionbar_custom);
        actionBar.setDisplayShowTitleEnabled(false);
        actionBar.setDisplayShowCustomEnabled(true);
        actionBar.setDisplayUseLogoEnabled(false);
        actionBar.setElevation(0);

        // The custom action bar's logo, title container and title text are kept in fields so the
        // refreshActionBar overloads can toggle them when screens change.
        View viewActionBar = actionBar.getCustomView();
        actionBarRlTitulo = (RelativeLayout) viewActionBar.findViewById(R.id.actionbar_custom_titulo_lista);
        actionBarRlTitulo.setVisibility(View.VISIBLE);
        actionBarLogoMina2 = (ImageView) viewActionBar.findViewById(R.id.actionbar_custom_logo);
        actionBarTvTitulo = (TextView) viewActionBar.findViewById(R.id.actionbar_custom_titulo_lista_titulo);

        mDrawerBotonVerVideo = (RelativeLayout)findViewById(R.id.drawer_rl_ver_video);
        // The drawer's video button plays the rewarded ad and closes the drawer. Its visibility is
        // switched by the availability runnables that InicializarAdColony creates.
        mDrawerBotonVerVideo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                VerVideo();
                mDrawerLayout.closeDrawers();
            }
        });
        mDrawerMenu = (ListView) findViewById(R.id.drawer_listview);
        mDrawerFondo = (RelativeLayout)findViewById(R.id.drawer_fondo);
        mDrawerProgressBar = (ProgressBar) findViewById(R.id.drawer_progress);
        mDrawerFoto = (ProfilePictureView) findViewById(R.id.drawer_foto_facebook_perfil);
        mDrawerNombre = (TextView)findViewById(R.id.drawer_tv_nombre);
        mDrawerLayout = (DrawerLayout) findViewById(R.id.drawer_layout);
        mDrawerLayout.setDrawerShadow(R.drawable.drawer_shadow, Gravity.START);
        // Every time the drawer opens, the name and photo are reloaded. CargarDrawerAsync only
        // contacts the server when the user name is not yet cached in Mina2Singleton.
        mDrawerToggle = new ActionBarDrawerToggle(this, mDrawerLayout, R.string.abrir_menu, R.string.cerrar_menu){
            public void onDrawerClosed(View view) {}
            public void onDrawerOpened(View drawerView) {
                CargarDrawerAsync accion = new CargarDrawerAsync();
                accion.execute();
            }
        };
        // Tapping the drawer background does nothing on purpose. See the comment inside the
        // listener.
        mDrawerFondo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Consume el toque para que no llegue a las vistas inferiores
            }
        });
        // Both the profile photo and the name in the drawer behave like the MiPerfil menu entry.
        mDrawerFoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpcionMenuClick(OpcionMenu.MiPerfil);
                mDrawerLayout.closeDrawers();
            }
        });
        mDrawerNombre.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                OpcionMenuClick(OpcionMenu.MiPerfil);
                mDrawerLayout.closeDrawers();
            }
        });

        final Resources resources = getResources();
        // The order of these adds is the order of the drawer entries. Each entry carries an
        // OpcionMenu that OpcionMenuClick switches on.
        ArrayList<NavigationItem> OpcionesMenu = new ArrayList<NavigationItem>();
        OpcionesMenu.add(new NavigationItem(OpcionMenu.MiPerfil, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Ranking, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.RankingSemanal, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Ajustes, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Ayuda, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Facebook, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Twitter, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.Contactar, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.CondicionesUso, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.PoliticaPrivacidad, resources));
        OpcionesMenu.add(new NavigationItem(OpcionMenu.CerrarSesion, resources));
        final NavigationAdapter NavAdapter = new NavigationAdapter(this, OpcionesMenu);
        mDrawerMenu.setAdapter(NavAdapter);
        // The tapped position is mapped back through the adapter. A null item is ignored and
        // leaves the drawer open.
        mDrawerMenu.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                NavigationItem item = NavAdapter.getItem(position);
                if(item != null){
                    OpcionMenuClick(item.getOpcion());
                    mDrawerLayout.closeDrawers();
                }
            }
        });
        // Registering the toggle as drawer listener lets the hamburger icon animate and makes
        // onDrawerOpened fire, which loads the drawer profile.
        mDrawerLayout.setDrawerListener(mDrawerToggle);

        // Keeps the drawer indicator and lock mode in step with the back stack (see
        // setActionBarArrowDependingOnFragmentsBackStack). The listener is removed again in
        // onDestroy.
        getSupportFragmentManager().addOnBackStackChangedListener(mOnBackStackChangedListener);

        // Advertising state is fetched whether or not a session exists, because this runs before
        // the token check.
        ActualizarEstadoPublicidadAsync accionPublicidad = new ActualizarEstadoPublicidadAsync();
        accionPublicidad.execute();

        // Volume keys adjust the music stream, the same stream the SoundPool below plays on.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // At most 8 sounds play at once. The three clips are loaded here once and reused by id for
        // the life of the activity.
        soundPool = new SoundPool(8, AudioManager.STREAM_MUSIC, 0);
        idSonidoAcierto = soundPool.load(this, R.raw.acierto, 1);
        idSonidoAgua = soundPool.load(this, R.raw.agua, 2);
        idSonidoBomba = soundPool.load(this, R.raw.bomba, 3);

        gcmService = new GCMService(this);
        tokenService = new TokenService(this);
        // With an active stored token, the full session setup runs: hub connection, GameService,
        // ads, weekly-ranking notification and the game list as root screen. Then come the
        // language sync, the welcome dialogs, an unlocked drawer and the GCM registration check.
        // Login tasks repeat most of this sequence after a successful login.
        if (tokenService.getTokenActivo()) {
            InicializarSignalR();
            gameService = new GameService(tokenService.getToken(), (GameService.GameServiceListener) _activity);
            InicializarAdColony();
            GetNotificacionRankingSemanalAsync getNotificacionRankingSemanal = new GetNotificacionRankingSemanalAsync();
            getNotificacionRankingSemanal.execute();
            // The game list is committed without a back-stack entry so it is the root screen.
            // onBackPressed finishes the activity when it is visible.
            ChangeFragment(new FragmentListaPartidas(), false, FragmentsTags.FRAGMENT_LISTA_PARTIDAS, null);
            ActualizarListaPartidasAsync accion = new ActualizarListaPartidasAsync();
            accion.execute();
            ControlEnviarIdioma();
            ControlAbrirBienvenida();
            SetDrawerNavigationActivo(true);
            VerificarGCM();
        } else {
            // Without an active token, a previous Facebook login is resumed silently when the SDK
            // still holds an access token. Otherwise the login screen is shown with the drawer
            // locked.
            AppConfig config = new AppConfig(this);
            Boolean loginAuto = false;
            if (config.getEsLoginFacebook()) {
                AccessToken token = AccessToken.getCurrentAccessToken();
                if (token != null) {
                    facebookLoginClick(token.getToken());
                    loginAuto = true;
                }
            }
            if (!loginAuto) {
                ChangeFragment(new FragmentLogin(), true, FragmentsTags.FRAGMENT_LOGIN, null);
                SetDrawerNavigationActivo(false);
            }
        }
        // The changelog dialog appears only when this is not the first run and the stored version
        // differs from the current one. On the very first run, the current version is just saved
        // so the dialog is not shown.
        ChangeLog cl = new ChangeLog(this);
        if(!cl.firstRunEver() && !cl.getLastVersion().equals(cl.getThisVersion())) {
            cl.getLogDialog().show();
        } else if(cl.firstRunEver()) {
            cl.updateVersionInPreferences();
        }
        // Opening the activity clears all posted notifications and resets the singleton's
        // notification counter to 0.
        NotificationManager mNotificationManager = (NotificationManager) getSystemService(_activity.NOTIFICATION_SERVICE);
        mNotificationManager.cancelAll();
        Mina2Singleton.getInstance().setNotificacionesCount(0);
        // Passing the launch intent through onNewIntent means an IdPartida extra on it opens that
        // game, exactly as for an intent delivered later.
        onNewIntent(getIntent());
    }

    // Connects only when no hub connection exists or the existing one is Disconnected, so calls
    // from both onCreate and onResume never open a second one. Because onPause disconnects, each
    // resume reconnects. The event subscription is registered inside done, after the connection
    // succeeds.
    private void InicializarSignalR(){
        if (tokenService.getTokenActivo()) {
            final HubConnectionFactory hcf = HubConnectionFactory.getInstance();
            if (hcf.getHubConnection()==null || hcf.getHubConnection().getState() == ConnectionState.Disconnected) {
                Logger logger = new Logger() {
                    @Override
                    public void log(String message, LogLevel level) {
                        System.out.println(message);
                    }
                };
                // The connection is authenticated with the current session token. A later login or
                // resume calls this method again to reconnect.
                SignalRFuture<Void> connect = hcf.connect("https://api.juego.example/", tokenService.getToken());
                connect.done(new Action<Void>() {
                    @Override
                    public void run(Void aVoid) throws Exception {
                        HubProxy proxy = hcf.getGestionJuegoHub();
                        // The hub event carries a game id. The handler runs on a SignalR thread,
                        // so it switches to the UI thread before looking up fragments in
                        // GestionNotificacionActualizarPartda, the same routine the push receiver
                        // uses.
                        proxy.on("notificacionPartidaActualizada", new SubscriptionHandler1<String>() {
                            @Override
                            public void run(final String idPartida) {
                                _activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                    GestionNotificacionActualizarPartda(idPartida);

                                    }
                                });
                            }
                        }, String.class);
                    }
                });
            }
        }
    }

    private void InicializarAdColony(){
        // Ads are configured only for a logged-in user with a non-empty id. That id is given to
        // AdColony as custom id before configure is called.
        if(tokenService != null && !tokenService.getIdUsuario().isEmpty()) {
            botonVideoHandler = new Handler();
            activarBotonVideoRunnable = new Runnable() {
                @Override
                public void run() {
                    mDrawerBotonVerVideo.setVisibility(View.VISIBLE);
                }
            };
            ocultarBotonVideoRunnable = new Runnable() {
                @Override
                public void run() {
                    mDrawerBotonVerVideo.setVisibility(View.GONE);
                }
            };
            // Shows a toast saying coins will arrive soon and clears the video state on the game
            // screen, if that screen is visible.
            mostrarToastVideoVungleCompletoRunnable = new Runnable() {
                @Override
                public void run() {
                    Toast.makeText(_activity, _activity.getResources().getString(R.string.recibiras_monedas_pronto), Toast.LENGTH_SHORT).show();

                    FragmentPartida fragment = ((FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA));
                    if (fragment != null) {
                        if (fragment.isVisible()) {
                            fragment.actualizarEstadoVideo(false, false);
                        }
                    }
                }
            };

            // The app's versionName is sent in the AdColony options string. When the package
            // lookup fails, the version "0.0.0" is sent.
            String version = "0.0.0";
            try {
                PackageInfo pInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                version = pInfo.versionName;
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }

            AdColony.setCustomID(tokenService.getIdUsuario());
            AdColony.configure(this, "version:" + version + ",store:google", "YOUR_ADCOLONY_APP_ID", "YOUR_ADCOLONY_ZONE_ID");
            // This activity is registered for reward and availability callbacks here. onDestroy
            // removes both registrations again.
            AdColony.addV4VCListener(this);
            AdColony.addAdAvailabilityListener(this);
        }
    }

    // FUNCIONES VER VIDEO HAYVIDEO, VERVIDEO y GETMONEDASVIDEO
    private boolean GetHayVideoDisponible(){
        return videoAdColonyDisponible;
    }

    // Does nothing unless AdColony last reported a video as available. The ad reports its reward
    // to onAdColonyV4VCReward through this activity as listener.
    private void VerVideo(){
        if(videoAdColonyDisponible){
            AdColonyV4VCAd ad = new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID").withListener(this);
            ad.show();
            Utilities.trackAnalytics(_activity, R.string.TrackVideo, "Reproduciendo", R.string.TrackAccionAdColony);
        }

    }

    // Builds an ad object for the zone only to read its reward amount, without showing it.
    // onCantidadMonedas returns this amount to the dialog that asks whether to watch a video.
    private int GetMonedasVideo(){
        AdColonyV4VCAd ad = new AdColonyV4VCAd("YOUR_ADCOLONY_ZONE_ID");
        return ad.getRewardAmount();
    }

    // An empty back stack means a root screen: the hamburger shows and the drawer can open. With
    // one or more entries, the indicator becomes a back arrow and the drawer is locked closed. For
    // example, opening a profile from the list pushes one entry and locks the drawer; going back
    // to 0 unlocks it.
    private void setActionBarArrowDependingOnFragmentsBackStack() {
        int backStackEntryCount = getSupportFragmentManager().getBackStackEntryCount();
        mDrawerToggle.setDrawerIndicatorEnabled(backStackEntryCount == 0);
        if (backStackEntryCount==0){
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
        }
    }

    private void OpcionMenuClick(OpcionMenu opcion){
        switch (opcion) {
            // When a VerVideo option arrives and no video is available, only a toast is shown.
            // Playback itself starts from the drawer's separate video button.
            case VerVideo:
                if(!videoAdColonyDisponible){
                    Toast.makeText(_activity, "Actualmente no hay videos disponibles.", Toast.LENGTH_SHORT).show();
                }
                break;
            case MiPerfil:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Mi Perfil", R.string.TrackAccionClick);
                AbrirPerfilAsync accion = new AbrirPerfilAsync();
                // MiPerfil opens the logged-in user's own profile by passing the session's user
                // id.
                accion.execute(tokenService.getIdUsuario());
                break;
            case Ranking:
                AbrirRankingAsync accionRanking = new AbrirRankingAsync();
                accionRanking.execute();
                break;
            case RankingSemanal:
                AbrirRankingSemanalAsync accionRankingSemanal = new AbrirRankingSemanalAsync();
                // true selects the current week. The ranking screens pass false to load the
                // previous week.
                accionRankingSemanal.execute(true);
                break;
            case Ajustes:
                // A new settings screen is pushed only when none is visible, so tapping the entry
                // again does not stack a duplicate.
                FragmentConfiguracion fragment = (FragmentConfiguracion) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CONFIGURACION);
                if(fragment == null || !fragment.isVisible()) {
                    ChangeFragment(new FragmentConfiguracion(), true, FragmentsTags.FRAGMENT_CONFIGURACION, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
                }
                break;
            case Ayuda:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Ayuda", R.string.TrackAccionClick);
                String urlAyuda = getResources().getString(R.string.url_ayuda);
                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlAyuda));
                startActivity(browserIntent);
                break;
            case Contactar:
                // ACTION_SENDTO with a mailto URI limits the chooser to email apps. The subject is
                // prefilled from resources.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", "soporte@juego.example", null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.mail_contacto_asunto_generico));
                startActivity(Intent.createChooser(emailIntent, getString(R.string.enviar_mail)));
                break;
            case CondicionesUso:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Condiciones uso", R.string.TrackAccionClick);
                String urlCondiciones = getResources().getString(R.string.url_condiciones);
                Intent browserIntentC = new Intent(Intent.ACTION_VIEW, Uri.parse(urlCondiciones));
                startActivity(browserIntentC);
                break;
            case PoliticaPrivacidad:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Privacidad", R.string.TrackAccionClick);
                String urlPrivacidad = getResources().getString(R.string.url_privacidad);
                Intent browserIntentP = new Intent(Intent.ACTION_VIEW, Uri.parse(urlPrivacidad));
                startActivity(browserIntentP);
                break;
            case Facebook:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Facebook", R.string.TrackAccionClick);
                Intent facebookIntent;
                try
                {
                    // getPackageInfo throws NameNotFoundException when the Facebook app is absent.
                    // The catch then opens the page in a browser instead of the app URI.
                    this.getPackageManager().getPackageInfo("com.facebook.katana", 0); //Checks if FB is even installed.
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("fb://page/YOUR_FACEBOOK_PAGE_ID")); //Trys to make intent with FB's URI
                    facebookIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                }
                catch (Exception e)
                {
                    facebookIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://facebook.com/juegoejemplo")); //catches and opens a url to the desired page
                }
                startActivity(facebookIntent);
                break;
            case Twitter:
                Utilities.trackAnalytics(_activity, R.string.TrackDrawerNavigation, "Twitter", R.string.TrackAccionClick);
                Intent twitterIntent;
                try
                {
                    // If no installed app handles the twitter scheme, startActivity throws
                    // ActivityNotFoundException. The catch then opens the web profile.
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("twitter://user?screen_name=juegoejemplo"));
                    startActivity(twitterIntent);
                } catch (Exception e)
                {
                    twitterIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("https://twitter.com/juegoejemplo"));
                    startActivity(twitterIntent);
                }
                break;
            case CerrarSesion:
                Utilities.trackAnalytics(this, R.string.TrackDrawerNavigation, "Cerrar session", R.string.TrackAccionClick);
                // LogoutAsync also logs out of Facebook. Local state is cleared only after the
                // server deregistration returns true.
                LogoutAsync accionLogout = new LogoutAsync();
                accionLogout.execute();
                break;
        }
    }
    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Called after state restore so the toggle shows the right indicator state from the first
        // frame.
        mDrawerToggle.syncState();
    }
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        mDrawerToggle.onConfigurationChanged(newConfig);
    }
    // Locks or unlocks the drawer and shows or hides the home button together. The login screens
    // use false so the drawer cannot be opened before a session exists.
    private void SetDrawerNavigationActivo(boolean activo){
        ActionBar actionBar = getSupportActionBar();
        if(activo) {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setHomeButtonEnabled(true);
        } else {
            mDrawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setHomeButtonEnabled(false);
        }
    }

    // Starts the chat-welcome check in the background, then shows the general welcome dialog once.
    // Its preference flag is committed right after the show, so later launches skip it.
    private void ControlAbrirBienvenida(){
        // Cargar bienvenida
        GestionAbrirBienvenidaChatAsync accion = new GestionAbrirBienvenidaChatAsync();
        accion.execute();
        // Obtener si la bienvenida global ya se ha visualizado
        SharedPreferences prefs = getSharedPreferences("MINA2", MODE_PRIVATE);
        Boolean mostrado = prefs.getBoolean("mensaje-bienvenida-mostrado", false);
        if(!mostrado){
            DialogFragmentBienvenido newFragment = new DialogFragmentBienvenido();
            newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_BIENVENIDO);
            SharedPreferences.Editor editor = prefs.edit();
            editor.putBoolean("mensaje-bienvenida-mostrado", true);
            editor.commit();
        }
    }

    // Sends the device language only when a session exists and the code has two letters, and only
    // when it differs from the stored one. For example, device "es" with stored "en" sends "es".
    // SetIdiomaAsync stores it on success, so the next launch sends nothing.
    private void ControlEnviarIdioma(){
        if(this.gameService != null) {
            AppConfig config = new AppConfig(this);
            String idioma = Locale.getDefault().getLanguage();
            if (idioma != null && idioma.length() == 2) {
                if (config.getIdioma() == null || !config.getIdioma().equals(idioma)) {
                    SetIdiomaAsync accion = new SetIdiomaAsync();
                    accion.execute(idioma);
                }
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toggle handles the home button only while its indicator is enabled, which is only
        // when the back stack is empty. Otherwise home acts as back.
        if (mDrawerToggle.isDrawerIndicatorEnabled() && mDrawerToggle.onOptionsItemSelected(item)) {
            return true;
        } else if (item.getItemId() == android.R.id.home) {
            Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
            if (fragment != null) {
                if (fragment.isVisible()) {
                    // From a game, home pops to and including the back-stack entry named with the
                    // list tag, returning to the game list. This holds even if the game was opened
                    // on top of other screens.
                    getSupportFragmentManager().popBackStack(FragmentsTags.FRAGMENT_LISTA_PARTIDAS, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
                    return true;
                }
            }
            // Otherwise one entry is popped at once. If nothing could be popped, the default
            // handling runs.
            if (getSupportFragmentManager().popBackStackImmediate()) {
                return true;
            } else {
                return super.onOptionsItemSelected(item);
            }
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Tears down in this order: singleton cleanup, back-stack listener, view references,
        // AdColony listeners, hub connection, then the SoundPool. CargarDrawerAsync checks
        // mDrawerNombre for null before touching the drawer.
        Mina2Singleton.getInstance().onDestoy();
        getSupportFragmentManager().removeOnBackStackChangedListener(mOnBackStackChangedListener);
        mDrawerLayout = null;
        mDrawerFondo = null;
        mDrawerMenu = null;
        mDrawerToggle = null;
        mDrawerProgressBar = null;
        mDrawerNombre = null;
        mDrawerFoto = null;
        actionBarRlTitulo = null;
        actionBarRlTitulo = null;
        actionBarLogoMina2 = null;
        actionBarTvTitulo = null;
        actionBar = null;
        mDrawerBotonVerVideo = null;
        activarBotonVideoRunnable = null;
        ocultarBotonVideoRunnable = null;
        botonVideoHandler = null;
        AdColony.removeV4VCListener(this);
        AdColony.removeAdAvailabilityListener(this);
        HubConnectionFactory.getInstance().disconnect();
        // Frees the loaded clips. The sound ids above are not played after this point.
        soundPool.release();
        super.onDestroy();
    }

    @Override
    protected void onResume() {
        // Refreshes the singleton's advertising timestamp when more than 60 seconds have passed
        // since the last one. For example, last 1000 and now 1061 gives 61 and refreshes; now 1060
        // gives 60 and does not.
        Calendar c = Calendar.getInstance();
        long segundosActuales = c.getTimeInMillis()/1000;
            if(segundosActuales -Mina2Singleton.getInstance().getSegundosUltimaPublicidad() > 60){
            Mina2Singleton.getInstance().refreshSegundosUltimaPublicidad();
        }
        // Listens for the GCM receive action with priority 2 while the activity is in the
        // foreground, so the receiver runs ahead of lower-priority receivers and can abort them.
        // onPause unregisters it.
        IntentFilter filter = new IntentFilter("com.google.android.c2dm.intent.RECEIVE");
        filter.setPriority(2);
        this.registerReceiver(mBroadcastReceiver, filter);
        super.onResume();
        // After super.onResume, it checks Play Services, resumes AdColony and reconnects the hub
        // that onPause disconnected.
        GCMService.checkPlayServices(this);
        AdColony.resume(this);
        InicializarSignalR();
    }

    // Replaces the single container's content and tags the fragment so the tasks can find it
    // again. When added to the back stack, backStackTag names the entry that popBackStack looks
    // for.
    protected void ChangeFragment(Fragment fragment, Boolean addToBackstack, String tag, String backStackTag) {
        FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
        trans.replace(R.id.fragment_container, fragment, tag);
        if (addToBackstack) {
            // Game screens choose their own entry name. The list tag is used when opened from a
            // visible list, otherwise the game's own tag. The pop to the list entry in
            // onBackPressed and the home handler then returns to the list.
            if(fragment instanceof FragmentPartida){
                FragmentListaPartidas fragmentLista = (FragmentListaPartidas)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
                if(fragmentLista != null && fragmentLista.isVisible()){
                    backStackTag = FragmentsTags.FRAGMENT_LISTA_PARTIDAS;
                } else {
                    backStackTag = tag;
                }
            }
            trans.addToBackStack(backStackTag);
        }
        trans.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_OPEN);
        trans.commit();
    }

    // Registration runs only with Play Services present and no stored registration id for this
    // user. The task receives the user id, the empty id and the session token.
    private void VerificarGCM(){
        if(GCMService.checkPlayServices(this)) {
            String regid = gcmService.getRegistrationId(tokenService.getIdUsuario());
            if (regid.equals("")) {
                GCMService.TareaRegistroGCM tarea = gcmService.new TareaRegistroGCM();
                tarea.execute(tokenService.getIdUsuario(), regid, tokenService.getToken());
            }
        } else {
            Log.i("checkPlayServices", "No se ha encontrado Google Play Services.");
        }
    }

    @Override
    public void emailLoginClick() {
        // The email login screen goes on the back stack so back returns to the login choice
        // screen.
        ChangeFragment(new FragmentLoginEmail(), true, FragmentsTags.FRAGMENT_LOGIN_EMAIL, null);
    }

    @Override
    public void facebookLoginClick(String token) {
        // Also used by onCreate for automatic login when a Facebook token is still stored.
        new LoginFacebookTask().execute(token);
    }

    @Override
    public void verificarEmailClick(String email) {
        LoginEmailAsync accion = new LoginEmailAsync();
        accion.execute(email);
    }

    @Override
    public void loginEmailPasswordClick(String password) {
        LoginEmailPasswordAsync accion = new LoginEmailPasswordAsync();
        accion.execute(password);
    }

    @Override
    public void generarPasswordClick() {
        GenerarPasswordAsync accion = new GenerarPasswordAsync();
        accion.execute();
    }

    @Override
    public boolean listaPartidasOnOptionsItemSelected(MenuItem item) {
        // Lets the list fragment's menu use the same home and drawer handling as the activity.
        return onOptionsItemSelected(item);
    }

    @Override
    public void listaPartidasRankingClick() {
        AbrirRankingAsync accion = new AbrirRankingAsync();
        accion.execute();
    }

    @Override
    public void listaPartidasNuevaPartidaClick() {
        // Opens the new-game screen and loads the suggested and recent opponents into it.
        AbrirYCargarNuevaPartidaAsync accion = new AbrirYCargarNuevaPartidaAsync();
        accion.execute();
    }

    @Override
    public void listaPartidasActualizarListaPartidasAction() {
        ActualizarListaPartidasAsync accion = new ActualizarListaPartidasAsync();
        accion.execute();
    }

    @Override
    public void listaPartidasAbrirClick(String idPartida) {
        AbrirPartidaAsync accion = new AbrirPartidaAsync();
        accion.execute(idPartida);
    }

    @Override
    public void listaPartidasAbrirBorrarFinalizadasClick() {
        // Only asks for confirmation. onBorrarPartidasConfirmacionClick does the deletion.
        DialogFragmentBorrarPartidas newFragment = new DialogFragmentBorrarPartidas();
        newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_BORRAR_PARTIDAS);
    }

    @Override
    public void listaPartidasAbrirPerfilClick(String idUsuario) {
        AbrirPerfilAsync accion = new AbrirPerfilAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void listaPartidasMostrarNotificacionRankingSemanal(NotificacionRankingSemanal notificacion) {
        // The notification is passed to the dialog as a Parcelable argument under the key
        // "notificacion".
        DialogFragmentNotificacionRankingSemanal newFragment = new DialogFragmentNotificacionRankingSemanal();
        Bundle args = new Bundle();
        args.putParcelable("notificacion", notificacion);
        newFragment.setArguments(args);
        newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL);
    }

    @Override
    public void partidaCasillaClick(final Partida partidaAActualizar, int casilla, boolean esBomba) {
        // The game, cell index and bomb flag travel as Object parameters. MarcarCasillaAsync casts
        // them back in the same order.
        MarcarCasillaAsync accion = new MarcarCasillaAsync();
        accion.execute(partidaAActualizar, casilla, esBomba);
    }

    @Override
    public void partidaJugarOtraClick(String idUsuario) {
        // Starts a new game against the given user, and the result is opened with forzarAbrir set.
        NuevaPartidaAsync accion = new NuevaPartidaAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void partidaMostrarAyuda1Click(String idPartida) {
        AbrirAyuda1Async accion = new AbrirAyuda1Async();
        accion.execute(idPartida);
    }

    @Override
    public void partidaMostrarAyuda2Click(String idPartida) {
        AbrirAyuda2Async accion = new AbrirAyuda2Async();
        accion.execute(idPartida);
    }

    @Override
    public void partidaMostrarConfirmacionVideoClick() {
        // The confirmation dialog appears only when a video is available, so tapping does nothing
        // otherwise.
        if(GetHayVideoDisponible()) {
            DialogFragmentConfirmacionVideo newFragment = new DialogFragmentConfirmacionVideo();
            newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_CONFIRMACION_VIDEO);
        }
    }

    @Override
    public void partidaAbrirPerfilClick(String idUsuario) {
        AbrirPerfilAsync accion = new AbrirPerfilAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void partidaCompartirClick() {
        // Fetches the user's profile first, because the game screen's share action needs it.
        GetPerfilYCompartirPartidaAsync accion = new GetPerfilYCompartirPartidaAsync();
        accion.execute();
    }

    @Override
    public void recargarPartidaClick(String idPartida) {
        // Reuses the notification path, which also plays the shot sound when the refreshed game is
        // the one on screen.
        NotificacionGetPartidaYActualizarAsync accion = new NotificacionGetPartidaYActualizarAsync();
        accion.execute(idPartida);
    }

    @Override
    public void abrirChat(String idUsuarioDestino, String nombreUsuarioDestino, String idUsuarioFacebook) {
        // Opens a chat only when no chat screen is visible. The target user's id, name and
        // Facebook id go in as arguments, and the chat's own tag names its back-stack entry.
        FragmentChat fragment = (FragmentChat) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CHAT);
        if (fragment == null || !fragment.isVisible()) {
            fragment = new FragmentChat();
            Bundle args = new Bundle();
            args.putString("idUsuarioDestino", idUsuarioDestino);
            args.putString("idUsuarioFacebook", idUsuarioFacebook);
            args.putString("nombreUsuarioDestino", nombreUsuarioDestino);
            fragment.setArguments(args);
            ChangeFragment(fragment, true, FragmentsTags.FRAGMENT_CHAT, FragmentsTags.FRAGMENT_CHAT);
        }
    }

    @Override
    public void listaNuevaPartidaAbrirPerfilClick(String idUsuario) {
        AbrirPerfilAsync accion = new AbrirPerfilAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void listaNuevaPartidaBuscarClick(String nombre) {
        BuscarOponentesAsync accion = new BuscarOponentesAsync();
        accion.execute(nombre);
    }

    @Override
    public void listaNuevaPartidaIniciarClick(String idUsuario) {
        NuevaPartidaAsync accion = new NuevaPartidaAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void listaNuevaPartidaIniciarFacebookClick(String idFacebook, String nombre, String login) {
        NuevaPartidaAsync accion = new NuevaPartidaAsync();
        // The three-argument form makes NuevaPartidaAsync call the overload that also takes a name
        // and login.
        accion.execute(idFacebook, nombre, login);
    }

    @Override
    public void cambiarPasswordClick(String passwordActual, String passwordNuevo) {
        CambiarPasswordAsync accion = new CambiarPasswordAsync();
        accion.execute(passwordActual, passwordNuevo);
    }

    @Override
    public void cambiarNombreClick(String nuevoNombre) {
        CambiarNombreUsuarioAsync accion = new CambiarNombreUsuarioAsync();
        accion.execute(nuevoNombre);
    }

    @Override
    public void configuracionGetPerfilClick() {
        ConfiguracionGetPerfilAsync accion = new ConfiguracionGetPerfilAsync();
        accion.execute();
    }

    @Override
    public void rankingUsuarioClick(String idUsuario) {
        AbrirPerfilAsync accion = new AbrirPerfilAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void rankingCompletoClick() {
        AbrirRankingCompletoAsync accion = new AbrirRankingCompletoAsync();
        accion.execute();
    }

    @Override
    public void rankingSemanalCambiarSemanaClick(boolean aSemanaActual) {
        AbrirRankingSemanalAsync accionRankingSemanal = new AbrirRankingSemanalAsync();
        accionRankingSemanal.execute(aSemanaActual);
    }

    @Override
    public void rankingCompletoSemanalClick(boolean esSemanaActual) {
        AbrirRankingSemanalCompletoAsync accion = new AbrirRankingSemanalCompletoAsync();
        accion.execute(esSemanaActual);
    }

    @Override
    public void cargarRankingSemanalClick(int ultimaPosicionRankingMostrada, boolean paginarArriba, boolean esSemanaActual) {
        AbrirRankingSemanalCompletoAsync accion = new AbrirRankingSemanalCompletoAsync();
        // The three-value form makes AbrirRankingSemanalCompletoAsync page from the given position
        // instead of loading the first page.
        accion.execute(esSemanaActual,ultimaPosicionRankingMostrada, paginarArriba);
    }

    @Override
    public void rankingCompletoSemanalCambiarSemanaClick(boolean aSemanaActual) {
        AbrirRankingSemanalCompletoAsync accion = new AbrirRankingSemanalCompletoAsync();
        accion.execute(aSemanaActual);
    }

    @Override
    public void cargarRankingClick(int ultimaPosicionRankingMostrada, boolean paginarArriba) {
        AbrirRankingCompletoAsync accion = new AbrirRankingCompletoAsync();
        // Two values make AbrirRankingCompletoAsync page up or down from the last position shown.
        accion.execute(ultimaPosicionRankingMostrada,paginarArriba);
    }

    @Override
    public void perfilNuevaPartidaClick(String idUsuario) {
        NuevaPartidaAsync accion = new NuevaPartidaAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void abrirPerfilClick(String idUsuario) {
        AbrirPerfilAsync accion = new AbrirPerfilAsync();
        accion.execute(idUsuario);
    }

    @Override
    public void onConfirmarToggleBloquearChat() {
        // The chat screen performs the block toggle itself once the dialog confirms it.
        FragmentChat fragment = (FragmentChat)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CHAT);
        if (fragment != null) {
            if (fragment.isVisible()) {
                fragment.ConfirmarBloquearChat();
            }
        }
    }

    @Override
    public void onConfirmarNuevaPartidaChat(boolean confirmado) {
        // Forwards the dialog's answer to the visible new-game screen, which decides whether to
        // start the game.
        FragmentNuevaPartida fragment = (FragmentNuevaPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_NUEVA_PARTIDA);
        if (fragment != null) {
            if (fragment.isVisible()) {
                fragment.confirmarNuevaPartida(confirmado);
            }
        }
    }

    @Override
    public void onAceptarPartida(String idPartida, boolean aceptada) {
        // Accepting also opens the game once the server confirms. Rejecting removes it from the
        // cached list.
        if(aceptada){
            AceptarPartidaAsync accion = new AceptarPartidaAsync();
            accion.execute(idPartida);
        } else {
            RechazarPartidaAsync accion = new RechazarPartidaAsync();
            accion.execute(idPartida);
        }
    }

    @Override
    public void onComprarAyuda1Click(String idPartida, int precio) {
        // The price shown in the dialog is passed along so the game screen can deduct it after
        // activation.
        ComprarAyuda1Async accion = new ComprarAyuda1Async();
        accion.execute(idPartida, precio);
    }

    @Override
    public void onComprarAyuda2Click(String idPartida, int precio) {
        ComprarAyuda2Async accion = new ComprarAyuda2Async();
        accion.execute(idPartida, precio);
    }

    @Override
    public void onBorrarPartidasConfirmacionClick() {
        EliminarPartidasTerminadasAsync accion = new EliminarPartidasTerminadasAsync();
        accion.execute();
    }

    @Override
    public void onVerVideoClick() {
        // The availability check is repeated here because it can change while the confirmation
        // dialog is open.
        if(GetHayVideoDisponible()) {
            VerVideo();
        }
    }

    @Override
    public int onCantidadMonedas() {
        return GetMonedasVideo();
    }

    @Override
    public void onNotificacionRankingSemanalVerRankingClick() {
        AbrirRankingSemanalAsync accionRankingSemanal = new AbrirRankingSemanalAsync();
        // false loads the previous week's ranking.
        accionRankingSemanal.execute(false);
    }

    @Override
    public void onNotificacionRankingSemanalNotificarVisto() {
        // The cached notification is cleared before the server is told it was seen. The result of
        // that call is not inspected.
        Mina2Singleton.getInstance().setNotificacionRankingSemanal(null);
        NotificarNotificacionRankingSemanalVistoAsync accion = new NotificarNotificacionRankingSemanalVistoAsync();
        accion.execute();
    }

    @Override
    public void onNewIntent(Intent intent) {
        // Only an IdPartida extra is acted on. It opens that game exactly like a tap in the list.
        if (intent != null) {
            Bundle extras = intent.getExtras();
            if (extras != null) {
                if(extras.containsKey("IdPartida")){
                    listaPartidasAbrirClick(extras.getString("IdPartida"));
                }
            }
        }
    }

    // Kept in a field so onDestroy can remove the same instance it registered in onCreate.
    private FragmentManager.OnBackStackChangedListener mOnBackStackChangedListener =
            new FragmentManager.OnBackStackChangedListener() {
                @Override
                public void onBackStackChanged() {
                    setActionBarArrowDependingOnFragmentsBackStack();
                }
            };

    final BroadcastReceiver mBroadcastReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                Bundle parametros = intent.getExtras();
                // T carries the notification type as a decimal string. A game alert refreshes the
                // game named by IdPartida. A message alert passes the sender id IU and the message
                // id IM, parsed to an int, to NuevoMensajeAsync.
                if(parametros.containsKey("T")){
                    int tipo = Integer.parseInt(parametros.getString("T"));
                    if(tipo == GCMIntentService.NOTIF_ALERTA_PARTIDA_ID){
                        if(parametros.containsKey("IdPartida")){
                            GestionNotificacionActualizarPartda(parametros.getString("IdPartida"));
                        }
                    } else if (tipo == GCMIntentService.NOTIF_ALERTA_MENSAJE_NUEVO){
                        NuevoMensajeAsync accion = new NuevoMensajeAsync();
                        accion.execute(parametros.getString("IU"),Integer.parseInt(parametros.getString("IM")));
                    }

                    // The receiver is registered with priority 2 for an ordered broadcast, so
                    // aborting here stops delivery to lower-priority receivers while this activity
                    // is resumed. The generic alert is the only type let through.
                    if(tipo != GCMIntentService.NOTIF_ALERTA_GENERICA) {
                        abortBroadcast();
                    }
                }
            }
        }
    };

    @Override
    protected void onPause() {
        // Unregistering here pairs with the registration in onResume. The hub is disconnected
        // while in the background, and onResume reconnects it.
        unregisterReceiver(mBroadcastReceiver);
        HubConnectionFactory.getInstance().disconnect();
        super.onPause();
        AdColony.pause();
    }

    private void GestionNotificacionActualizarPartda(String idPartida){
        // A full game is fetched only when the notified game is the one on screen, so its board
        // and sound can update. In every other case, only the summary row for the list is fetched.
        FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
        if(fragment != null) {
            if (fragment.isVisible()) {
                if (fragment.getIdPartida().equals(idPartida)) {
                    NotificacionGetPartidaYActualizarAsync accion = new NotificacionGetPartidaYActualizarAsync();
                    accion.execute(idPartida);
                } else {
                    NotificacionGetPartidaView1YActualizarAsync accion = new NotificacionGetPartidaView1YActualizarAsync();
                    accion.execute(idPartida);
                }
            } else {
                NotificacionGetPartidaView1YActualizarAsync accion = new NotificacionGetPartidaView1YActualizarAsync();
                accion.execute(idPartida);
            }
        } else {
            NotificacionGetPartidaView1YActualizarAsync accion = new NotificacionGetPartidaView1YActualizarAsync();
            accion.execute(idPartida);
        }
    }

    @Override
    public void onBackPressed() {
        // From a game, back returns to the list. On the list or the login screen, back finishes
        // the activity. Anywhere else, the default back handling pops one entry.
        Fragment fragment = getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
        if (fragment != null && fragment.isVisible()) {
            getSupportFragmentManager().popBackStack(FragmentsTags.FRAGMENT_LISTA_PARTIDAS, getSupportFragmentManager().POP_BACK_STACK_INCLUSIVE);
        } else {
            Fragment fragmentLista = getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            if (fragmentLista != null && fragmentLista.isVisible()) {
                finish();
            } else {
                Fragment fragmentLogin = getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LOGIN);
                if (fragmentLogin != null && fragmentLogin.isVisible()) {
                    finish();
                } else {
                    super.onBackPressed();
                }
            }
        }
    }

    @Override
    public void refreshActionBar(int backgroundColor, boolean logoVisible, boolean titleVisible, int title) {
        // backgroundColor and title are resource ids. Hiding the title also clears its text, so a
        // later show without a new title starts empty.
        actionBar.setBackgroundDrawable(new ColorDrawable(getResources().getColor(backgroundColor)));
        if(logoVisible) {
            actionBarLogoMina2.setVisibility(View.VISIBLE);
        } else {
            actionBarLogoMina2.setVisibility(View.INVISIBLE);
        }
        if(titleVisible) {
            actionBarRlTitulo.setVisibility(View.VISIBLE);
            actionBarTvTitulo.setText(title);
        } else {
            actionBarRlTitulo.setVisibility(View.INVISIBLE);
            actionBarTvTitulo.setText(null);
        }
    }

    @Override
    public void refreshActionBar(String title) {
        actionBarTvTitulo.setText(title);
    }

    // Toggles visibility only, keeping the current background and title text unless the title is
    // hidden.
    @Override
    public void refreshActionBar(boolean logoVisible, boolean titleVisible) {
        if(logoVisible) {
            actionBarLogoMina2.setVisibility(View.VISIBLE);
        } else {
            actionBarLogoMina2.setVisibility(View.INVISIBLE);
        }
        if(titleVisible) {
            actionBarRlTitulo.setVisibility(View.VISIBLE);
        } else {
            actionBarRlTitulo.setVisibility(View.INVISIBLE);
            actionBarTvTitulo.setText(null);
        }
    }

    @Override
    public void onUnauthorized() {
        // Disposed, the service reports no further 401, so one sign-out runs.
        gameService.dispose();
        Logout2Async accion = new Logout2Async();
        accion.execute();
    }

    // Tareas asincronas
    public class SetIdiomaAsync extends AsyncTask<String, Integer, Boolean>{
        @Override
        protected Boolean doInBackground(String... params) {
            String idioma = params[0];
            Boolean resultado = gameService.SetIdioma(idioma);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if(resultado) {
                AppConfig config = new AppConfig(_activity);
                config.setIdioma(Locale.getDefault().getLanguage());
            }
        }
    }

    @Override
    public void onAdColonyAdAttemptFinished(AdColonyAd ad) {
    }

    @Override
    public void onAdColonyAdStarted(AdColonyAd ad) {
    }

    @Override
    public void onAdColonyAdAvailabilityChange(boolean available, String zone_id) {
        // A change from unavailable to available sets the one-shot alert for the next opened game.
        // Button visibility is posted through the handler so it runs on the UI thread.
        if(!GetHayVideoDisponible() && available){
            mostrarAlertaVideoDisponible = true;
        }
        videoAdColonyDisponible = available;
        if(available){
            botonVideoHandler.post(activarBotonVideoRunnable);
        } else {
            botonVideoHandler.post(ocultarBotonVideoRunnable);
        }
    }

    @Override
    public void onAdColonyV4VCReward(AdColonyV4VCReward reward) {
        // Only successful rewards are acted on. One coin uses the singular string and any other
        // amount the plural. A visible game screen adds the coins and clears its video state.
        if(reward.success()){
            int monedas = reward.amount();
            if(monedas == 1) {
                Toast.makeText(_activity, String.format(_activity.getResources().getString(R.string.has_ganado_1_moneda), monedas), Toast.LENGTH_SHORT).show();
            } else {
                Toast.makeText(_activity, String.format(_activity.getResources().getString(R.string.has_ganado_x_monedas), monedas), Toast.LENGTH_SHORT).show();
            }

            FragmentPartida fragment = ((FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA));
            if(fragment != null) {
                if (fragment.isVisible()) {
                    fragment.sumarMonedas(monedas);
                    fragment.actualizarEstadoVideo(false, false);
                }
            }
        }
    }

    // On success, it marks the login as Facebook so the next launch can log in again
    // automatically. It then runs the same setup as an active token in onCreate. A failed result
    // leaves the login screen as it was.
    private class LoginFacebookTask extends AsyncTask<String, Void, Boolean> {
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.identificando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... access_token) {
            return tokenService.LoginFacebook(access_token[0]);
        }

        @Override
        protected void onPostExecute(Boolean results) {
            dialog.cancel();
            if(results) {
                AppConfig config = new AppConfig(_activity);
                config.setEsLoginFacebook(true);
                InicializarSignalR();
                gameService = new GameService(tokenService.getToken(), (GameService.GameServiceListener) _activity);
                InicializarAdColony();
                VerificarGCM();
                // Popping everything to the empty root removes the login screens from the back
                // stack, so back from the list cannot return to them.
                getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                ChangeFragment(new FragmentListaPartidas(), false, FragmentsTags.FRAGMENT_LISTA_PARTIDAS, null);
                ActualizarListaPartidasAsync accion = new ActualizarListaPartidasAsync();
                accion.execute();
                ControlAbrirBienvenida();
                SetDrawerNavigationActivo(true);
            }
        }
    }
    // A true result means the email logs straight in. false means a password is needed, so the
    // password screen is pushed. null, for example a request failure, does nothing.
    public class LoginEmailAsync extends AsyncTask<String, Integer, Boolean>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.verificando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String email = params[0];
            Boolean resultado = tokenService.LoginEmail(email);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado != null) {
                if (resultado) {
                    AppConfig config = new AppConfig(_activity);
                    config.setEsLoginFacebook(false);
                    InicializarSignalR();
                    gameService = new GameService(tokenService.getToken(), (GameService.GameServiceListener) _activity);
                    InicializarAdColony();
                    VerificarGCM();
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ChangeFragment(new FragmentListaPartidas(), false, FragmentsTags.FRAGMENT_LISTA_PARTIDAS, null);
                    ActualizarListaPartidasAsync accion = new ActualizarListaPartidasAsync();
                    accion.execute();
                    ControlAbrirBienvenida();
                    SetDrawerNavigationActivo(true);
                } else {
                    ChangeFragment(new FragmentLoginEmailPassword(), true, FragmentsTags.FRAGMENT_LOGIN_EMAIL_PASSWORD, null);
                }
            }
        }
    }

    public class LoginEmailPasswordAsync extends AsyncTask<String, Integer, Boolean>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.identificando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String password = params[0];
            // Uses the email that tokenService kept from the email step. The password screen is
            // reached only through it.
            Boolean resultado = tokenService.Login(tokenService.getEmail(), password);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado != null) {
                if (resultado) {
                    AppConfig config = new AppConfig(_activity);
                    config.setEsLoginFacebook(false);
                    InicializarSignalR();
                    gameService = new GameService(tokenService.getToken(), (GameService.GameServiceListener) _activity);
                    InicializarAdColony();
                    VerificarGCM();
                    getSupportFragmentManager().popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                    ChangeFragment(new FragmentListaPartidas(), false, FragmentsTags.FRAGMENT_LISTA_PARTIDAS, null);
                    ActualizarListaPartidasAsync accion = new ActualizarListaPartidasAsync();
                    accion.execute();
                    ControlAbrirBienvenida();
                    SetDrawerNavigationActivo(true);
                } else {
                    // A wrong password is reported on the password screen only if it is still
                    // visible.
                    FragmentLoginEmailPassword fragment = (FragmentLoginEmailPassword) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LOGIN_EMAIL_PASSWORD);
                    if(fragment != null && fragment.isVisible()){
                        fragment.mostrarPasswordIncorrecto();
                    }
                }
            }
        }
    }

    // Asks the server to generate a password for the stored email. The password screen shows
    // success or error, and a null result shows nothing.
    public class GenerarPasswordAsync extends AsyncTask<Void, Integer, Boolean>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.generando_password), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean resultado = tokenService.generarPassword(tokenService.getEmail());
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado != null) {
                if (resultado) {
                    FragmentLoginEmailPassword fragment = (FragmentLoginEmailPassword) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LOGIN_EMAIL_PASSWORD);
                    if(fragment != null && fragment.isVisible()){
                        fragment.mostrarPasswordGenerado();
                    }
                } else {
                    FragmentLoginEmailPassword fragment = (FragmentLoginEmailPassword) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LOGIN_EMAIL_PASSWORD);
                    if(fragment != null && fragment.isVisible()){
                        fragment.mostrarErrorPasswordGenerado();
                    }
                }
            }
        }
    }

    // The server answers with an integer code that the settings screen interprets. A null result
    // is not forwarded.
    public class CambiarPasswordAsync extends AsyncTask<String, Integer, Integer>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cambiando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Integer doInBackground(String... params) {
            String passwordActual = params[0];
            String passwordNuevo = params[1];
            Integer resultado = tokenService.cambiarPassword(passwordActual,passwordNuevo);
            return resultado;
        }

        @Override
        protected void onPostExecute(Integer resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentConfiguracion fragment = (FragmentConfiguracion)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CONFIGURACION);
                if (fragment != null && fragment.isVisible()){
                    fragment.respustaCambioPassword(resultado);
                }
            }
        }
    }

    public class CambiarNombreUsuarioAsync extends AsyncTask<String, Integer, Boolean>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cambiando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String nombreUsuario = params[0];
            Boolean resultado = tokenService.cambiarNombreUsuario(nombreUsuario);
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentConfiguracion fragment = (FragmentConfiguracion)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CONFIGURACION);
                if (fragment != null && fragment.isVisible()){
                    fragment.respustaCambioNombreUsuario(resultado);
                }
            }
        }
    }

    // The result is only stored in the singleton. A null result keeps the previous advertising
    // state.
    public class ActualizarEstadoPublicidadAsync extends AsyncTask<Void, Integer, EstadoPublicidad>{
        @Override
        protected EstadoPublicidad doInBackground(Void... params) {
            EstadoPublicidad resultado = PubService.GetEstadoPublicidad();
            return resultado;
        }

        @Override
        protected void onPostExecute(EstadoPublicidad resultado) {
            if(resultado != null) {
                Mina2Singleton.getInstance().setEstadoPublicidad(resultado);
            }
        }
    }

    // Stored in the singleton for the list screen to read. A null result leaves any earlier
    // notification in place.
    public class GetNotificacionRankingSemanalAsync extends AsyncTask<Void, Integer, NotificacionRankingSemanal>{
        @Override
        protected NotificacionRankingSemanal doInBackground(Void... params) {
            NotificacionRankingSemanal resultado = gameService.GetNotificacionesRankingSemanal();
            return resultado;
        }

        @Override
        protected void onPostExecute(NotificacionRankingSemanal resultado) {
            if(resultado != null) {
                    Mina2Singleton.getInstance().setNotificacionRankingSemanal(resultado);
            }
        }
    }

    public class NotificarNotificacionRankingSemanalVistoAsync extends AsyncTask<Void, Integer, Boolean>{
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean resultado = gameService.MarcarNotificacionRankingSemanalVista();
            return resultado;
        }
    }

    // Carries the sender id and message id. It checks the local database under the current user
    // whether that message is already stored, and returns the sender id with the answer.
    public class NuevoMensajeAsync extends AsyncTask<Object, Integer, Object[]>{
        @Override
        protected Object[] doInBackground(Object... params) {
            String idUsuario = (String)params[0];
            Integer idMensaje = (Integer)params[1];
            Object[] resultado = new Object[2];
            resultado[0] = idUsuario;
            if(tokenService != null) {
                resultado[1] = sqlHelper.mensajeExistsByPrimaryKey(tokenService.getIdUsuario(), idUsuario, idMensaje);
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            if(resultado != null) {
                String idUsuario = (String)resultado[0];
                Boolean existeMensaje = (Boolean)resultado[1];
                // Only messages not yet stored count. If the chat with that sender is visible it
                // is refreshed. Otherwise every cached game against that sender gets one more
                // unread message, and a visible game with that rival is marked as having a pending
                // chat.
                if(!existeMensaje && idUsuario != null) {
                    // Fragment is visible?
                    boolean chatAbierto = false;
                    FragmentChat fragment = (FragmentChat) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CHAT);
                    if (fragment != null) {
                        if (fragment.isVisible()) {
                            String idUsuarioRival = fragment.getIdUsuarioDestino();
                            if (idUsuarioRival != null) {
                                if (idUsuarioRival.equals(idUsuario)) {
                                    chatAbierto = true;
                                    fragment.RefrescarChat();
                                }
                            }
                        }
                    }
                    if(!chatAbierto){
                        for (PartidaView1 p : Mina2Singleton.getInstance().getListaPatidas()) {
                            if (p != null) {
                                String idUsuarioPartida = p.getIdUsuario();
                                if (idUsuarioPartida != null) {
                                    if (idUsuarioPartida.equals(idUsuario)) {
                                        Integer numeroMensajes = p.getMensajes();
                                        if (numeroMensajes == null) {
                                            numeroMensajes = 0;
                                        }
                                        // A null counter counts as 0, so the first message gives 1
                                        // and a counter of 3 becomes 4.
                                        p.setMensajes(numeroMensajes + 1);
                                    }
                                }
                            }
                        }
                        FragmentPartida fragmentPartida = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                        if(fragmentPartida != null) {
                            if(fragmentPartida.isVisible()){
                                String idUsuarioRival = fragmentPartida.getIdUsuarioRival();
                                if(idUsuarioRival != null){
                                    if(idUsuarioRival.equals(idUsuario)){
                                        fragmentPartida.marcarChatPendiente();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Started from onUnauthorized. Unlike LogoutAsync, it shows no progress dialog and does not log
    // out of Facebook. Local state is cleared only when the server deregistration returns true.
    public class Logout2Async extends AsyncTask<Void, Integer, Boolean>{
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean resultado = gcmService.desregistrarIdServidorMina2(tokenService.getToken(), tokenService.getIdUsuario());
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if (resultado != null) {
                if(resultado) {
                    tokenService.Logout();
                    HubConnectionFactory.getInstance().disconnect();
                    Mina2Singleton.getInstance().setNombreUsuario(null);
                    Mina2Singleton.getInstance().setIdFacebookUsuario(null);
                    mDrawerNombre.setText(null);
                    mDrawerFoto.setProfileId(null);
                    gameService.dispose();
                    gameService = null;
                    Mina2Singleton.getInstance().listaPartidas = null;
                    SetDrawerNavigationActivo(false);
                    ChangeFragment(new FragmentLogin(), true, FragmentsTags.FRAGMENT_LOGIN, null);
                }
            }
        }
    }

    // Shows a progress dialog and logs out of Facebook, then deregisters this device's push id on
    // the server. The local session, hub, cached names, drawer, GameService and cached list are
    // cleared only on true. On false or null, the user stays logged in.
    public class LogoutAsync extends AsyncTask<Void, Integer, Boolean>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cerrando_sesion), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            LoginManager.getInstance().logOut();
            Boolean resultado = gcmService.desregistrarIdServidorMina2(tokenService.getToken(), tokenService.getIdUsuario());
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if (resultado != null) {
                if(resultado) {
                    tokenService.Logout();
                    HubConnectionFactory.getInstance().disconnect();
                    Mina2Singleton.getInstance().setNombreUsuario(null);
                    Mina2Singleton.getInstance().setIdFacebookUsuario(null);
                    mDrawerNombre.setText(null);
                    mDrawerFoto.setProfileId(null);
                    gameService.dispose();
                    gameService = null;
                    Mina2Singleton.getInstance().listaPartidas = null;
                    SetDrawerNavigationActivo(false);
                    ChangeFragment(new FragmentLogin(), true, FragmentsTags.FRAGMENT_LOGIN, null);
                }
            }
        }
    }

    // The ranking screen is shown before loading so it exists to receive the data, and only if not
    // already visible, so paging does not push duplicates. Two parameters page from a position;
    // none loads the first page with -1 and false.
    public class AbrirRankingCompletoAsync extends AsyncTask<Object, Integer, List<UsuarioRanking>> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentRankingCompleto fragment = (FragmentRankingCompleto) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_COMPLETO);
            if(fragment == null || !fragment.isVisible()) {
                ChangeFragment(new FragmentRankingCompleto(), true, FragmentsTags.FRAGMENT_RANKING_COMPLETO, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected List<UsuarioRanking> doInBackground(Object... params) {
            List<UsuarioRanking> ranking;
            if(params.length == 2) {
                int ultimaPosicionMostradaRanking = (Integer) params[0];
                boolean paginarArriba = (Boolean) params[1];
                ranking = gameService.GetRankingPuntosPaginados(ultimaPosicionMostradaRanking, paginarArriba);
            } else {
                ranking = gameService.GetRankingPuntosPaginados(-1, false);
            }
            return ranking;
        }

        @Override
        protected void onPostExecute(List<UsuarioRanking> resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentRankingCompleto fragment = (FragmentRankingCompleto) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_COMPLETO);
                if (fragment != null) {
                    if (fragment.isVisible()) {
                        fragment.cargarRankingPuntos(resultado);
                    }
                }
            }
        }
    }

    // Opens the summary ranking screen if needed, then loads the points ranking into it when the
    // screen is still visible.
    public class AbrirRankingAsync extends AsyncTask<Void, Integer, List<UsuarioRanking>> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentRanking fragment = (FragmentRanking) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING);
            if(fragment == null || !fragment.isVisible()){
                ChangeFragment(new FragmentRanking(), true, FragmentsTags.FRAGMENT_RANKING, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected List<UsuarioRanking> doInBackground(Void... params) {
            List<UsuarioRanking> ranking = gameService.GetRankingPuntos();
            return ranking;
        }

        @Override
        protected void onPostExecute(List<UsuarioRanking> resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentRanking fragment = (FragmentRanking) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.cargarRankingPuntos(resultado);
                    }
                }
            }
        }
    }

    // The result array holds the week flag at index 0 and the ranking at index 1, so the screen
    // knows which week it received.
    public class AbrirRankingSemanalAsync extends AsyncTask<Boolean, Integer, Object[]> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentRankingSemanal fragment = (FragmentRankingSemanal) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_SEMANAL);
            if(fragment == null || !fragment.isVisible()) {
                ChangeFragment(new FragmentRankingSemanal(), true, FragmentsTags.FRAGMENT_RANKING_SEMANAL, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected Object[] doInBackground(Boolean... params) {
            Object[] resultado = new Object[2];
            resultado[0] = params[0];
            if(params[0]){
                resultado[1] = gameService.GetRankingPuntosSemanaActual();
            } else {
                resultado[1] = gameService.GetRankingPuntosSemanaAnterior();
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 2) {
                FragmentRankingSemanal fragment = (FragmentRankingSemanal) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_SEMANAL);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.cargarRankingPuntos((List<UsuarioRanking>) resultado[1], (Boolean) resultado[0]);
                    }
                }
            }
        }
    }

    // The first parameter is the week flag and three parameters mean paging. Unlike
    // AbrirRankingSemanalAsync, the result puts the ranking at index 0 and the flag at index 1.
    public class AbrirRankingSemanalCompletoAsync extends AsyncTask<Object, Integer, Object[]> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentRankingSemanalCompleto fragment = (FragmentRankingSemanalCompleto) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_SEMANAL_COMPLETO);
            if(fragment == null || !fragment.isVisible()) {
                ChangeFragment(new FragmentRankingSemanalCompleto(), true, FragmentsTags.FRAGMENT_RANKING_SEMANAL_COMPLETO, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            Object[] resultado = new Object[2];
            resultado[1] = params[0];
            if(params.length == 3) {
                int ultimaPosicionMostradaRanking = (Integer) params[1];
                boolean paginarArriba = (Boolean) params[2];
                if ((Boolean) params[0]) {
                    resultado[0] = gameService.GetRankingPuntosSemanaActualPaginados(ultimaPosicionMostradaRanking, paginarArriba);
                } else {
                    resultado[0] = gameService.GetRankingPuntosSemanaAnteriorPaginados(ultimaPosicionMostradaRanking, paginarArriba);
                }
            } else {
                if ((Boolean) params[0]) {
                    resultado[0] = gameService.GetRankingPuntosSemanaActualPaginados(-1, false);
                } else {
                    resultado[0] = gameService.GetRankingPuntosSemanaAnteriorPaginados(-1, false);
                }
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 2) {
                FragmentRankingSemanalCompleto fragment = (FragmentRankingSemanalCompleto) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_RANKING_SEMANAL_COMPLETO);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.cargarRankingPuntos((List<UsuarioRanking>)resultado[0],(Boolean)resultado[1]);
                    }
                }
            }
        }
    }

    // Shows the profile screen at once and fills it when the profile arrives. The same task serves
    // the own profile and any other user's by id.
    public class AbrirPerfilAsync extends AsyncTask<String, Integer, UsuarioPerfil>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentPerfil fragment = (FragmentPerfil) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PERFIL);
            if(fragment == null || !fragment.isVisible()){
                ChangeFragment(new FragmentPerfil(), true, FragmentsTags.FRAGMENT_PERFIL, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected UsuarioPerfil doInBackground(String... params) {
            String idUsuario = params[0];
            UsuarioPerfil perfil = gameService.GetUsuarioPerfil(idUsuario);
            return perfil;
        }

        @Override
        protected void onPostExecute(UsuarioPerfil resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentPerfil fragment = (FragmentPerfil) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PERFIL);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.cargarPerfil(resultado);
                    }
                }
            }
        }
    }

    // Shows the drawer spinner, fetches the own profile only when the name is not cached, stores
    // name and Facebook id in the singleton and then shows the cached values.
    public class CargarDrawerAsync extends AsyncTask<Void, Integer, UsuarioPerfil>{
        @Override
        protected void onPreExecute() {
            mDrawerProgressBar.setVisibility(View.VISIBLE);
            super.onPreExecute();
        }

        @Override
        protected UsuarioPerfil doInBackground(Void... params) {
            // Solo se pide el perfil si aun no se conoce el nombre del usuario
            if(Mina2Singleton.getInstance().getNombreUsuario() == null) {
                return gameService.GetUsuarioPerfil(tokenService.getIdUsuario());
            }
            return null;
        }

        @Override
        protected void onPostExecute(UsuarioPerfil perfil) {
            if(perfil != null) {
                Mina2Singleton.getInstance().setIdFacebookUsuario(perfil.getIdFacebook());
                Mina2Singleton.getInstance().setNombreUsuario(perfil.getNombre());
            }
            // mDrawerNombre is null after onDestroy, so a task finishing after teardown leaves the
            // views alone.
            if(mDrawerNombre != null) {
                mDrawerNombre.setText(Mina2Singleton.getInstance().getNombreUsuario());
                mDrawerFoto.setProfileId(Mina2Singleton.getInstance().getIdFacebookUsuario());
                mDrawerFoto.setCropped(true);
                mDrawerProgressBar.setVisibility(View.GONE);
            }
        }
    }

    // Loads the own profile into the settings screen if it is still visible.
    public class ConfiguracionGetPerfilAsync extends AsyncTask<Void, Integer, UsuarioPerfil>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected UsuarioPerfil doInBackground(Void... params) {
            UsuarioPerfil perfil = gameService.GetUsuarioPerfil(tokenService.getIdUsuario());
            return perfil;
        }

        @Override
        protected void onPostExecute(UsuarioPerfil resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentConfiguracion fragment = (FragmentConfiguracion) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_CONFIGURACION);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.cargarPerfil(resultado);
                    }
                }
            }
        }
    }

    public class GetPerfilYCompartirPartidaAsync extends AsyncTask<Void, Integer, UsuarioPerfil>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected UsuarioPerfil doInBackground(Void... params) {
            UsuarioPerfil perfil = gameService.GetUsuarioPerfil(tokenService.getIdUsuario());
            return perfil;
        }

        @Override
        protected void onPostExecute(UsuarioPerfil resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentPartida fragment = (FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.compartirFacebook(resultado);
                    }
                }
            }
        }
    }

    // Marks the list as loading, fetches all games in the background, sorts them with the date
    // comparator and stores them as the shared cached list that the other tasks update in place.
    public class ActualizarListaPartidasAsync extends AsyncTask<Void, Integer, List<PartidaView1>> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            FragmentListaPartidas fragment = (FragmentListaPartidas) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            if (fragment != null) {
                if (fragment.isVisible()) {
                    fragment.setCargandoLista();
                }
            }
        }

        @Override
        protected List<PartidaView1> doInBackground(Void... params) {
            List<PartidaView1> partidas = gameService.GetPartidas();
            Collections.sort(partidas, Utilities.newPartidaView1ComparatorOrderByFecha());
            Mina2Singleton.getInstance().setListaPatidas(partidas);
            return partidas;
        }

        @Override
        protected void onPostExecute(List<PartidaView1> resultado) {
            FragmentListaPartidas fragment = (FragmentListaPartidas) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            if (fragment != null) {
                if (fragment.isVisible()) {
                    fragment.cargarListaPartidas(resultado);
                }
            }
        }

        @Override
        protected void onCancelled() {
            super.onCancelled();
        }
    }

    // Opens the new-game screen first, then loads suggested opponents into its general list and
    // recent ones into its recent list.
    public class AbrirYCargarNuevaPartidaAsync extends AsyncTask<Void, Integer, EstructuraOponentes> {
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentNuevaPartida fragment = (FragmentNuevaPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_NUEVA_PARTIDA);
            if(fragment == null || !fragment.isVisible()) {
                ChangeFragment(new FragmentNuevaPartida(), true, FragmentsTags.FRAGMENT_NUEVA_PARTIDA, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected EstructuraOponentes doInBackground(Void... params) {
            EstructuraOponentes oponentes = gameService.GetOponentes();
            return oponentes;
        }

        @Override
        protected void onPostExecute(EstructuraOponentes resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentNuevaPartida fragment = (FragmentNuevaPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_NUEVA_PARTIDA);
                if (fragment != null) {
                    if (fragment.isVisible()) {
                        fragment.cargarOponentesTodos(resultado.getSugeridos());
                        fragment.cargarOponentesRecientes(resultado.getRecientes());
                    }
                }
            }
        }
    }

    // Uses a plain non-cancelable progress dialog. It is dismissed after the results replace the
    // general opponent list, and also when the search returns null.
    public class BuscarOponentesAsync extends AsyncTask<String, Integer, List<UsuarioInformacionBasica>>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = new ProgressDialog(_activity);
            dialog.setMessage(getString(R.string.buscando));
            dialog.setCancelable(false);
            dialog.setCanceledOnTouchOutside(false);
            dialog.show();
            super.onPreExecute();
        }

        @Override
        protected List<UsuarioInformacionBasica> doInBackground(String... params) {
            String nombre = params[0];
            List<UsuarioInformacionBasica> oponentes = gameService.GetOponentes(nombre);
            return oponentes;
        }

        @Override
        protected void onPostExecute(List<UsuarioInformacionBasica> resultado) {
            if(resultado != null) {
                FragmentNuevaPartida fragment = (FragmentNuevaPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_NUEVA_PARTIDA);
                if (fragment != null) {
                    if (fragment.isVisible()) {
                        fragment.cargarOponentesTodos(resultado);
                    }
                }
            }
            if (dialog.isShowing()) {
                dialog.dismiss();
            }
        }
    }

    // The parameters choose the call. A null first value starts a game without a target user. One
    // value targets a user id. Three values add a name and login. A created game is merged into
    // the list and opened with forzarAbrir true.
    public class NuevaPartidaAsync extends AsyncTask<String, Integer, Partida>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.creando_partida), 350, false);
        }

        @Override
        protected Partida doInBackground(String... params) {
            String idUsuarioDestino = params[0];
            Partida partida;
            String nombre = null;
            String login = null;
            if(params.length>1){
                nombre = params[1];
                login = params[2];
            }
            if(idUsuarioDestino == null){
                partida = gameService.NuevaPartida();
            } else {
                if(params.length > 1) {
                    partida = gameService.NuevaPartida(idUsuarioDestino, nombre, login);
                } else {
                    partida = gameService.NuevaPartida(idUsuarioDestino);
                }
            }
            return partida;
        }

        @Override
        protected void onPostExecute(Partida resultado) {
            dialog.cancel();
            if(resultado != null){
                ActualizarPartidaAsync accion = new ActualizarPartidaAsync();
                accion.execute(resultado, true);
            }
        }
    }

    // Merges a full game into the cached list, either updating the matching summary row or
    // appending a new one. The list is re-sorted, and the parameters are returned unchanged for
    // onPostExecute.
    public class ActualizarPartidaAsync extends AsyncTask<Object, Integer, Object[]>{
        @Override
        protected Object[] doInBackground(Object... params) {
            Partida partida = (Partida)params[0];
            PartidaView1 partidaEnLista = null;
            for(PartidaView1 p: Mina2Singleton.getInstance().getListaPatidas()){
                if(partida.getIdPartida().equals(p.getIdPartida())){
                    partidaEnLista = p;
                    break;
                }
            }
            if(partidaEnLista != null){
                partidaEnLista.actualizarFromPartida(partida, tokenService.getIdUsuario());
            } else {
                PartidaView1 partidaView1 = new PartidaView1();
                partidaView1.actualizarFromPartida(partida, tokenService.getIdUsuario());
                Mina2Singleton.getInstance().getListaPatidas().add(partidaView1);
            }
            Collections.sort(Mina2Singleton.getInstance().getListaPatidas(), Utilities.newPartidaView1ComparatorOrderByFecha());
            return params;
        }

        @Override
        protected void onPostExecute(Object[] params) {
            Partida partida = (Partida)params[0];
            Boolean forzarAbrir = false;
            // An optional second parameter forces the game open. Callers passing only the game
            // just refresh what is on screen.
            if(params.length==2) {
                forzarAbrir = (Boolean) params[1];
            }
            FragmentListaPartidas fragmentPartidas = (FragmentListaPartidas)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            if (fragmentPartidas != null) {
                if (fragmentPartidas.isVisible()) {
                    fragmentPartidas.cargarListaPartidas(Mina2Singleton.getInstance().getListaPatidas());
                }
            }
            FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
            // A visible game screen is updated when it shows the same game, or when forced.
            // Otherwise a forced game gets a new game screen pushed above the list.
            if(fragment != null && fragment.isVisible()){
                if(fragment.getIdPartida().equals(partida.getIdPartida()) || forzarAbrir) {
                    fragment.actualizarPartida(partida);
                }
            } else if(forzarAbrir){
                if(fragment == null || !fragment.isVisible()){
                    FragmentPartida newFragment = new FragmentPartida();
                    ChangeFragment(newFragment, true, FragmentsTags.FRAGMENT_PARTIDA, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
                    newFragment.actualizarPartida(partida);
                }
            }
        }
    }

    // Same merge as ActualizarPartidaView1Async's full-game counterpart, but with a summary row
    // from a push. The incoming row itself is appended when the game is new, then only the list
    // screen is refreshed.
    public class ActualizarPartidaView1Async extends AsyncTask<PartidaView1, Integer, Void>{
        @Override
        protected Void doInBackground(PartidaView1... params) {
            PartidaView1 partida = params[0];
            PartidaView1 partidaEnLista = null;
            for(PartidaView1 p: Mina2Singleton.getInstance().getListaPatidas()){
                if(partida.getIdPartida().equals(p.getIdPartida())){
                    partidaEnLista = p;
                    break;
                }
            }
            if(partidaEnLista != null){
                partidaEnLista.actualizarFromPartidaView1(partida);
            } else {
                Mina2Singleton.getInstance().getListaPatidas().add(partida);
            }
            Collections.sort(Mina2Singleton.getInstance().getListaPatidas(), Utilities.newPartidaView1ComparatorOrderByFecha());
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            FragmentListaPartidas fragmentPartidas = (FragmentListaPartidas)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            if (fragmentPartidas != null) {
                if (fragmentPartidas.isVisible()) {
                    fragmentPartidas.cargarListaPartidas(Mina2Singleton.getInstance().getListaPatidas());
                }
            }
        }
    }

    // Fetches the full game for a push about the game on screen. Before merging, it plays a sound
    // based on the last shot and the screen's previous state.
    public class NotificacionGetPartidaYActualizarAsync extends AsyncTask<String, Integer, Partida>{
        @Override
        protected Partida doInBackground(String... params) {
            String idPartida = params[0];
            Partida partida = gameService.GetPartida(idPartida);
            return partida;
        }

        @Override
        protected void onPostExecute(Partida resultado) {
            if(resultado != null) {
                FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                if(fragment != null){
                    if(fragment.isVisible()){
                        if(fragment.getIdPartida().equals(resultado.getIdPartida())) {
                            try {
                                // The board character at the last shot decides the sound. R or B
                                // plays the hit sound. Otherwise, a total of both players' bombs
                                // below the screen's remaining count plays the bomb sound, and
                                // anything else plays water. Any exception while reading the board
                                // only skips the sound.
                                String ultimaCasilla = String.valueOf(resultado.getTablero().charAt(resultado.getUltimaTirada()));
                                AppConfig config = new AppConfig(_activity);
                                if (config.getSonido()) {
                                    if (ultimaCasilla.equals("R") || ultimaCasilla.equals("B")) {
                                        soundPool.play(idSonidoAcierto, 1, 1, 0, 0, 1);
                                    } else {
                                        if (resultado.getUsuario1_Bombas() + resultado.getUsuario2_Bombas() < fragment.getBombasTotalesRestantes()) {
                                            soundPool.play(idSonidoBomba, 1, 1, 0, 0, 1);
                                        } else {
                                            soundPool.play(idSonidoAgua, 1, 1, 0, 0, 1);
                                        }
                                    }
                                }
                            } catch (Exception e){
                            }
                        }
                    }
                }
                // The merge runs for every fetched game, even when no game screen is visible, so
                // the list stays current.
                ActualizarPartidaAsync accion = new ActualizarPartidaAsync();
                accion.execute(resultado);
            }
        }
    }

    // Fetches only the summary row for a pushed game that is not on screen, and merges it into the
    // list.
    public class NotificacionGetPartidaView1YActualizarAsync extends AsyncTask<String, Integer, PartidaView1>{
        @Override
        protected PartidaView1 doInBackground(String... params) {
            String idPartida = params[0];
            PartidaView1 partida = gameService.GetPartidaView1(idPartida);
            return partida;
        }

        @Override
        protected void onPostExecute(PartidaView1 resultado) {
            if(resultado != null) {
                ActualizarPartidaView1Async accion = new ActualizarPartidaView1Async();
                accion.execute(resultado);
            }
        }
    }

    public class MarcarCasillaAsync extends AsyncTask<Object, Integer, Partida>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.partida_descrubiendo), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Partida doInBackground(Object... params) {
            PartidaDiferencial partidaDif = null;
            Partida partidaAActualizar = (Partida)params[0];
            int casilla = (int)params[1];
            boolean esBomba = (boolean)params[2];
            // A socket timeout on the move reloads the whole game instead. partidaDif then stays
            // null, so no sound plays and the reloaded game is returned.
            try{
                partidaDif = gameService.MarcarCasilla(partidaAActualizar.getIdPartida(), casilla, esBomba);
            } catch (SocketTimeoutException e){
                partidaAActualizar = gameService.GetPartida(partidaAActualizar.getIdPartida());
            }
            if(partidaDif != null) {
                // Bombas antes de aplicar la jugada
                int bombasAntes = partidaAActualizar.getUsuario1_Bombas() + partidaAActualizar.getUsuario2_Bombas();
                partidaAActualizar.actualizarFromPartidaDiferencial(partidaDif);
                String ultimaCasilla = String.valueOf(partidaAActualizar.getTablero().charAt(partidaAActualizar.getUltimaTirada()));
                AppConfig config = new AppConfig(_activity);
                if(config.getSonido()){
                    if(ultimaCasilla.equals("R") || ultimaCasilla.equals("B")){
                        soundPool.play(idSonidoAcierto,1,1,0,0,1);
                    } else {
                        // Fewer total bombs after the move than before means a bomb sound. For
                        // example, 5 before and 4 after plays bomb; 5 and 5 plays water.
                        if(partidaDif.getUsuario1_Bombas() + partidaDif.getUsuario2_Bombas() < bombasAntes){
                            soundPool.play(idSonidoBomba,1,1,0,0,1);
                        } else {
                            soundPool.play(idSonidoAgua,1,1,0,0,1);
                        }
                    }
                }
            }
            return partidaAActualizar;
        }

        @Override
        protected void onPostExecute(Partida resultado) {
            dialog.cancel();
            // The sending state on the visible game screen is reset whether or not the move
            // succeeded, so the board accepts input again.
            FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
            if(fragment != null) {
                if (fragment.isVisible()) {
                    fragment.actualizarEstadoEnvio(false);
                    fragment.getBombasTotalesRestantes();
                }
            }
            if(resultado != null){
                ActualizarPartidaAsync accion = new ActualizarPartidaAsync();
                accion.execute(resultado);
                // A saved life reported by the move opens the help-2 action dialog after the merge
                // starts.
                if(resultado.getVidaSalvada()){
                    DialogFragmentAyuda2Accion newFragment = new DialogFragmentAyuda2Accion();
                    newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_AYUDA2_ACCION);
                }
            }
        }

        /**
         * Cancellation also resets the sending state, so the board is not left blocked.
         */
        @Override
        protected void onCancelled() {
            super.onCancelled();
            FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
            if(fragment != null) {
                if (fragment.isVisible()) {
                    fragment.actualizarEstadoEnvio(false);
                }
            }
        }
    }

    // Runs the chat-welcome check at most once. The flag is set after the first check whatever the
    // answer, and the dialog shows only when the chat service reports the user as blocked.
    public class GestionAbrirBienvenidaChatAsync extends AsyncTask<Void, Integer, Boolean>{
        SharedPreferences prefs;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // The preferences are fetched in onPreExecute on the UI thread, then read and written
            // in doInBackground.
            prefs = _activity.getSharedPreferences("MINA2", MODE_PRIVATE);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean mostrarBievenida = false;
            Boolean mostrado = prefs.getBoolean("mensaje-bienvenida-chat-mostrado", false);
            if(!mostrado){
                ChatService chatService = new ChatService(tokenService.getToken());
                Boolean bloqueado = chatService.GetUsuarioBloqueado();
                if(bloqueado){
                    mostrarBievenida = true;
                }
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("mensaje-bienvenida-chat-mostrado", true);
                editor.commit();
            }
            return mostrarBievenida;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            if(resultado != null && resultado){
                DialogFragmentBienvenidoChat newFragment = new DialogFragmentBienvenidoChat();
                newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_BIENVENIDO_CHAT);
            }
        }
    }

    // Fetches the coin balance and opens the help-1 dialog with the game id, the user's coins and
    // the help-1 price. Nothing opens if the balance is null.
    public class AbrirAyuda1Async extends AsyncTask<String, Integer, Object[]>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
        }

        @Override
        protected Object[] doInBackground(String... params) {
            Object[] resultado = new Object[2];
            String idPartida = params[0];
            resultado[0] = idPartida;
            Saldo saldo = gameService.GetSaldo();
            resultado[1] = saldo;
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 2) {
                if(resultado[0] != null && resultado[1] != null) {
                    DialogFragmentAyuda1 newFragment = new DialogFragmentAyuda1();
                    Bundle args = new Bundle();
                    args.putString("idPartida", (String)resultado[0]);
                    args.putInt("saldo", ((Saldo)resultado[1]).getMisMonedas());
                    args.putInt("precio", ((Saldo)resultado[1]).getAyuda1());
                    newFragment.setArguments(args);
                    newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_AYUDA1);
                }
            }
        }
    }

    // Same as AbrirAyuda1Async, but the dialog gets the help-2 price.
    public class AbrirAyuda2Async extends AsyncTask<String, Integer, Object[]>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
        }

        @Override
        protected Object[] doInBackground(String... params) {
            Object[] resultado = new Object[2];
            String idPartida = params[0];
            resultado[0] = idPartida;
            Saldo saldo = gameService.GetSaldo();
            resultado[1] = saldo;
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 2) {
                if(resultado[0] != null && resultado[1] != null) {
                    DialogFragmentAyuda2 newFragment = new DialogFragmentAyuda2();
                    Bundle args = new Bundle();
                    args.putString("idPartida", (String)resultado[0]);
                    args.putInt("saldo", ((Saldo)resultado[1]).getMisMonedas());
                    args.putInt("precio", ((Saldo)resultado[1]).getAyuda2());
                    newFragment.setArguments(args);
                    newFragment.show(getSupportFragmentManager(), FragmentsTags.DIALOG_FRAGMENT_AYUDA2);
                }
            }
        }
    }

    // Returns the game id, whether the server activated help 1, and the price. The result is
    // applied only if the visible game is still that game, since the user may have moved on while
    // the request ran.
    public class ComprarAyuda1Async extends AsyncTask<Object, Integer, Object[]>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            Object[] resultado = new Object[3];
            String idPartida = (String)params[0];
            Integer precio = (Integer)params[1];
            resultado[0] = idPartida;
            resultado[1] = gameService.ActivarAyuda1(idPartida);
            resultado[2] = precio;
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 3) {
                if(resultado[0] != null && resultado[1] != null && resultado[2] != null){
                    String idPartida = (String)resultado[0];
                    boolean activa = (boolean)resultado[1];
                    int precio = (int)resultado[2];
                    FragmentPartida fragment = (FragmentPartida)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                    if(fragment != null){
                        if(fragment.isVisible() && fragment.getIdPartida().equals(idPartida)) {
                            fragment.activarAyuda1(activa, precio);
                        }
                    }
                }
            }
        }
    }

    // Help-2 counterpart of ComprarAyuda1Async, with the same check that the visible game still
    // matches.
    public class ComprarAyuda2Async extends AsyncTask<Object, Integer, Object[]>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
        }

        @Override
        protected Object[] doInBackground(Object... params) {
            Object[] resultado = new Object[3];
            String idPartida = (String)params[0];
            int precio = (Integer)params[1];
            resultado[0] = idPartida;
            resultado[1] = gameService.ActivarAyuda2(idPartida);
            resultado[2] = precio;
            return resultado;
        }

        @Override
        protected void onPostExecute(Object[] resultado) {
            dialog.cancel();
            if(resultado != null && resultado.length == 3) {
                if(resultado[0] != null && resultado[1] != null && resultado[2] != null) {
                    String idPartida = (String) resultado[0];
                    boolean activa = (boolean) resultado[1];
                    int precio = (int)resultado[2];
                    FragmentPartida fragment = (FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                    if (fragment != null) {
                        if (fragment.isVisible() && fragment.getIdPartida().equals(idPartida)) {
                            fragment.activarAyuda2(activa, precio);
                        }
                    }
                }
            }
        }
    }

    // When the server confirms the deletion, finished games are removed from the cached list as
    // well. The list screen is then redrawn from it.
    public class EliminarPartidasTerminadasAsync extends AsyncTask<Void, Integer, Boolean>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.eliminando_partidas_terminadas), 350, false);
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            Boolean resultado = gameService.EliminarPartidasTerminadas();
            if(resultado) {
                // Finished rows are collected first and removed with removeAll afterwards, because
                // removing while iterating over the list throws ConcurrentModificationException.
                ArrayList<PartidaView1> partidasEliminadas = new ArrayList<PartidaView1>();
                for (PartidaView1 p : Mina2Singleton.getInstance().getListaPatidas()) {
                    if (p.getFinalizada()) {
                        partidasEliminadas.add(p);
                    }
                }
                Mina2Singleton.getInstance().getListaPatidas().removeAll(partidasEliminadas);
            }
            return resultado;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado){
                FragmentListaPartidas fragmentPartidas = (FragmentListaPartidas)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
                if(fragmentPartidas != null){
                    if(fragmentPartidas.isVisible()){
                        fragmentPartidas.cargarListaPartidas(Mina2Singleton.getInstance().getListaPatidas());
                    }
                }
            }
        }
    }

    // The rejected game's row is removed from the cached list only when the server reports it
    // removed.
    public class RechazarPartidaAsync extends AsyncTask<String, Integer, Boolean>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.rechazando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected Boolean doInBackground(String... params) {
            Boolean eliminada = false;
            String idPartida = params[0];
            eliminada = gameService.RechazarPartida(idPartida);
            if(eliminada){
                PartidaView1 partidaEnLista = null;
                for(PartidaView1 p: Mina2Singleton.getInstance().getListaPatidas()){
                    if(idPartida.equals(p.getIdPartida())){
                        partidaEnLista = p;
                        break;
                    }
                }
                if(partidaEnLista != null) {
                    Mina2Singleton.getInstance().getListaPatidas().remove(partidaEnLista);
                }
            }
            return eliminada;
        }

        @Override
        protected void onPostExecute(Boolean resultado) {
            dialog.cancel();
            if(resultado != null) {
                if (resultado) {
                    FragmentListaPartidas fragmentPartidas = (FragmentListaPartidas)getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
                    if(fragmentPartidas != null){
                        if(fragmentPartidas.isVisible()){
                            fragmentPartidas.cargarListaPartidas(Mina2Singleton.getInstance().getListaPatidas());
                        }
                    }
                }
            }
        }
    }

    // On acceptance, the cached row is marked accepted and its accept button hidden, and the id is
    // returned so onPostExecute opens the game. A refusal from the server returns null and opens
    // nothing.
    public class AceptarPartidaAsync extends AsyncTask<String, Integer, String>{
        private ProgressDialog dialog;
        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.aprovando), 350, false);
            super.onPreExecute();
        }

        @Override
        protected String doInBackground(String... params) {
            Boolean aceptada = false;
            String idPartida = params[0];
            aceptada = gameService.AceptarPartida(idPartida);
            if(aceptada){
                for(PartidaView1 p: Mina2Singleton.getInstance().getListaPatidas()){
                    if(idPartida.equals(p.getIdPartida())){
                        p.setAceptada(true);
                        p.setMostrarAceptar(false);
                        break;
                    }
                }
                return idPartida;
            } else {
                return null;
            }
        }

        @Override
        protected void onPostExecute(String resultado) {
            dialog.cancel();
            if(resultado != null) {
                AbrirPartidaAsync accion = new AbrirPartidaAsync();
                accion.execute(resultado);
            }
        }
    }

    // Pushes the game screen before loading so it can receive the game. When the game arrives, the
    // screen gets the current video availability and the pending alert.
    public class AbrirPartidaAsync extends AsyncTask<String, Integer, Partida>{
        private ProgressDialog dialog;

        @Override
        protected void onPreExecute() {
            dialog = DelayedProgressDialog.show(_activity, null, getString(R.string.cargando), 350, false);
            super.onPreExecute();
            FragmentPartida fragment = (FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
            if(fragment == null || !fragment.isVisible()){
                ChangeFragment(new FragmentPartida(), true, FragmentsTags.FRAGMENT_PARTIDA, FragmentsTags.FRAGMENT_LISTA_PARTIDAS);
            }
        }

        @Override
        protected Partida doInBackground(String... params) {
            String idPartida = params[0];
            Partida partida = gameService.GetPartida(idPartida);
            return partida;
        }

        @Override
        protected void onPostExecute(Partida resultado) {
            dialog.cancel();
            if(resultado != null) {
                FragmentPartida fragment = (FragmentPartida) getSupportFragmentManager().findFragmentByTag(FragmentsTags.FRAGMENT_PARTIDA);
                if(fragment != null){
                    if(fragment.isVisible()) {
                        fragment.actualizarPartida(resultado);
                        fragment.actualizarEstadoVideo(GetHayVideoDisponible(), mostrarAlertaVideoDisponible);
                        // The alert is cleared once delivered, so only the first game opened after
                        // a video becomes available shows it.
                        mostrarAlertaVideoDisponible = false;
                    }
                }
            }
        }
    }
    // Fin tareas asincronas
}
