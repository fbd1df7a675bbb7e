/*
 * Drives the rewarded-video flow on screen. It sets up one game between two fresh accounts, then
 * starts and destroys an earlier activity. A new activity is watched as AdColony reports a video,
 * as the game screen offers it, and as two taps on the confirmation pay out once. The checks run
 * in order: drawer button hidden, then shown; game button and toast; coin count; both buttons
 * hidden once the only video is spent.
 */
package com.cynovo.mina2;

import android.app.Dialog;
import android.view.View;
import android.widget.TextView;

import com.jirbo.adcolony.AdColony;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;

public class VideoTest extends EnJuego {

    @Test
    public void videoConRecompensa() {
        String bea = entrar("bea@example.org").getIdUsuario();
        String partida = juego(entrar("ana@example.org")).NuevaPartida(bea).getIdPartida();
        // An earlier run of the app, ended by Back, hears nothing more from AdColony
        ActivityController<MainActivity> anterior = startMain();
        dialogo(anterior.get(), "DIALOG_FRAGMENT_BIENVENIDO_CHAT");
        anterior.pause().stop().destroy();
        MainActivity main = start();
        waitFor("the games list", () -> visible(main, "FRAGMENT_LISTA_PARTIDAS") != null);
        // No video has been made available yet, so the drawer's entry must start hidden.
        assertEquals(View.GONE, main.findViewById(R.id.drawer_rl_ver_video).getVisibility());

        // One video in this zone, worth 25 coins; the dialog text and the 125 total below both
        // follow from that 25.
        AdColony.makeVideoAvailable("YOUR_ADCOLONY_ZONE_ID", 25);
        waitFor("the drawer's video button", () -> main.findViewById(R.id.drawer_rl_ver_video).getVisibility() == View.VISIBLE);
        abrirPartida(main, partida);
        assertEquals(View.VISIBLE, main.findViewById(R.id.fragment_partida_btn_video).getVisibility());
        assertEquals(main.getString(R.string.partida_video_disponible), ShadowToast.getTextOfLatestToast());
        assertEquals("Monedas: 100", texto(main, R.id.fragment_partida_tv_monedas));

        main.findViewById(R.id.fragment_partida_btn_video).performClick();
        Dialog pregunta = dialogo(main, "DIALOG_FRAGMENT_CONFIRMACION_VIDEO");
        assertEquals("Mira un vídeo y gana 25 monedas.", ((TextView) pregunta.findViewById(R.id.dialogfragment_confirmacion_video_texto)).getText().toString());
        // Two quick taps: one video
        View ver = pregunta.findViewById(R.id.dialogfragment_confirmacion_video_btn_ver_video);
        ver.performClick();
        ver.performClick();
        // The game shows 100 coins before the video, so a single reward of 25 gives 125.
        waitFor("the coins", () -> "Monedas: 125".equals(texto(main, R.id.fragment_partida_tv_monedas)));
        assertEquals("¡Has ganado 25 monedas!", ShadowToast.getTextOfLatestToast());
        // The only video was used, so the drawer entry and the game's button are both hidden
        // again.
        waitFor("no video left", () -> main.findViewById(R.id.drawer_rl_ver_video).getVisibility() == View.GONE);
        assertEquals(View.GONE, main.findViewById(R.id.fragment_partida_btn_video).getVisibility());
    }
}
