/*
 * Plays one game to the win on the game screen, tapping board cells while the rival moves straight
 * through GameService and the server's board is read back to check what each tap sent. Mines are
 * found through GameServer.esMina, and the status label is the signal that the client is ready for
 * the next tap. The steps must run in order because each one depends on the turn, mine counts and
 * bombs left by the one before. After the win, the same screen starts a new game and a third game
 * is opened from the rival's profile.
 */
package com.cynovo.mina2;

import android.view.ViewGroup;

import com.cynovo.mina2.fragments.FragmentPartida;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

/** A game played to the end on the game screen, with the rules of its taps; the rival plays through GameService. */
public class PartidaTest extends EnJuego {

    /**
     * The board holds 16 row ViewGroups of 16 cells each, so cell n sits in row n / 16 at column n
     * % 16; for example, n = 37 is row 2, column 5.
     */
    static Casilla casilla(MainActivity main, int n) {
        ViewGroup tablero = (ViewGroup) main.findViewById(R.id.fragment_partida_tablero);
        return (Casilla) ((ViewGroup) tablero.getChildAt(n / 16)).getChildAt(n % 16);
    }

    /** The board as the server holds it, read by the rival. */
    static String servidor(GameService gs, String id) {
        return gs.GetPartida(id).getTablero();
    }

    /** The first n mines of the board. */
    static int[] minas(String id, int n) {
        int[] m = new int[n];
        // Scans the cells upward from 0, so the returned mines are in ascending cell order, and
        // stops once n have been found.
        for (int c = 0, i = 0; i < n; c++) if (GameServer.esMina(id, c)) m[i++] = c;
        return m;
    }

    /** A covered cell with no mine next to one, so that it opens alone; with lejos >= 0, more than two rows or columns from that cell. */
    static int agua(String tablero, String id, int lejos) {
        // Scans from cell 255 down and skips cells that are already uncovered (not ' ' on the
        // server board) or that hold a mine.
        for (int c = 255; c >= 0; c--) {
            if (tablero.charAt(c) != ' ' || GameServer.esMina(id, c)) continue;
            // Skips cells within two rows and two columns of lejos; with lejos = 34 (row 2, column
            // 2), cell 52 (row 3, column 4) is skipped and cell 53 (row 3, column 5) is kept.
            if (lejos >= 0 && Math.abs(c / 16 - lejos / 16) <= 2 && Math.abs(c % 16 - lejos % 16) <= 2) continue;
            // Looks at the 3x3 block around c, with bounds checks at the edges, and returns c as
            // soon as one neighbour is a mine; c itself is not a mine, so counting it does no
            // harm.
            for (int f = c / 16 - 1; f <= c / 16 + 1; f++)
                for (int k = c % 16 - 1; k <= c % 16 + 1; k++)
                    if (f >= 0 && f < 16 && k >= 0 && k < 16 && GameServer.esMina(id, f * 16 + k)) return c;
        }
        // Reached when no covered, mine-free cell touches a mine, or when every such cell is too
        // close to lejos.
        throw new AssertionError("no such cell");
    }

    static void esperarEstado(MainActivity main, String estado) {
        waitFor(estado, () -> estado.equals(texto(main, R.id.fragment_partida_tv_estado)));
    }

