/*
 * Covers the games list screen. It checks how the server's games fall into EstadoPartida groups,
 * that a group closed by the user stays closed across a refresh, that finished games can be
 * deleted, and how a game offered by another player is answered. Each test first builds server
 * state through two GameService instances made with juego. It then starts the app as the account
 * signed in last and checks the result through the list adapter, dialogs and direct server calls.
 */
package com.cynovo.mina2;

import android.app.Dialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.fragments.FragmentPartida;
import com.cynovo.mina2.fragments.FragmentsTags;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.server.GameServer;

import static com.cynovo.mina2.entities.EstadoPartida.ESPERANDO_APROBACION;
import static com.cynovo.mina2.entities.EstadoPartida.FINALIZADA;
import static com.cynovo.mina2.entities.EstadoPartida.MI_TURNO;
import static com.cynovo.mina2.entities.EstadoPartida.SU_TURNO;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The games list and the games offered to me in it. */
public class ListaPartidasTest extends EnJuego {

    static List<EstadoPartida> grupos(ExpandableListView elv) {
        List<EstadoPartida> l = new ArrayList<>();
        // Reads the group objects in display order, so comparing the result checks both which
        // groups exist and their order.
        for (int g = 0; g < elv.getExpandableListAdapter().getGroupCount(); g++) l.add((EstadoPartida) elv.getExpandableListAdapter().getGroup(g));
        return l;
    }

    static void tocarPartida(MainActivity main, String idPartida) {
        ExpandableListView elv = lista(main);
        // Uses entrada without posicion's expanded check, so the game's group must already be
        // open. A game that is not found passes NINGUNA to getFlatListPosition.
        elv.performItemClick(null, elv.getFlatListPosition(entrada(elv, idPartida)), 0);
    }

    /** Player 1 of the game uncovers mines, keeping the turn, until it wins. */
    static void ganar(GameService gs, String idPartida) throws Exception {
        // Tries cells 0 to 255 in order and marks only the mines, which the test expects to keep
        // the turn. It returns at the first reply whose getFinalizada is true.
        for (int c = 0; c < 256; c++) {
            if (GameServer.esMina(idPartida, c) && gs.MarcarCasilla(idPartida, c, false).getFinalizada()) return;
        }
        throw new AssertionError("not won");
    }

    static int sinMina(String idPartida) {
        // Scans from cell 0 for the first cell that is not a mine. There is no upper bound, so the
        // board must hold at least one safe cell.
        int c = 0;
        while (GameServer.esMina(idPartida, c)) c++;
        return c;
    }

    @Test
    public void groupsRefreshAndDeletingFinishedGames() throws Exception {
        TokenService rival = entrar("rival@example.org");
        TokenService yo = entrar("yo@example.org");
        GameService gsYo = juego(yo), gsRival = juego(rival);
        gsRival.NuevaPartida(yo.getIdUsuario());
        String ofrecida = gsYo.NuevaPartida(rival.getIdUsuario()).getIdPartida();
        String suya = gsYo.NuevaPartida(rival.getIdUsuario()).getIdPartida();
        assertTrue(gsRival.AceptarPartida(suya));
        gsYo.MarcarCasilla(suya, sinMina(suya), false);
        ganar(gsYo, gsYo.NuevaPartida(rival.getIdUsuario()).getIdPartida());

        MainActivity main = start();
        waitFor("the list", () -> visible(main, "FRAGMENT_LISTA_PARTIDAS") != null);
        ExpandableListView elv = lista(main);
        assertEquals(Arrays.asList(MI_TURNO, ESPERANDO_APROBACION, SU_TURNO, FINALIZADA), grupos(elv));

        // A group the user closes stays closed, also after a refresh, which brings the server's list
        // (the rival turned down my offer: no live update says so).
        elv.performItemClick(null, 0, 0);
        assertFalse(elv.isGroupExpanded(0));
        assertFalse(new AppConfig(main).getMiTurnoExpandido());
        assertTrue(gsRival.RechazarPartida(ofrecida));
        // The rejection reaches the app only through this manual refresh. ESPERANDO_APROBACION
        // disappears, so FINALIZADA moves to index 2 and must still be expanded, while index 0
        // stays collapsed.
        shadowOf(main).clickMenuItem(R.id.menu_lista_partidas_actualizar);
        waitFor("the refreshed list", () -> grupos(elv).equals(Arrays.asList(MI_TURNO, SU_TURNO, FINALIZADA)));
        assertFalse(elv.isGroupExpanded(0));
        assertTrue(elv.isGroupExpanded(2));

        // Finished games go, after the confirm dialog, from the list and from the server.
        shadowOf(elv).populateItems();
        elv.getChildAt(elv.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(2))).findViewById(R.id.expandable_partidas_group_borrar).performClick();
        tocarEnDialogo(main, FragmentsTags.DIALOG_FRAGMENT_BORRAR_PARTIDAS, R.id.dialogfragment_borrar_partidas_btn_usar);
        waitFor("the finished games to go", () -> !grupos(elv).contains(FINALIZADA));
        // Two of the four games remain on the server: the rival's offer and suya. The rejected
        // offer and the deleted won game are gone.
        assertEquals(2, gsYo.GetPartidas().size());
    }

    @Test
    public void acceptingAndRejectingAnOfferedGame() {
        TokenService rival = entrar("rival@example.org");
        TokenService yo = entrar("yo@example.org");
        GameService gsRival = juego(rival);
        // Two offers made to me, both expected as the children of group 0.
        String rechazada = gsRival.NuevaPartida(yo.getIdUsuario()).getIdPartida();
        String aceptada = gsRival.NuevaPartida(yo.getIdUsuario()).getIdPartida();

        MainActivity main = start();
        waitFor("the list", () -> visible(main, "FRAGMENT_LISTA_PARTIDAS") != null);
        ExpandableListView elv = lista(main);
        tocarPartida(main, rechazada);
        Dialog pregunta = dialogo(main, FragmentsTags.DIALOG_FRAGMENT_PREGUNTAR_ACEPTAR_PARTIDA);
        assertTrue(((TextView) pregunta.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_pregunta)).getText().toString().contains("rival"));
        pregunta.findViewById(R.id.dialogfragment_pregunta_aceptar_partida_btn_no).performClick();
        // After one of the two offers is rejected, group 0 holds one child, and the server lists a
        // single game for the rival.
        waitFor("the rejected game to go", () -> elv.getExpandableListAdapter().getChildrenCount(0) == 1);
        assertEquals(1, gsRival.GetPartidas().size());

        tocarPartida(main, aceptada);
        tocarEnDialogo(main, FragmentsTags.DIALOG_FRAGMENT_PREGUNTAR_ACEPTAR_PARTIDA, R.id.dialogfragment_pregunta_aceptar_partida_btn_si);
        // Accepting opens the game screen on that game, and the server records the game as
        // accepted.
        waitFor("the accepted game on screen", () -> visible(main, "FRAGMENT_PARTIDA") != null
                && aceptada.equals(((FragmentPartida) visible(main, "FRAGMENT_PARTIDA")).getIdPartida()));
        assertTrue(gsRival.GetPartida(aceptada).getAceptada());
    }
}
