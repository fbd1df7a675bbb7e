/*
 * Feeds GCM pushes into the app the way the platform delivers them and checks what each message
 * type does. The push helper sends the broadcast, lets the receiver run on the main looper, then
 * runs any service it started. With the app in front, types 1 and 5 update the list in place; in
 * the background, types 1 to 4 each post one notification, and none while notifications are off in
 * AppConfig. The test then taps those notifications to check which game they open. It ends by
 * checking that the device record is removed from the server on sign-out even after its local
 * expiry has passed.
 */
package com.cynovo.mina2;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.fragments.FragmentPartida;
import com.cynovo.mina2.gcm.GCMIntentService;
import com.cynovo.mina2.gcm.GCMService;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;
import com.cynovo.mina2.signalr.HubConnectionFactory;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class PushTest extends Apoyo {

    /** A push as GCM delivers it: the ordered broadcast, then the service that the app's receiver starts. */
    static Intent push(String... claveValor) {
        Application app = RuntimeEnvironment.getApplication();
        Intent i = new Intent("com.google.android.c2dm.intent.RECEIVE");
        // The arguments are taken in key-value pairs, so there must be an even number of them,
        // because claveValor[n + 1] is always read.
        for (int n = 0; n < claveValor.length; n += 2) i.putExtra(claveValor[n], claveValor[n + 1]);
        app.sendOrderedBroadcast(i, null);
        // Idling the main looper lets the ordered broadcast reach the app's receiver before the
        // test looks for a started service.
        shadowOf(Looper.getMainLooper()).idle();
        Intent servicio = shadowOf(app).getNextStartedService();
        // The started intent service is run at once on this thread, so its notifications exist
        // when push returns; push returns null when no service was started.
        if (servicio != null) Robolectric.buildIntentService(GCMIntentService.class, servicio).create().handleIntent();
        return servicio;
    }

    @Test
    public void pushesDeCadaTipo() throws Exception {
        TokenService tsRival = entrar("rival@example.org");
        String rival = tsRival.getIdUsuario();
        TokenService ana = entrar("ana@example.org");
        GameService gs = new GameService(ana.getToken(), null);
        String p = gs.NuevaPartida(rival).getIdPartida(), perdida = gs.NuevaPartida(rival).getIdPartida();
        agua(gs, p);
        ActivityController<MainActivity> c = startMain();
        MainActivity main = c.get();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        // The device registered at sign-in, on the server and on the device.
        GCMService gcm = new GCMService(main);
        // This is the server's live set, so it is read again after sign-out at the end of the
        // test.
        Set<?> dispositivos = (Set<?>) enServidor(ana.getIdUsuario(), "dispositivos");
        waitFor("the device registered", () -> dispositivos.contains(gcm.getRegistrationId(ana.getIdUsuario())));

        // In front: type 1 refreshes the list (the hub is down here), type 5 counts the unread message; neither notifies.
        HubConnectionFactory.getInstance().disconnect();
        GameService gsRival = new GameService(tsRival.getToken(), null);
        gsRival.AceptarPartida(p);
        agua(gsRival, p);
        // Both in-front pushes return null: no service is started, so nothing can post a
        // notification.
        assertNull(push("T", "1", "IdPartida", p, "Aceptada", "true", "MiTurno", "true", "NombreRival", "rival"));
        waitFor("the list refreshed", () -> grupo(main, p) == EstadoPartida.MI_TURNO);
        assertNull(push("T", "5", "IU", rival, "IM", "1"));
        PartidaView1 enLista = Mina2Singleton.getInstance().getListaPatidas().get(0);
        waitFor("the unread message counted", () -> enLista.getMensajes() == 1);

        // In the background each type 1-4 becomes its notification, none while they are off.
        c.pause();
        ShadowNotificationManager avisos = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        String[][] tipos = {
                {"T", "1", "IdPartida", p, "Aceptada", "true", "MiTurno", "true", "NombreRival", "rival"},
                {"T", "2", "Id", perdida, "P1", "3", "P2", "26", "NR", "rival"},
                {"T", "3", "Id", p, "D", "2", "NR", "rival"},
                {"T", "4", "TI", "Aviso", "ME", "Hola", "CI", "Mina2"}};
        // The same four pushes are sent with notifications off and then on: the first round must
        // post nothing and the second exactly one notification per type.
        new AppConfig(main).setNotificaciones(false);
        for (String[] t : tipos) push(t);
        assertEquals(0, avisos.size());
        new AppConfig(main).setNotificaciones(true);
        for (String[] t : tipos) push(t);
        assertEquals(4, avisos.size());
        Set<String> titulos = new HashSet<>();
        // Titles are compared as a set, so the order of the notifications does not matter.
        for (Notification n : avisos.getAllNotifications()) titulos.add(n.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals(new HashSet<>(Arrays.asList(main.getString(R.string.notificacion_titulo_es_tu_turno), main.getString(R.string.notificacion_titulo_perdida),
                main.getString(R.string.notificacion_titulo_partidas_apunto_caduca), "Aviso")), titulos);

        // Each tapped notification opens what it shows: the generic one no game, each game's one that game.
        avisos.getNotification("Aviso", GCMIntentService.NOTIF_ALERTA_GENERICA).contentIntent.send();
        assertFalse(shadowOf(main).getNextStartedActivity().hasExtra("IdPartida"));
        avisos.getNotification(perdida, GCMIntentService.NOTIF_ALERTA_PARTIDA_PERDIDA_ID).contentIntent.send();
        assertEquals(perdida, shadowOf(main).getNextStartedActivity().getStringExtra("IdPartida"));
        avisos.getNotification(GCMIntentService.NOTIF_ALERTA_PARTIDA_ID).contentIntent.send();
        // The intent from the tapped notification is delivered to the running activity as a new
        // intent and then resumed, as a second launch would be.
        c.newIntent(shadowOf(main).getNextStartedActivity()).resume();
        esperarPantalla(main, "FRAGMENT_PARTIDA");
        FragmentPartida partida = (FragmentPartida) visible(main, "FRAGMENT_PARTIDA");
        waitFor("the game loaded", () -> partida.getIdPartida().equals(p));

        // Signed out once the device's record has run out (six days on), the device still leaves the server.
        String regId = gcm.getRegistrationId(ana.getIdUsuario());
        // A zero expiry time marks the local registration record as already expired.
        new ObscuredSharedPreferences(main, main.getSharedPreferences("gcm_data", Context.MODE_PRIVATE)).edit().putLong("onServerExpirationTimeMs", 0).commit();
        assertTrue(gcm.desregistrarIdServidorMina2(ana.getToken(), ana.getIdUsuario()));
        assertFalse(dispositivos.contains(regId));
    }
}
