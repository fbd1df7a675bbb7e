/*
 * Builds a known ranking of 25 accounts with one point each against a point-less rival, then
 * checks the short, complete and weekly rankings the app shows. The position column of each list
 * is joined into one string and compared as text, and the complete list must fill in the rows
 * above and below my page as it is scrolled. A second test closes the week on the server. It then
 * checks that the next start shows the notice with my last position, opens the closed week and
 * marks the notice as seen.
 */
package com.cynovo.mina2;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovo.mina2.adapters.ListViewRankingPuntosAdapter;
import com.cynovo.mina2.entities.OpcionMenu;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.UsuarioRanking;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class RankingTest extends Apoyo {

    static String posiciones(ListView lv) {
        StringBuilder sb = new StringBuilder();
        // Joins the ranking positions of every adapter row with spaces, for example "1 2 3".
        for (int i = 0; i < lv.getAdapter().getCount(); i++) sb.append(i == 0 ? "" : " ").append(((UsuarioRanking) lv.getAdapter().getItem(i)).getPosicionRanking());
        return sb.toString();
    }

    /** Signs the account in and gives it one point (this week too): in a new game against the rival it finds the mine that help 1 shows. */
    static void conPunto(String email, String rival) throws Exception {
        TokenService ts = entrar(email);
        GameService gs = new GameService(ts.getToken(), null);
        Partida p = gs.NuevaPartida(rival);
        assertTrue(gs.ActivarAyuda1(p.getIdPartida()));
        // Help 1 shows a mine as '?' on the board, so indexOf gives its cell and marking it must
        // give the creator exactly one mine.
        int mina = gs.GetPartida(p.getIdPartida()).getTablero().indexOf('?');
        assertEquals(1, gs.MarcarCasilla(p.getIdPartida(), mina, false).getUsuario1_Minas());
    }

    /** 25 accounts with a point each, "yo" the 12th of them, and the rival they played, with none; then "yo" signed in. */
    static TokenService veinticincoConPunto() throws Exception {
        String rival = entrar("rival@example.org").getIdUsuario();
        for (int i = 1; i <= 25; i++) conPunto(i == 12 ? "yo@example.org" : "j" + i + "@example.org", rival);
        return entrar("yo@example.org");
    }

    static void cerrarSemana() throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL("https://game-backend.example/standin/cerrarSemana").openConnection();
        c.setRequestMethod("POST");
        // 204 means the server accepted the close and returned no body.
        assertEquals(204, c.getResponseCode());
    }

    static String rango(int desde, int hasta) {
        StringBuilder sb = new StringBuilder();
        // rango(2, 5) is "2 3 4 5".
        for (int i = desde; i <= hasta; i++) sb.append(i == desde ? "" : " ").append(i);
        return sb.toString();
    }

    /** The complete ranking opens on my page, then scrolled to its top and its bottom holds every row. */
    static void paginar(ListView lv, int filas) {
        waitFor("the first page", () -> lv.getAdapter() != null);
        // The first page holds 20 rows, positions 2 to 21, and index 10 is position 12, which is
        // me.
        assertEquals(rango(2, 21), posiciones(lv));
        assertEquals("on me", 10, lv.getFirstVisiblePosition());
        lv.setSelection(0);
        waitFor("the rows above", () -> posiciones(lv).startsWith("1 2 "));
        lv.setSelection(lv.getCount() - 1);
        // Scrolling to the last row must load the rest until every position from 1 to filas is
        // present, in order.
        waitFor("the rows below", () -> posiciones(lv).equals(rango(1, filas)));
    }

    @Test
    public void rankingYCompletoPaginadoArribaYAbajo() throws Exception {
        veinticincoConPunto();
        ActivityController<MainActivity> app = startMain();
        MainActivity main = app.get();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        shadowOf(main).clickMenuItem(R.id.menu_lista_partidas_ranking);
        esperarPantalla(main, "FRAGMENT_RANKING");
        ListView corto = (ListView) main.findViewById(R.id.fragment_ranking_lv_puntos);
        waitFor("the ranking", () -> corto.getAdapter() != null);
        // The short ranking shows the top five and then two rows on each side of my position 12.
        assertEquals("1 2 3 4 5 10 11 12 13 14", posiciones(corto));
        ListViewRankingPuntosAdapter puntos = (ListViewRankingPuntosAdapter) corto.getAdapter();
        // updateOponentes replaces the rows with the list given; item 9 is position 14.
        puntos.updateOponentes(Arrays.asList(puntos.getItem(9)));
        assertEquals("the rows given", "14", posiciones(corto));
        main.findViewById(R.id.fragment_ranking_btn_completo).performClick();
        esperarPantalla(main, "FRAGMENT_RANKING_COMPLETO");
        // The complete ranking has 26 rows: the 25 scorers plus the rival.
        paginar((ListView) main.findViewById(R.id.fragment_ranking_completo_lv_puntos), 26);

        // Made again (as on rotation) before its first page arrived, the complete ranking restores no rows.
        main.onBackPressed();
        esperarPantalla(main, "FRAGMENT_RANKING");
        // The held tasks are released only after the recreate, so the new fragment is made before
        // its first page arrives.
        CountDownLatch espera = detenerTareas();
        main.findViewById(R.id.fragment_ranking_btn_completo).performClick();
        esperarPantalla(main, "FRAGMENT_RANKING_COMPLETO");
        app.recreate();
        espera.countDown();
        // The test passes when the recreated activity reaches the games list.
        esperarPantalla(app.get(), "FRAGMENT_LISTA_PARTIDAS");
    }

    @Test
    public void rankingSemanalActualYAnteriorConSuAviso() throws Exception {
        TokenService yo = veinticincoConPunto();
        MainActivity main = start();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        cajon(main, OpcionMenu.RankingSemanal);
        esperarPantalla(main, "FRAGMENT_RANKING_SEMANAL");
        ListView actual = (ListView) main.findViewById(R.id.fragment_ranking_lv_puntos);
        waitFor("this week", () -> actual.getAdapter() != null);
        assertEquals("1 2 3 4 5 10 11 12 13 14", posiciones(actual));

        // The week closes; the next start shows its notice over the list, whose link opens the week closed.
        cerrarSemana();
        MainActivity otra = start();
        waitFor("the notice", () -> otra.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL") != null);
        Dialog aviso = ((DialogFragment) otra.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_NOTIFICACION_RANKING_SEMANAL")).getDialog();
        // The notice reports my position in the closed week.
        assertTrue(((TextView) aviso.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_tv_texto_posicion)).getText().toString().contains("posición 12"));
        aviso.findViewById(R.id.dialogfragment_notificacion_ranking_semanal_btn_ver_ranking).performClick();
        esperarPantalla(otra, "FRAGMENT_RANKING_SEMANAL");
        ListView anterior = (ListView) otra.findViewById(R.id.fragment_ranking_lv_puntos);
        waitFor("last week", () -> anterior.getAdapter() != null);
        assertEquals("1 2 3 4 5 10 11 12 13 14", posiciones(anterior));
        // Opening the closed week marked its notice as seen, so the server returns none.
        assertNull("seen on the server", new GameService(yo.getToken(), null).GetNotificacionesRankingSemanal());

        otra.findViewById(R.id.fragment_ranking_btn_completo).performClick();
        esperarPantalla(otra, "FRAGMENT_RANKING_SEMANAL_COMPLETO");
        // The weekly complete ranking has 25 rows, one fewer than the 26 of the complete ranking.
        paginar((ListView) otra.findViewById(R.id.fragment_ranking_completo_lv_puntos), 25);
    }
}
