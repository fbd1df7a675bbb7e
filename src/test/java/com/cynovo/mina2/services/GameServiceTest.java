/*
 * Plays one side of a new game against the server. Each returned diff is applied to the local
 * copy, which must then match a fresh fetch of the game in board, counts and turn. The test then
 * counts unauthorized answers: the listener given to GameService bumps a counter once for each
 * 401.
 */
package com.cynovo.mina2.services;

import com.cynovo.mina2.Harness;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.PartidaDiferencial;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GameServiceTest extends Harness {

    @Test
    public void jugadasYNoAutorizado() throws Exception {
        TokenService a = entrar("ana@correo.example");
        TokenService b = entrar("beto@correo.example");
        AtomicInteger avisos = new AtomicInteger();
        GameService juego = new GameService(a.getToken(), avisos::incrementAndGet);

        Partida p = juego.NuevaPartida(b.getIdUsuario());
        assertNotNull(p);
        assertEquals(b.getIdUsuario(), p.getIdUsuario2());
        assertEquals(1, p.getTurno());
        // The creator's moves, cell by cell, until the turn passes; each diff must rebuild the server's board.
        for (int c = 0; p.getTurno() == 1 && !p.getFinalizada(); c++) {
            // Only blank cells are marked; a cell already revealed by an earlier diff is skipped.
            if (p.getTablero().charAt(c) != ' ') continue;
            PartidaDiferencial dif = juego.MarcarCasilla(p.getIdPartida(), c, false);
            assertNotNull("move on " + c, dif);
            p.actualizarFromPartidaDiferencial(dif);
            Partida servidor = juego.GetPartida(p.getIdPartida());
            assertEquals(servidor.getTablero(), p.getTablero());
            assertEquals(servidor.getUsuario1_Minas(), p.getUsuario1_Minas());
            assertEquals(servidor.getMinas(), p.getMinas());
            assertEquals(servidor.getTurno(), p.getTurno());
            assertEquals(servidor.getUsuario2_Bombas_Permiso(), p.getUsuario2_Bombas_Permiso());
        }
        // The valid token drew no 401 during the whole loop.
        assertEquals(0, avisos.get());
        // Each answer whose body goes unread frees its connection: more of them than the client's two per host all get their answer.
        for (int i = 0; i < 3; i++) assertTrue(juego.MarcarNotificacionRankingSemanalVista());

        GameService caducado = new GameService("token-caducado", avisos::incrementAndGet);
        assertNull(caducado.GetPartida(p.getIdPartida()));
        assertTrue(caducado.GetPartidas().isEmpty());
        // Two calls with a token the server rejects: one gives null, the other an empty list, and
        // each adds one to the counter.
        assertEquals("each 401 reaches the listener", 2, avisos.get());
        // Two more rejected calls take the count from 2 to 4.
        for (int i = 0; i < 2; i++) assertNull(caducado.GetSaldo());
        assertEquals("so do more of them than the client's two connections per host", 4, avisos.get());
    }
}
