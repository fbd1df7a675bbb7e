/*
 * Checks what the app shows at start. When signed out it shows the login screen. A splash screen
 * recreated while its loading is held must start the next activity only once. When signed in it
 * shows the server's games, grouped by state.
 */
package com.cynovo.mina2;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

public class StartTest extends Harness {

    @Test
    public void signedOutStartShowsLogin() {
        MainActivity main = start();
        waitFor("the login screen", () -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN") != null);
        assertNotNull(main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LOGIN"));
    }

    @Test
    public void aSplashMadeAgainWhileLoadingOpensTheAppOnce() {
        CountDownLatch espera = detenerTareas();
        ActivityController<SplashActivity> splash = Robolectric.buildActivity(SplashActivity.class).setup();
        // The splash is recreated while its loading is held, so both instances are waiting when
        // the latch is released.
        splash.recreate();
        espera.countDown();
        waitFor("the splash to close", splash.get()::isFinishing);
        assertNotNull(shadowOf(splash.get()).getNextStartedActivity());
        // A second started activity must not exist, so the app opened once.
        assertNull(shadowOf(splash.get()).getNextStartedActivity());
    }

    @Test
    public void signedInStartShowsTheServersGames() {
        String rival = entrar("rival@example.org").getIdUsuario();
        TokenService yo = entrar("yo@example.org");
        // The rival has not accepted the game, so it must be the list's only group, waiting for
        // approval.
        String id = new GameService(yo.getToken(), null).NuevaPartida(rival).getIdPartida();

        MainActivity main = start();
        waitFor("the games list", () -> main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LISTA_PARTIDAS") != null
                && main.getSupportFragmentManager().findFragmentByTag("FRAGMENT_LISTA_PARTIDAS").isVisible());
        ExpandableListAdapter lista = ((ExpandableListView) main.findViewById(R.id.fragment_lista_partidas_elv_partidas)).getExpandableListAdapter();
        assertEquals(1, lista.getGroupCount());
        assertEquals(EstadoPartida.ESPERANDO_APROBACION, lista.getGroup(0));
        PartidaView1 partida = (PartidaView1) lista.getChild(0, 0);
        assertEquals(id, partida.getIdPartida());
        assertEquals("rival", partida.getNombre());
    }
}
