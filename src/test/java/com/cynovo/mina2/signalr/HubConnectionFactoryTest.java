/*
 * Checks that a hub event reaches a subscribed handler. The rival connects through the shared
 * HubConnectionFactory and subscribes once the connection is done. When the server shows him
 * online, the creator starts a game against him, and the game's id must arrive in his handler.
 */
package com.cynovo.mina2.signalr;

import com.cynovo.mina2.Harness;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.After;
import org.junit.Test;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import microsoft.aspnet.signalr.client.hubs.SubscriptionHandler1;

import static org.junit.Assert.assertEquals;

public class HubConnectionFactoryTest extends Harness {

    @After
    public void desconectar() {
        // The factory is one shared instance, so each test disconnects it to leave no open
        // connection for the next.
        HubConnectionFactory.getInstance().disconnect();
    }

    @Test
    public void eventoDelHubLlegaAlManejador() throws Exception {
        TokenService a = entrar("ana@correo.example");
        TokenService b = entrar("beto@correo.example");
        final BlockingQueue<String> recibidos = new LinkedBlockingQueue<>();
        final HubConnectionFactory hcf = HubConnectionFactory.getInstance();
        hcf.connect("https://api.juego.example/", b.getToken()).done(v ->
                hcf.getGestionJuegoHub().on("notificacionPartidaActualizada", new SubscriptionHandler1<String>() {
                    @Override
                    public void run(String idPartida) {
                        recibidos.add(idPartida);
                    }
                }, String.class));
        GameService juegoA = new GameService(a.getToken(), null);
        // Polls the creator's suggested opponents until the rival shows connection state 1, so the
        // game is created only once the server counts him online.
        waitFor("B online", () -> {
            for (UsuarioInformacionBasica u : juegoA.GetOponentes().getSugeridos())
                if (u.getIdUsuario().equals(b.getIdUsuario())) return u.getEstadoConexion() == 1;
            return false;
        });

        Partida p = juegoA.NuevaPartida(b.getIdUsuario());
        // poll gives null after 10 seconds with no event, which fails this comparison.
        assertEquals(p.getIdPartida(), recibidos.poll(10, TimeUnit.SECONDS));
    }
}