    @Test
    public void aGamePlayedToTheEnd() throws Exception {
        TokenService rival = entrar("rival@example.org");
        TokenService yo = entrar("yo@example.org");
        GameService gsRival = juego(rival);
        String id = juego(yo).NuevaPartida(rival.getIdUsuario()).getIdPartida();
        assertTrue(gsRival.AceptarPartida(id));
        // m[0] to m[2] are for my taps and m[3] and m[4] for the rival's, so neither side takes a
        // mine the other needs.
        int[] m = minas(id, 5);

        MainActivity main = start();
        abrirPartida(main, id);
        FragmentPartida pantalla = (FragmentPartida) visible(main, "FRAGMENT_PARTIDA");
        assertEquals("Es tu turno", texto(main, R.id.fragment_partida_tv_estado));

        // Level on mines, the bomb can't be switched on: the tap is a plain move. A mine keeps the
        // turn, and a second tap while the first is being sent goes nowhere.
        main.findViewById(R.id.fragment_partida_btn_bomba).performClick();
        casilla(main, m[0]).performClick();
        casilla(main, m[1]).performClick();
        waitFor("the mine", () -> "R".equals(casilla(main, m[0]).getValor()));
        // m[1] is still covered on the server, which shows the second tap was dropped and not
        // queued.
        assertEquals(' ', servidor(gsRival, id).charAt(m[1]));
        assertEquals("Es tu turno", texto(main, R.id.fragment_partida_tv_estado));
        assertEquals("Minas: 1", texto(main, R.id.fragment_partida_tv_minas_yo));

        // Water passes the turn.
        int agua = agua(servidor(gsRival, id), id, -1);
        casilla(main, agua).performClick();
        esperarEstado(main, "Turno de rival");
        assertFalse(casilla(main, agua).getSinDestapar());

        // The rival takes two mines and misses. Until the screen shows my turn, my taps stay here.
        gsRival.MarcarCasilla(id, m[3], false);
        gsRival.MarcarCasilla(id, m[4], false);
        gsRival.MarcarCasilla(id, agua(servidor(gsRival, id), id, -1), false);
        // The status still reads the rival's turn here, so this tap must not reach the server, as
        // checked further down.
        casilla(main, m[2]).performClick();
        // The client learns of the rival's moves only after this reload.
        main.findViewById(R.id.fragment_partida_btn_recargar).performClick();
        esperarEstado(main, "Es tu turno");
        assertEquals(' ', servidor(gsRival, id).charAt(m[2]));
        assertEquals("Minas: 2", texto(main, R.id.fragment_partida_tv_minas_rival));

        // Behind, I may bomb: over an uncovered cell nothing goes, the next covered one takes the bomb.
        main.findViewById(R.id.fragment_partida_btn_bomba).performClick();
        // agua is already uncovered, so this tap must not use up the bomb.
        casilla(main, agua).performClick();
        // The target is kept more than two rows and columns away from agua, so the bomb area
        // cannot include the cell uncovered earlier.
        int centro = agua(servidor(gsRival, id), id, agua);
        casilla(main, centro).performClick();
        esperarEstado(main, "Turno de rival");
        assertFalse(casilla(main, centro).getSinDestapar());
        assertEquals("Bombas: 0", texto(main, R.id.fragment_partida_tv_bombas_yo));
        // The bomb count read from the server agrees with the screen.
        assertEquals(0, gsRival.GetPartida(id).getUsuario1_Bombas());

        // The rival misses; then my mines keep my turn up to the win.
        gsRival.MarcarCasilla(id, agua(servidor(gsRival, id), id, -1), false);
        main.findViewById(R.id.fragment_partida_btn_recargar).performClick();
        esperarEstado(main, "Es tu turno");
        for (int c = 0; c < 256 && !"¡Has ganado!".equals(texto(main, R.id.fragment_partida_tv_estado)); c++) {
            Casilla mina = casilla(main, c);
            // Only covered mines are tapped, in cell order; a mine keeps the turn, so the rival
            // never has to move.
            if (!GameServer.esMina(id, c) || !mina.getSinDestapar()) continue;
            mina.performClick();
            // Each tap is waited out before the next one, because a tap made while another is
            // being sent is ignored.
            waitFor("mine " + c, () -> !mina.getSinDestapar());
        }
        assertEquals("¡Has ganado!", texto(main, R.id.fragment_partida_tv_estado));
        assertTrue(gsRival.GetPartida(id).getFinalizada());

        // Play again: the new game on the same screen.
        main.findViewById(R.id.fragment_partida_btn_jugar_otra).performClick();
        // Play again reuses the same fragment, so the change is seen in its game id.
        waitFor("the new game", () -> !id.equals(pantalla.getIdPartida()));
        assertEquals("Es tu turno", texto(main, R.id.fragment_partida_tv_estado));
        // The same cell index is covered again on the new board.
        assertTrue(casilla(main, m[0]).getSinDestapar());

        // A game from the rival's profile comes to a new screen before its view is made, and shows.
        String otra = pantalla.getIdPartida();
        main.findViewById(R.id.fragment_partida_foto_rival).performClick();
        waitFor("the rival's profile", () -> visible(main, "FRAGMENT_PERFIL") != null && "rival".equals(texto(main, R.id.fragment_perfil_tv_nombre)));
        main.findViewById(R.id.fragment_perfil_btn_nueva_partida).performClick();
        waitFor("a third game", () -> visible(main, "FRAGMENT_PARTIDA") != null
                && !otra.equals(((FragmentPartida) visible(main, "FRAGMENT_PARTIDA")).getIdPartida()));
        assertNotSame(pantalla, visible(main, "FRAGMENT_PARTIDA"));
        assertEquals("rival", texto(main, R.id.fragment_partida_tv_nombre_rival));
        assertEquals("Es tu turno", texto(main, R.id.fragment_partida_tv_estado));
    }
}
