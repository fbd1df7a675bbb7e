/*
 * Drives the navigation drawer of a signed-in MainActivity and checks where each entry leads and
 * how a session ends. The first test taps each link entry and reads the intent the activity
 * started. The second test signs out twice: once from the drawer, and once when the server refuses
 * the app's token. Each time it expects the login screen with the drawer locked shut. Both tests
 * poll with waitFor, because the app's replies arrive from background tasks.
 */
package com.cynovo.mina2;

import android.content.Intent;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;

import com.cynovo.mina2.entities.OpcionMenu;
import com.cynovo.mina2.services.TokenService;
import com.cynovo.mina2.signalr.HubConnectionFactory;

import org.junit.Test;

import java.util.Set;

import microsoft.aspnet.signalr.client.ConnectionState;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class DrawerTest extends Apoyo {

    @Test
    public void cadaEnlaceDelCajonAbreSuIntent() {
        entrar("ana@example.org");
        MainActivity main = start();
        // Each row pairs a drawer entry with the exact data string its ACTION_VIEW intent must
        // carry. The entry's name is the assertion message, so a failure names the row.
        Object[][] enlaces = {
                {OpcionMenu.Ayuda, "https://juego.example/ayuda"},
                {OpcionMenu.Facebook, "https://facebook.com/juegoejemplo"},
                {OpcionMenu.Twitter, "twitter://user?screen_name=juegoejemplo"},
                {OpcionMenu.CondicionesUso, "https://juego.example/condiciones"},
                {OpcionMenu.PoliticaPrivacidad, "https://juego.example/privacidad"}};
        for (Object[] e : enlaces) {
            cajon(main, (OpcionMenu) e[0]);
            // getNextStartedActivity consumes the intent, so each pass reads only the one its own
            // tap started. A tap that starts nothing gives null, and the next line then fails.
            Intent i = shadowOf(main).getNextStartedActivity();
            assertEquals(e[0].toString(), Intent.ACTION_VIEW, i.getAction());
            assertEquals(e[0].toString(), e[1], i.getDataString());
        }
        cajon(main, OpcionMenu.Contactar);
        // The contact entry starts an intent that carries the mail intent in EXTRA_INTENT. The
        // checks below read that inner intent.
        Intent correo = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SENDTO, correo.getAction());
        assertEquals("mailto", correo.getScheme());
        // For a mailto URI, the scheme-specific part is the address after "mailto:".
        assertEquals("soporte@juego.example", correo.getData().getSchemeSpecificPart());
        assertEquals(main.getString(R.string.mail_contacto_asunto_generico), correo.getStringExtra(Intent.EXTRA_SUBJECT));
    }

    /**
     * Shared check for the signed-out state: the login fragment is on screen, no token is stored,
     * and the start drawer is locked closed so it cannot be swiped open.
     */
    static void esperarLogin(MainActivity main) {
        esperarPantalla(main, "FRAGMENT_LOGIN");
        assertNull(new TokenService(main).getToken());
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, ((DrawerLayout) main.findViewById(R.id.drawer_layout)).getDrawerLockMode(Gravity.START));
    }

    @Test
    public void cerrarSesionDesdeElCajonYPorUn401() throws Exception {
        String yo = entrar("ana@example.org").getIdUsuario();
        MainActivity main = start();
        // The server's device set for this user, read live. The lambda below polls it until the
        // app's registration arrives, and the check after sign-out expects it emptied.
        Set<?> dispositivos = (Set<?>) enServidor(yo, "dispositivos");
        waitFor("the device registered", () -> !dispositivos.isEmpty());
        cajon(main, OpcionMenu.CerrarSesion);
        esperarLogin(main);
        assertTrue("device removed on the server", dispositivos.isEmpty());

        // Signed in again, a call the server rejects with 401 signs out.
        entrar("ana@example.org");
        MainActivity otra = start();
        esperarPantalla(otra, "FRAGMENT_LISTA_PARTIDAS");
        waitFor("the hub connected", () -> HubConnectionFactory.getInstance().getHubConnection().getState() == ConnectionState.Connected);
        // Deletes the app's current token from the server-side tokens map, so the refresh below is
        // refused while the app still sends that token.
        mapa("tokens").remove(new TokenService(otra).getToken());
        shadowOf(otra).clickMenuItem(R.id.menu_lista_partidas_actualizar);
        esperarLogin(otra);
        // The activity is not finished: it switches to the login screen, and the hub connection is
        // expected to be dropped too.
        assertFalse(otra.isFinishing());
        assertEquals("the hub disconnected", ConnectionState.Disconnected, HubConnectionFactory.getInstance().getHubConnection().getState());
    }
}
