/*
 * Walks the new-game screen through its four tabs: suggested and searched opponents, Facebook
 * friends who have the app, and friends to invite. Three accounts are signed in; the last one runs
 * the app and the other two appear as opponents. GraphRequest.setResponse supplies fixed replies
 * for the two friend paths, and salirDeFacebook clears them together with the token after each
 * test. Each game starts through a confirm dialog and is checked by the rival's name on the game
 * screen. At the end, the three adapters are given shorter lists directly.
 */
package com.cynovo.mina2;

import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.TextView;

import com.cynovo.mina2.adapters.ListViewOponentesAdapter;
import com.cynovo.mina2.adapters.ListViewOponentesFacebookAdapter;
import com.cynovo.mina2.adapters.ListViewOponentesFacebookInvitarAdapter;
import com.cynovo.mina2.entities.UsuarioInformacionBasica;
import com.facebook.AccessToken;
import com.facebook.GraphRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;

import java.util.Arrays;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

public class NuevaPartidaTest extends EnJuego {

    @After
    public void salirDeFacebook() {
        AccessToken.setCurrentAccessToken(null);
        GraphRequest.setResponse("/me/friends", null);
        GraphRequest.setResponse("/me/invitable_friends", null);
    }

    @Test
    public void nuevaPartida() throws Exception {
        entrar("bea@example.org");
        entrar("carlos@example.org");
        // The app starts as this last account; the two earlier ones are the two suggested
        // opponents counted below.
        entrar("ana@example.org");
        MainActivity main = start();
        // Enter in the search on the recent tab before the opponents have come
        CountDownLatch espera = detenerTareas();
        ListView todos = abrirNuevaPartida(main);
        TabHost tabs = (TabHost) main.findViewById(android.R.id.tabhost);
        tabs.setCurrentTab(1);
        main.findViewById(R.id.fragment_nuevapartida_et_buscar).dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        tabs.setCurrentTab(0);
        espera.countDown();
        waitFor("the suggested opponents", () -> todos.getAdapter() != null && todos.getAdapter().getCount() == 2);

        // Friends tab: Facebook login there, then the friends that Facebook gives
        tabs.setCurrentTab(2);
        // Before signing in to Facebook, the friends tab shows the Facebook login panel.
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_nuevapartida_rl_facebook_login).getVisibility());
        // Three friends are returned for /me/friends and three rows are expected; two invitable
        // friends are returned and two rows are expected.
        GraphRequest.setResponse("/me/friends", new JSONObject("{\"data\":[{\"name\":\"Dani\",\"id\":\"fb-dani\",\"installed\":true},"
                + "{\"name\":\"Eva\",\"id\":\"fb-eva\",\"installed\":true},{\"name\":\"Fran\",\"id\":\"fb-fran\"}]}"));
        GraphRequest.setResponse("/me/invitable_friends", new JSONObject("{\"data\":[{\"name\":\"Gema\",\"id\":\"i1\"},{\"name\":\"Hugo\",\"id\":\"i2\"}]}"));
        AccessToken.setCurrentAccessToken(new AccessToken("fb-ana", Arrays.asList("public_profile")));
        main.findViewById(R.id.fragment_nuevapartida_btn_facebook_login).performClick();
        ListView amigos = (ListView) main.findViewById(R.id.fragment_nuevapartida_lv_facebook);
        waitFor("the friends", () -> amigos.getAdapter() != null && amigos.getAdapter().getCount() == 3);
        // A search there, another tab and back: the whole list again
        EditText buscar = (EditText) main.findViewById(R.id.fragment_nuevapartida_et_buscar);
        // The text "ev" matches one of the three friend names, so one row remains. Switching to
        // another tab and back must restore all three.
        buscar.setText("ev");
        waitFor("the filter", () -> amigos.getAdapter().getCount() == 1);
        tabs.setCurrentTab(0);
        tabs.setCurrentTab(2);
        waitFor("the friends again", () -> amigos.getAdapter().getCount() == 3);
        tabs.setCurrentTab(3);
        ListView invitar = (ListView) main.findViewById(R.id.fragment_nuevapartida_lv_invitar);
        waitFor("the invitable friends", () -> invitar.getAdapter() != null && invitar.getAdapter().getCount() == 2);
        tabs.setCurrentTab(2);
        // Position 1 is the second friend's row, and confirmar then expects that friend's name on
        // the game screen.
        amigos.performItemClick(null, 1, 1);
        confirmar(main, "Eva");

        // A suggested opponent, after the confirm dialog
        main.onBackPressed();
        ListView todos2 = abrirNuevaPartida(main);
        waitFor("the suggested opponents", () -> todos2.getAdapter() != null && todos2.getAdapter().getCount() == 2);
        // Position 0 of the suggestions, expected to be the first account signed in.
        todos2.performItemClick(null, 0, 0);
        confirmar(main, "bea");

        // A search by name, then a random opponent
        main.onBackPressed();
        ListView todos3 = abrirNuevaPartida(main);
        EditText buscar3 = (EditText) main.findViewById(R.id.fragment_nuevapartida_et_buscar);
        buscar3.setText("carl");
        // Enter sends the search, and a single row whose name starts with the typed text is
        // expected.
        buscar3.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
        waitFor("the search", () -> todos3.getAdapter().getCount() == 1
                && ((UsuarioInformacionBasica) todos3.getAdapter().getItem(0)).getNombre().equals("carlos"));
        main.findViewById(R.id.fragment_nuevapartida_btn_aleatoria).performClick();
        // The random game may pick any of the three opponents used so far.
        waitFor("a random game", () -> Arrays.asList("bea", "carlos", "Eva").contains(texto(main, R.id.fragment_partida_tv_nombre_rival)));

        // Friends that Facebook gives after the screen has gone are dropped
        main.onBackPressed();
        abrirNuevaPartida(main);
        ((TabHost) main.findViewById(android.R.id.tabhost)).setCurrentTab(2);
        main.onBackPressed();
        shadowOf(Looper.getMainLooper()).idle();

        // Each opponents list shows the rows that it is given, fewer too
        ListViewOponentesAdapter a1 = (ListViewOponentesAdapter) todos2.getAdapter();
        ListViewOponentesFacebookAdapter a2 = (ListViewOponentesFacebookAdapter) amigos.getAdapter();
        ListViewOponentesFacebookInvitarAdapter a3 = (ListViewOponentesFacebookInvitarAdapter) invitar.getAdapter();
        a1.updateOponentes(Arrays.asList(a1.getItem(1)));
        a2.updateOponentes(Arrays.asList(a2.getItem(2)));
        a3.updateOponentes(Arrays.asList(a3.getItem(1)));
        String filas = "";
        // Each adapter adds its count followed by row 0's name and a trailing space.
        for (ArrayAdapter<?> a : Arrays.asList(a1, a2, a3))
            filas += a.getCount() + ((TextView) a.getView(0, null, todos2).findViewById(R.id.listview_oponentes_item_nombre)).getText().toString() + " ";
        assertEquals("1carlos 1Fran 1Hugo ", filas);
    }

    static ListView abrirNuevaPartida(MainActivity main) {
        // Waits for the list's new-game button, since after onBackPressed the list may still be
        // coming back.
        waitFor("the games list", () -> shown(main, R.id.fragment_lista_partidas_btn_nueva_partida));
        main.findViewById(R.id.fragment_lista_partidas_btn_nueva_partida).performClick();
        waitFor("the new game screen", () -> shown(main, R.id.fragment_nuevapartida_lv_todos));
        return (ListView) main.findViewById(R.id.fragment_nuevapartida_lv_todos);
    }

    static void confirmar(MainActivity main, String nombre) {
        // Taps yes in the confirm dialog, then waits until the game screen names that rival.
        tocarEnDialogo(main, "DIALOG_FRAGMENT_NUEVAPARTIDA_CONFIRMACION", R.id.dialogfragment_nuevapartida_confirmacion_btn_si);
        waitFor("the game against " + nombre, () -> nombre.equals(texto(main, R.id.fragment_partida_tv_nombre_rival)));
    }
}
