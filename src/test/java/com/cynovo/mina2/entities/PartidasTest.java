/*
 * Checks the game entities with no server. It covers how a Partida applies a PartidaDiferencial to
 * its board and counters, who wins from the mine counts and the turn, and which list group a
 * PartidaView1 falls in. The helper diff builds the JSON each diff is read from.
 */
package com.cynovo.mina2.entities;

import com.cynovo.mina2.Mina2TestRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The game rules that the game screen and the games list take from the entities. */
@RunWith(Mina2TestRunner.class)
public class PartidasTest {

    /**
     * M is set so that it and the two players' counts add to 51; with u1m = 1 and u2m = 0 it is
     * 50.
     */
    static PartidaDiferencial diff(String tablero, int u1m, int u2m, int turno) throws Exception {
        return new PartidaDiferencial(new JSONObject().put("Id", "7").put("U1M", u1m).put("U1B", 1).put("U2M", u2m)
                .put("U2B", 1).put("T", tablero).put("M", 51 - u1m - u2m).put("Turno", turno).put("UT", 3)
                .put("FUM", "2024-05-01T10:00").put("A", true).put("F", false).put("MM", 0));
    }

    @Test
    public void diferencialSobreElTablero() throws Exception {
        Partida p = new Partida();
        p.setTurno(1);
        p.setAyuda1(true);
        p.setMisMonedas(90);
        String blanco = p.getTablero();

        // The board field reads as start index, dash, text: "3-R12" writes R, 1 and 2 over cells
        // 3, 4 and 5 and leaves every other cell as it was.
        p.actualizarFromPartidaDiferencial(diff("3-R12", 1, 0, 1));
        assertEquals(blanco.substring(0, 3) + "R12" + blanco.substring(6), p.getTablero());
        assertEquals(1, p.getUsuario1_Minas());
        assertFalse(p.getUsuario1_Bombas_Permiso());
        assertTrue(p.getUsuario2_Bombas_Permiso());
        assertTrue("same turn keeps the help", p.getAyuda1());
        assertEquals("no coins in the diff keeps them", 90, p.getMisMonedas());
        assertFalse(p.getVidaSalvada());

        p.actualizarFromPartidaDiferencial(diff("0-1", 1, 0, 1));
        p.actualizarFromPartidaDiferencial(diff("255-2", 1, 0, 2));
        // Cell 0 becomes 1, cells 1 and 2 are still blanks, and "255-2" writes the last cell, so
        // the board keeps its 256 characters.
        assertEquals("1  R12" + blanco.substring(6, 255) + "2", p.getTablero());
        assertEquals(256, p.getTablero().length());
        assertFalse("a new turn drops the help", p.getAyuda1());
        assertEquals(2, p.getTurno());

        String antes = p.getTablero();
        p.actualizarFromPartidaDiferencial(diff("", 1, 0, 2));
        assertEquals(antes, p.getTablero());
        assertTrue("an empty diff is a life saved", p.getVidaSalvada());
    }

    @Test
    public void quienGana() {
        Partida p = new Partida();
        p.setIdUsuario1("1");
        p.setIdUsuario2("2");
        p.setUsuario1_Minas(26);
        p.setUsuario2_Minas(20);
        p.setTurno(1);
        // A count of 26 wins whichever player's turn it is: first player 1 at 26, then player 2 at
        // 26, both with turn 1.
        assertTrue(p.getGanada("1"));
        assertFalse(p.getGanada("2"));
        p.setUsuario1_Minas(10);
        p.setUsuario2_Minas(26);
        assertFalse(p.getGanada("1"));
        assertTrue(p.getGanada("2"));
        // Below 26 mines the game ended on someone's turn: that player lost.
        p.setUsuario2_Minas(12);
        assertFalse(p.getGanada("1"));
        assertTrue(p.getGanada("2"));
    }

    @Test
    public void grupoEnLaLista() {
        PartidaView1 v = new PartidaView1();
        v.setEsMiTurno(true);
        v.setFinalizada(true);
        // Finalizada outranks the turn flag; only when neither holds does aceptada choose between
        // the rival's turn and waiting for approval.
        assertEquals(EstadoPartida.FINALIZADA, v.getEstado());
        v.setFinalizada(false);
        assertEquals(EstadoPartida.MI_TURNO, v.getEstado());
        v.setEsMiTurno(false);
        v.setAceptada(true);
        assertEquals(EstadoPartida.SU_TURNO, v.getEstado());
        v.setAceptada(false);
        assertEquals(EstadoPartida.ESPERANDO_APROBACION, v.getEstado());
    }
}
