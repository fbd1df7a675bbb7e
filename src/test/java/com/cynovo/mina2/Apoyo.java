/*
 * Static helpers that the UI tests build on. They wait for a fragment by its tag, tap a drawer
 * option and play a game through GameService until the turn passes. They also find the list group
 * that shows a game and read GameServer's private state by reflection. That reading goes in a
 * chain: a static map by field name, then an account by user id, then one field of that account.
 */
package com.cynovo.mina2;

import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.cynovo.mina2.entities.EstadoPartida;
import com.cynovo.mina2.entities.NavigationItem;
import com.cynovo.mina2.entities.OpcionMenu;
import com.cynovo.mina2.entities.Partida;
import com.cynovo.mina2.entities.PartidaView1;
import com.cynovo.mina2.services.GameService;


import java.lang.reflect.Field;
import java.util.Map;

import standin.server.GameServer;


/** What the tests of rankings, settings, drawer, pushes, hub and first-run dialogs share. */
public abstract class Apoyo extends Harness {

    static void esperarPantalla(MainActivity main, String tag) {
        waitFor(tag, () -> visible(main, tag) != null);
    }

    /** Taps the drawer's item for that option. */
    static void cajon(MainActivity main, OpcionMenu opcion) {
        ListView lv = (ListView) main.findViewById(R.id.drawer_listview);
        // Scans the adapter in order and clicks the first item whose option matches, passing a
        // null view and using the position as the id.
        for (int i = 0; i < lv.getAdapter().getCount(); i++) {
            if (((NavigationItem) lv.getAdapter().getItem(i)).getOpcion() == opcion) {
                lv.performItemClick(null, i, i);
                return;
            }
        }
        throw new AssertionError("no drawer item " + opcion);
    }

    /** Plays covered cells until the turn passes (a mine found keeps it). */
    static void agua(GameService gs, String idPartida) throws Exception {
        Partida p = gs.GetPartida(idPartida);
        int turno = p.getTurno();
        // c walks the board string from cell 0, playing only covered cells (spaces) and merging
        // each partial result into p, which is what updates the turn the loop tests. Example: if
        // cells 0 and 1 are mines and cell 2 is water, the loop makes three plays and stops after
        // the third. If the turn never passes, c runs off the string and charAt throws.
        for (int c = 0; p.getTurno() == turno; c++) {
            if (p.getTablero().charAt(c) == ' ') p.actualizarFromPartidaDiferencial(gs.MarcarCasilla(idPartida, c, false));
        }
    }

    /** The group of the games list that shows that game. */
    static EstadoPartida grupo(MainActivity main, String idPartida) {
        ExpandableListAdapter a = ((ExpandableListView) main.findViewById(R.id.fragment_lista_partidas_elv_partidas)).getExpandableListAdapter();
        // The CHAT check comes first, so && keeps CHAT children from ever being cast to
        // PartidaView1; the first matching game's group wins.
        for (int g = 0; g < a.getGroupCount(); g++)
            for (int c = 0; c < a.getChildrenCount(g); c++)
                if (a.getGroup(g) != EstadoPartida.CHAT && ((PartidaView1) a.getChild(g, c)).getIdPartida().equals(idPartida)) return (EstadoPartida) a.getGroup(g);
        return null;
    }

    /** The stand-in's account, as the server holds it. */
    static Object cuenta(String idUsuario) throws Exception {
        return mapa("usuarios").get(idUsuario);
    }

    /** One of the stand-in's maps (accounts, tokens), as the server holds it. */
    static Map<?, ?> mapa(String nombre) throws Exception {
        // The field is static, so get(null) reads it; setAccessible lets a non-public field be
        // read.
        Field f = GameServer.class.getDeclaredField(nombre);
        f.setAccessible(true);
        return (Map<?, ?>) f.get(null);
    }

    static Field campo(Object cuenta, String nombre) throws Exception {
        // getDeclaredField looks only at the account's own class, not its superclasses, and throws
        // NoSuchFieldException for an unknown name.
        Field f = cuenta.getClass().getDeclaredField(nombre);
        f.setAccessible(true);
        return f;
    }

    static Object enServidor(String idUsuario, String nombre) throws Exception {
        Object u = cuenta(idUsuario);
        return campo(u, nombre).get(u);
    }
}
