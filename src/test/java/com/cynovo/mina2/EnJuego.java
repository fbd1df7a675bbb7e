/*
 * Static helpers for tests that drive a game on a MainActivity: they read texts, find dialog
 * fragments and locate a game in the games list. Each one that waits goes through Harness.waitFor
 * until the UI catches up. abrirPartida chains the others: entrada finds the game's packed
 * position in the adapter, and posicion turns it into a flat row only when its group is expanded.
 * The tap on that row is then followed by a wait for FRAGMENT_PARTIDA to show a rival name.
 */
package com.cynovo.mina2;

import android.app.Dialog;
import android.support.v4.app.DialogFragment;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;


/** What the tests of new game, helps, video, chat and profile share. */
public abstract class EnJuego extends Harness {

    /** The first commit's GameService, for the account that ts signed in. */
    static GameService juego(TokenService ts) {
        return new GameService(ts.getToken(), null);
    }

    static String texto(MainActivity main, int id) {
        TextView tv = (TextView) main.findViewById(id);
        // A view that is not there reads as empty text, so callers can poll before the view
        // exists.
        return tv == null ? "" : tv.getText().toString();
    }

    /** The dialog of the dialog fragment with that tag, once it shows. */
    static Dialog dialogo(MainActivity main, String tag) {
        // Both the fragment and its dialog must exist. A dialog fragment can be found by tag
        // before its dialog has been created, and until then getDialog is null.
        waitFor(tag, () -> main.getSupportFragmentManager().findFragmentByTag(tag) != null
                && ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog() != null);
        return ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag(tag)).getDialog();
    }

    static void tocarEnDialogo(MainActivity main, String tag, int id) {
        dialogo(main, tag).findViewById(id).performClick();
    }

    /** Taps the games list's entry of that game. */
    static void abrirPartida(MainActivity main, String idPartida) {
        waitFor("game " + idPartida + " in the list", () -> posicion(lista(main), idPartida) >= 0);
        // The flat position is read again instead of reusing the one from the wait, since rows can
        // shift while the looper runs.
        lista(main).performItemClick(null, posicion(lista(main), idPartida), 0);
        waitFor("game " + idPartida, () -> visible(main, "FRAGMENT_PARTIDA") != null && !texto(main, R.id.fragment_partida_tv_nombre_rival).isEmpty());
    }

    static ExpandableListView lista(MainActivity main) {
        return (ExpandableListView) main.findViewById(R.id.fragment_lista_partidas_elv_partidas);
    }

    /** Flat position of the game's entry in the list, -1 while it is not shown. */
    static int posicion(ExpandableListView elv, String idPartida) {
        long entrada = entrada(elv, idPartida);
        // A child inside a collapsed group has no flat row, so it counts as not shown. For
        // example, child 1 of an expanded group 0 gives flat position 2: the group header is at 0
        // and the children are at 1 and 2.
        return entrada == NINGUNA || !elv.isGroupExpanded(ExpandableListView.getPackedPositionGroup(entrada)) ? -1 : elv.getFlatListPosition(entrada);
    }

    static final long NINGUNA = ExpandableListView.PACKED_POSITION_VALUE_NULL;

    /** Packed position of the game's entry in the list, NINGUNA while it is not there. */
    static long entrada(ExpandableListView elv, String idPartida) {
        // A list that is absent or hidden reports no entry, so polling before the list screen
        // appears simply keeps waiting.
        if (elv == null || !elv.isShown()) return NINGUNA;
        ExpandableListAdapter a = elv.getExpandableListAdapter();
        // Scans every child of every group, including collapsed ones, and returns the first child
        // whose PartidaView1 id matches.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (idPartida.equals(((PartidaView1) a.getChild(g, c)).getIdPartida()))
                    return ExpandableListView.getPackedPositionForChild(g, c);
        return NINGUNA;
    }
}
