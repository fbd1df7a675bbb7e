/*
 * Tests the chat end to end, with Bea acting only through ChatService while Ana drives
 * MainActivity. It covers turning chats on from the welcome dialog, paging, sending, rejecting bad
 * input, a pushed message, blocking and unblocking, and reopening from the local cache. Each step
 * is checked both on screen and in the server's or SQLite's copy of the messages. The message
 * counts carry over from step to step: 24, 25, 26, and then 21 after reopening.
 */
package com.cynovo.mina2;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cynovo.mina2.adapters.ListViewChatAdapter;
import com.cynovo.mina2.adapters.ListViewChatAdapterAncho;
import com.cynovo.mina2.entities.Mensaje;
import com.cynovo.mina2.services.ChatService;
import com.cynovo.mina2.services.TokenService;
import com.cynovo.mina2.sql.Mina2SQLHelper;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChatTest extends EnJuego {

    @Test
    public void chat() {
        TokenService bea = entrar("bea@example.org");
        ChatService chatBea = new ChatService(bea.getToken());
        assertTrue(chatBea.DesbloquearChats());
        TokenService ana = entrar("ana@example.org");
        String partida = juego(ana).NuevaPartida(bea.getIdUsuario()).getIdPartida();
        MainActivity main = start();

        // The welcome-chat dialog turns chats on, even when its task waits behind another of the app's
        CountDownLatch otraTarea = detenerTareas();
        tocarEnDialogo(main, "DIALOG_FRAGMENT_BIENVENIDO_CHAT", R.id.dialogfragment_bienvenida_chat_btn_habilitar);
        shadowOf(Looper.getMainLooper()).idle();
        otraTarea.countDown();
        ChatService chatAna = new ChatService(ana.getToken());
        waitFor("chats on", () -> !chatAna.GetUsuarioBloqueado());

        // 24 messages is one full page of 20 plus 4 more, so scrolling up later must fetch m1 to
        // m4.
        for (int i = 1; i <= 24; i++) assertTrue(chatBea.InsertMensaje(ana.getIdUsuario(), "m" + i));
        abrirPartida(main, partida);
        main.findViewById(R.id.fragment_partida_btn_chat).performClick();
        waitFor("the chat", () -> visible(main, "FRAGMENT_CHAT") != null);
        assertEquals("bea", texto(main, R.id.actionbar_custom_chat_nombre));
        ListView mensajes = (ListView) main.findViewById(R.id.fragment_chat_lv_mensajes);
        // The last 20, opened at the newest, each text in full in its bubble; the older page once scrolled to the top
        waitFor("the messages", () -> mensajes.getAdapter() != null && mensajes.getAdapter().getCount() == 20 && mensajes.getLastVisiblePosition() == 19);
        TextView burbuja = (TextView) mensajes.getChildAt(mensajes.getChildCount() - 1).findViewById(R.id.listview_chat_item_tv_mensaje);
        assertEquals("m24", burbuja.getText().toString());
        // The bubble must be at least as tall as its laid-out text plus padding, so the text is
        // not clipped.
        assertTrue(burbuja.getHeight() >= burbuja.getLayout().getHeight() + burbuja.getTotalPaddingTop() + burbuja.getTotalPaddingBottom());
        // Scrolling to the top loads the older page, which brings the count to 20 + 4 = 24.
        mensajes.setSelection(0);
        waitFor("the older page", () -> mensajes.getAdapter().getCount() == 24);
        assertEquals("m1", ((Mensaje) mensajes.getAdapter().getItem(0)).getMensaje());

        EditText texto = (EditText) main.findViewById(R.id.fragment_chat_et_texto_mensaje);
        View enviar = main.findViewById(R.id.fragment_chat_ib_enviar);
        texto.setText("hola bea");
        enviar.performClick();
        waitFor("my message", () -> mensajes.getAdapter().getCount() == 25);
        List<Mensaje> deBea = chatBea.GetMensajes(ana.getIdUsuario());
        assertEquals("hola bea", deBea.get(deBea.size() - 1).getMensaje());
        // The page size of 100 is large enough that all 25 stored messages (24 received and 1
        // sent) come back.
        assertEquals(25, new Mina2SQLHelper(main).mensajeGetPaginado(ana.getIdUsuario(), bea.getIdUsuario(), null, 100).size());

        // Empty or over 140 characters: not sent
        texto.setText("");
        assertFalse(enviar.isEnabled());
        // new char[141] holds 141 NUL characters, and the replace turns them into 141 'a's, one
        // past the limit of 140.
        texto.setText(new String(new char[141]).replace('\0', 'a'));
        enviar.performClick();
        waitFor("the error", () -> "Error al enviar el mensaje".equals(ShadowToast.getTextOfLatestToast()));
        // Still 25: the rejected text was not added to the list.
        assertEquals(25, mensajes.getAdapter().getCount());

        // A message from bea arrives with its push
        assertTrue(chatBea.InsertMensaje(ana.getIdUsuario(), "adiós"));
        Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("T", "5").putExtra("IU", bea.getIdUsuario()).putExtra("IM", "26");
        // Only this ordered broadcast can bring the new message in, so the wait below fails if the
        // push is not handled.
        main.sendOrderedBroadcast(push, null);
        waitFor("bea's message", () -> mensajes.getAdapter().getCount() == 26);

        // Blocking bea (two quick taps) stops her messages; unblocking lets them through again
        shadowOf(main).clickMenuItem(R.id.chat_menu_bloquear);
        View bloquear = dialogo(main, "DIALOG_FRAGMENT_BLOQUEAR_CHAT").findViewById(R.id.dialogfragment_bloquear_chat_especifico_btn_usar);
        bloquear.performClick();
        // The second tap comes before the first request finishes; the chat must still end blocked,
        // not toggled back.
        bloquear.performClick();
        waitFor("the blocked chat", () -> shown(main, R.id.fragment_chat_bloqueado));
        assertEquals("Has bloqueado el chat con bea.", texto(main, R.id.fragment_chat_bloqueado_tv_titulo));
        // The server refuses Bea's message while she is blocked.
        assertFalse(chatBea.InsertMensaje(ana.getIdUsuario(), "¿hola?"));
        main.findViewById(R.id.fragment_chat_bloqueado_btn_desbloquear_chat).performClick();
        tocarEnDialogo(main, "DIALOG_FRAGMENT_BLOQUEAR_CHAT", R.id.dialogfragment_bloquear_chat_especifico_btn_usar);
        waitFor("the open chat", () -> !shown(main, R.id.fragment_chat_bloqueado));
        assertTrue(chatBea.InsertMensaje(ana.getIdUsuario(), "¿hola?"));

        // Opened again: the cached page, then the new message, each once and in order
        main.onBackPressed();
        waitFor("the game", () -> visible(main, "FRAGMENT_PARTIDA") != null);
        main.findViewById(R.id.fragment_partida_btn_chat).performClick();
        waitFor("the chat again", () -> visible(main, "FRAGMENT_CHAT") != null);
        ListView otra = (ListView) main.findViewById(R.id.fragment_chat_lv_mensajes);
        // The 20 cached messages plus the one sent after unblocking make 21.
        waitFor("the new message", () -> otra.getAdapter() != null && otra.getAdapter().getCount() == 21);
        // Each id must be exactly one more than the one before it, counting from the first item,
        // so no message repeats or is out of order; if the first id is 7, item 20 must be 27.
        for (int i = 1; i < 21; i++)
            assertEquals(((Mensaje) otra.getAdapter().getItem(0)).getIdMensaje() + i, (int) ((Mensaje) otra.getAdapter().getItem(i)).getIdMensaje());
        assertEquals("¿hola?", ((Mensaje) otra.getAdapter().getItem(20)).getMensaje());

        // Each chat list shows the messages that it is given
        ListViewChatAdapterAncho ancho = (ListViewChatAdapterAncho) otra.getAdapter();
        Mensaje ultimo = ancho.getItem(20);
        // The asserts below expect updateOponentes to replace the list, not append to it, so the
        // wide adapter drops from 21 items to 1.
        ancho.updateOponentes(Arrays.asList(ultimo));
        // Built empty with Bea's id, so its count of 1 can only come from the update.
        ListViewChatAdapter estrecho = new ListViewChatAdapter(main, R.layout.listview_chat_item, new ArrayList<Mensaje>(), bea.getIdUsuario());
        estrecho.updateOponentes(Arrays.asList(ultimo));
        assertEquals(1, ancho.getCount());
        assertEquals(1, estrecho.getCount());
    }
}
