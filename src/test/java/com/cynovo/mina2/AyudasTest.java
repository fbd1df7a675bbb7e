/*
 * Tests the two paid helps of a game from start to finish. Ana's coins are first lowered through
 * the service in other games. She then buys both helps on the game screen, and after each step the
 * coins shown are checked against the server's balance. Help 1 must reveal a mine, help 2 must
 * save a miss, and a purchase she cannot afford must be refused with nothing charged.
 */
package com.cynovo.mina2;

import android.app.Dialog;
import android.view.ViewGroup;

import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class AyudasTest extends EnJuego {

    @Test
    public void ayudas() {
        TokenService bea = entrar("bea@example.org");
        GameService ana = juego(entrar("ana@example.org"));
        // 100 coins less three helps 2 (20 each) in other games: 40 left
        for (int i = 0; i < 3; i++) assertTrue(ana.ActivarAyuda2(ana.NuevaPartida(bea.getIdUsuario()).getIdPartida()));
        String partida = ana.NuevaPartida(bea.getIdUsuario()).getIdPartida(), otra = ana.NuevaPartida(bea.getIdUsuario()).getIdPartida();
        // Accepted, they stay in the list's "my turn" group when one of them is played
        assertTrue(juego(bea).AceptarPartida(partida) && juego(bea).AceptarPartida(otra));
        MainActivity main = start();
        abrirPartida(main, partida);
        assertEquals("Monedas: 40", texto(main, R.id.fragment_partida_tv_monedas));

        // Help 2 costs 20 (40 down to 20) and help 1 costs 10 (20 down to 10), the amounts these
        // waited-for labels encode.
        comprar(main, 2, "Monedas: 20");
        comprar(main, 1, "Monedas: 10");
        assertEquals(10, ana.GetSaldo().getMisMonedas());
        // Help 1 shows the mine that it marks
        ViewGroup tablero = (ViewGroup) main.findViewById(R.id.fragment_partida_tablero);
        // The board is 16 rows of 16 Casilla views, and cell c sits at row c / 16, column c % 16;
        // for example, cell 37 is at row 2, column 5.
        waitFor("the marked mine", () -> {
            for (int c = 0; c < 256; c++) if ("?".equals(((Casilla) ((ViewGroup) tablero.getChildAt(c / 16)).getChildAt(c % 16)).getValor())) return true;
            return false;
        });

        // Help 2 forgives the first miss: the "life saved" dialog
        int agua = 0;
        while (GameServer.esMina(partida, agua)) agua++;
        ((ViewGroup) tablero.getChildAt(agua / 16)).getChildAt(agua % 16).performClick();
        tocarEnDialogo(main, "DIALOG_FRAGMENT_AYUDA2_ACCION", R.id.dialogfragment_partida_ayuda2_accion_btn_aceptar);
        // The label still reads as her turn, so the miss did not pass the turn.
        assertEquals(main.getString(R.string.partida_tu_turno), texto(main, R.id.fragment_partida_tv_estado));

        // Without the coins for it, help 2 is refused: the dialog stays and nothing is bought
        main.onBackPressed();
        abrirPartida(main, otra);
        main.findViewById(R.id.fragment_partida_btn_ayuda2).performClick();
        Dialog dialogo = dialogo(main, "DIALOG_FRAGMENT_AYUDA2");
        // With 10 coins left, help 2's cost of 20 is more than she has.
        dialogo.findViewById(R.id.dialogfragment_partida_ayuda2_btn_usar).performClick();
        assertTrue(dialogo.isShowing());
        assertEquals("Monedas: 10", texto(main, R.id.fragment_partida_tv_monedas));
        assertEquals(10, ana.GetSaldo().getMisMonedas());
    }

    /** Taps the help's button, then "use" in its dialog, and waits for the coins shown. */
    static void comprar(MainActivity main, int ayuda, String monedas) {
        main.findViewById(ayuda == 1 ? R.id.fragment_partida_btn_ayuda1 : R.id.fragment_partida_btn_ayuda2).performClick();
        tocarEnDialogo(main, "DIALOG_FRAGMENT_AYUDA" + ayuda, ayuda == 1 ? R.id.dialogfragment_partida_ayuda1_btn_usar : R.id.dialogfragment_partida_ayuda2_btn_usar);
        waitFor(monedas, () -> monedas.equals(texto(main, R.id.fragment_partida_tv_monedas)));
    }
}
