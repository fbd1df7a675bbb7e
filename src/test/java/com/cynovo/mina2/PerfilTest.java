/*
 * Opens the profile screen from three places: the drawer header for my own profile, a games list
 * photo and the rival's photo inside a game. Ana first scores one point in a game against Bea, and
 * that point shows on her profile. The new-game button is hidden on my own profile and shown on a
 * rival's, and pressing it leads to a game different from the existing one.
 */
package com.cynovo.mina2;

import android.view.View;
import android.widget.ExpandableListView;

import com.cynovo.mina2.services.GameService;

import org.junit.Test;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

public class PerfilTest extends EnJuego {

    @Test
    public void perfil() throws Exception {
        String bea = entrar("bea@example.org").getIdUsuario();
        GameService ana = juego(entrar("ana@example.org"));
        // Ana creates the game, and marking its first mine gives her the one point checked on her
        // profile.
        String partida = ana.NuevaPartida(bea).getIdPartida();
        int mina = 0;
        while (!GameServer.esMina(partida, mina)) mina++;
        ana.MarcarCasilla(partida, mina, false);
        MainActivity main = start();

        // From the drawer's header: my own profile, with my point and no new game
        waitFor("the games list", () -> posicion(lista(main), partida) >= 0);
        main.findViewById(R.id.drawer_foto_facebook_perfil).performClick();
        esperarPerfil(main, "ana");
        assertEquals("1", texto(main, R.id.fragment_perfil_tv_puntos_totales));
        // The new-game button is hidden on my own profile.
        assertEquals(View.GONE, main.findViewById(R.id.fragment_perfil_btn_nueva_partida).getVisibility());

        // From the photo of a games list entry: the rival's profile, and a new game from it
        main.onBackPressed();
        waitFor("the games list", () -> posicion(lista(main), partida) >= 0);
        ExpandableListView elv = lista(main);
        // ListView children exist only for the visible rows, so the child index is the adapter
        // position minus the first visible one; position 3 with the first visible row at 1 is
        // child 2.
        elv.getChildAt(posicion(elv, partida) - elv.getFirstVisiblePosition()).findViewById(R.id.expandable_partidas_child_foto_facebook).performClick();
        esperarPerfil(main, "bea");
        main.findViewById(R.id.fragment_perfil_btn_nueva_partida).performClick();
        waitFor("the new game", () -> "bea".equals(texto(main, R.id.fragment_partida_tv_nombre_rival)));
        // The button made a new game instead of reopening the existing one.
        assertNotEquals(partida, ((com.cynovo.mina2.fragments.FragmentPartida) visible(main, "FRAGMENT_PARTIDA")).getIdPartida());

        // From the rival's photo in the game
        main.findViewById(R.id.fragment_partida_foto_rival).performClick();
        esperarPerfil(main, "bea");
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_perfil_btn_nueva_partida).getVisibility());
    }

    static void esperarPerfil(MainActivity main, String nombre) {
        // Waits both for the profile fragment and for the name, because a profile fragment that is
        // already visible may still be showing the previous person.
        waitFor(nombre + "'s profile", () -> visible(main, "FRAGMENT_PERFIL") != null && nombre.equals(texto(main, R.id.fragment_perfil_tv_nombre)));
    }
}
