/*
 * Drives the settings screen, opened from the drawer, and checks each change where it is kept.
 * Local switches are checked in AppConfig; chat blocking, the password and the name are checked on
 * the server. It also covers coming back to the settings from the profile, and a chat switch the
 * server refuses after GameServer.reset(). Each chat request counts as finished once pb_chat is
 * GONE, so the steps wait for that before asserting.
 */
package com.cynovo.mina2;

import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cynovo.mina2.controls.SlipButton;
import com.cynovo.mina2.entities.OpcionMenu;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.GameService;
import com.cynovo.mina2.services.TokenService;

import org.junit.Test;

import standin.server.GameServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

public class ConfiguracionTest extends Apoyo {

    /**
     * Sets the text directly, with no key events.
     */
    static void escribir(MainActivity main, int id, String texto) {
        ((EditText) main.findViewById(id)).setText(texto);
    }

    @Test
    public void ajustesInterruptoresChatsPasswordYNombre() throws Exception {
        TokenService yo = entrar("ana@example.org");
        MainActivity main = start();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        cajon(main, OpcionMenu.Ajustes);
        esperarPantalla(main, "FRAGMENT_CONFIGURACION");
        View pbChat = main.findViewById(R.id.fragment_configuracion_pb_chat);
        // The screen first loads the chat state from the server, and no switch is tapped until
        // that load ends.
        waitFor("the chat state", () -> pbChat.getVisibility() == View.GONE);

        // The four local switches are kept in AppConfig.
        for (int id : new int[]{R.id.fragment_configuracion_sw_sonido, R.id.fragment_configuracion_sw_notificaciones,
                R.id.fragment_configuracion_sw_notificaciones_sonido, R.id.fragment_configuracion_sw_notificaciones_vibracion}) {
            main.findViewById(id).performClick();
        }
        AppConfig config = new AppConfig(main);
        assertFalse(config.getSonido());
        assertFalse(config.getNotificaciones());
        assertFalse(config.getSonidoNotificacion());
        // Each tap flips its switch: three switches go from on to off, while vibration goes from
        // off to on.
        assertTrue(config.getVibracionNotificacion());
        // The server's or AppConfig's state is set with setCheck, which tells no listener.
        ((SlipButton) main.findViewById(R.id.fragment_configuracion_sw_sonido)).setCheck(true);
        // Still false, because setCheck changed only the view.
        assertFalse(new AppConfig(main).getSonido());

        // Chats on, then off, on the server.
        ChatService chats = new ChatService(yo.getToken());
        View swChat = main.findViewById(R.id.fragment_configuracion_sw_chat);
        swChat.performClick();
        waitFor("chats on", () -> pbChat.getVisibility() == View.GONE);
        // The first tap turns chats on, so the account is no longer blocked.
        assertFalse(chats.GetUsuarioBloqueado());
        swChat.performClick();
        waitFor("chats off", () -> pbChat.getVisibility() == View.GONE);
        assertTrue(chats.GetUsuarioBloqueado());
        // Back from my profile opened over the settings: the switch still reaches the server.
        cajon(main, OpcionMenu.MiPerfil);
        esperarPantalla(main, "FRAGMENT_PERFIL");
        main.onBackPressed();
        esperarPantalla(main, "FRAGMENT_CONFIGURACION");
        // After going back, the views are looked up again and the chat state load is awaited again
        // before the switch is tapped.
        View pbChat2 = main.findViewById(R.id.fragment_configuracion_pb_chat);
        waitFor("the chat state again", () -> pbChat2.getVisibility() == View.GONE);
        View swChat2 = main.findViewById(R.id.fragment_configuracion_sw_chat);
        swChat2.performClick();
        // This waits on the server's state rather than on the bar, because the server is what must
        // change.
        waitFor("chats on again", () -> !chats.GetUsuarioBloqueado());

        // Password changed; then a wrong current password is reported.
        main.findViewById(R.id.fragment_configuracion_bt_cambiar_password).performClick();
        escribir(main, R.id.fragment_configuracion_et_password_nuevo, "nueva1");
        escribir(main, R.id.fragment_configuracion_et_password_confirmacion, "nueva1");
        main.findViewById(R.id.fragment_configuracion_bt_cambiar_password_confirmacion).performClick();
        waitFor("password changed", () -> shown(main, R.id.fragment_configuracion_tv_cambiar_password_ok));
        // A wrong current password with a new pair that matches means only the current-password
        // check can fail.
        escribir(main, R.id.fragment_configuracion_et_password_actual, "mala");
        escribir(main, R.id.fragment_configuracion_et_password_nuevo, "otra22");
        escribir(main, R.id.fragment_configuracion_et_password_confirmacion, "otra22");
        main.findViewById(R.id.fragment_configuracion_bt_cambiar_password_confirmacion).performClick();
        waitFor("wrong password", () -> shown(main, R.id.fragment_configuracion_tv_cambiar_password_error));
        assertEquals(main.getString(R.string.password_password_actual_incorrecto),
                ((TextView) main.findViewById(R.id.fragment_configuracion_tv_cambiar_password_error)).getText().toString());

        // Name changed, starting from the name the profile gives.
        main.findViewById(R.id.fragment_configuracion_bt_cambiar_nombre).performClick();
        TextView nombre = (TextView) main.findViewById(R.id.fragment_configuracion_et_nombre_usuario);
        waitFor("the current name", () -> nombre.getText().toString().equals("ana"));
        nombre.setText("Ana Nueva");
        main.findViewById(R.id.fragment_configuracion_bt_cambiar_nombre_usuario_confirmacion).performClick();
        waitFor("name changed", () -> shown(main, R.id.fragment_configuracion_tv_cambiar_nombre_usuario_ok));
        assertEquals("Ana Nueva", new GameService(yo.getToken(), null).GetUsuarioPerfil(yo.getIdUsuario()).getNombre());
        // Only the first change took effect, so nueva1 is the password in force.
        assertTrue("the new password signs in", new TokenService(main).Login("ana@example.org", "nueva1"));

        // A switch the server refuses keeps the chats' known state: switching back sends nothing.
        GameServer.reset();
        // After the reset this request is refused, and the switch has to keep the state it knew
        // before.
        swChat2.performClick();
        waitFor("the refusal", () -> pbChat2.getVisibility() == View.GONE);
        swChat2.performClick();
        // The bar is shown only while a request is out, so it not being VISIBLE right after the
        // tap means nothing was sent.
        assertNotEquals("a request went out", View.VISIBLE, pbChat2.getVisibility());
    }
}
