/*
 * Checks that moves the rival makes through its own GameService reach a running MainActivity over
 * the SignalR hub. Two games are set up with the rival. A move in the open game must change the
 * turn text on the game screen. A move in the other game must update that game's summary in
 * Mina2Singleton's list, and then its group once the list is shown again.
 */
package com.cynovo.mina2;

import android.widget.TextView;

import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.fragments.FragmentPartida;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;
import com.cynovo.mina2.signalr.HubConnectionFactory;

import org.junit.Test;

import microsoft.aspnet.signalr.client.ConnectionState;

import static org.junit.Assert.assertEquals;

public class HubTest extends Apoyo {

    @Test
    public void jugadaDelRivalLlegaPorElHub() throws Exception {
        TokenService tsRival = entrar("rival@example.org");
        TokenService ana = entrar("ana@example.org");
        // One service per account, so the test can play as the rival against the server while the
        // app runs as the account signed in last.
        GameService gs = new GameService(ana.getToken(), null), gsRival = new GameService(tsRival.getToken(), null);
        String abierta = gs.NuevaPartida(tsRival.getIdUsuario()).getIdPartida(), otra = gs.NuevaPartida(tsRival.getIdUsuario()).getIdPartida();
        agua(gs, abierta);
        agua(gs, otra);
        MainActivity main = start();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        // Waits for the hub to connect before the rival acts, so the rival's moves happen while
        // the app is connected.
        waitFor("the hub connected", () -> HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connected);
        EnJuego.abrirPartida(main, abierta);
        esperarPantalla(main, "FRAGMENT_PARTIDA");
        FragmentPartida partida = (FragmentPartida) visible(main, "FRAGMENT_PARTIDA");
        TextView estado = (TextView) main.findViewById(R.id.fragment_partida_tv_estado);
        // The fragment may be visible before it has loaded. The matching id confirms that the
        // screen belongs to the opened game before the turn text is read.
        waitFor("the game loaded", () -> partida.getIdPartida().equals(abierta));
        assertEquals(main.getString(R.string.partida_su_turno, "rival"), estado.getText().toString());

        // The rival accepts and plays: the server's hub stream brings it to the open game.
        gsRival.AceptarPartida(abierta);
        agua(gsRival, abierta);
        waitFor("the rival's move on screen", () -> estado.getText().toString().equals(main.getString(R.string.partida_tu_turno)));

        // A move in the other game refreshes its entry of the list.
        gsRival.AceptarPartida(otra);
        agua(gsRival, otra);
        waitFor("the other game's summary", () -> {
            // Polls the cached list in Mina2Singleton, which the hub update changes while the game
            // screen is still in front.
            for (PartidaView1 p : Mina2Singleton.getInstance().getListaPatidas()) if (p.getIdPartida().equals(otra)) return p.getEsMiTurno();
            return false;
        });
        // Back on the list, the other game is expected under the MI_TURNO group, built from that
        // updated cache.
        main.onBackPressed();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        assertEquals(EstadoPartida.MI_TURNO, grupo(main, otra));
    }
}
