/*
 * Runs a chat between two fresh accounts through the server. Both must unblock chats before a
 * message is accepted. Then each side reads the same two messages, numbered from 1 and flagged as
 * its own or not from that side's view.
 */
package com.cynovo.mina2.services;

import com.cynovo.mina2.Harness;
import com.cynovo.mina2.entities.Mensaje;

import org.junit.Test;

import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class ChatServiceTest extends Harness {

    @Test
    public void mensajesDeIdaYVuelta() throws Exception {
        TokenService a = entrar("ana@correo.example");
        TokenService b = entrar("beto@correo.example");
        ChatService chatA = new ChatService(a.getToken());
        ChatService chatB = new ChatService(b.getToken());

        assertTrue("new accounts start with chats blocked", chatA.GetUsuarioBloqueado());
        // Sending while chats are blocked returns false instead of throwing.
        assertFalse(chatA.InsertMensaje(b.getIdUsuario(), "hola"));
        assertTrue(chatA.DesbloquearChats());
        assertTrue(chatB.DesbloquearChats());
        assertFalse(chatA.GetUsuarioBloqueado());

        assertTrue(chatA.InsertMensaje(b.getIdUsuario(), "hola"));
        assertTrue(chatB.InsertMensaje(a.getIdUsuario(), "¿qué tal, Ana?"));
        List<Mensaje> deA = chatA.GetMensajes(b.getIdUsuario());
        // Both messages come back in the order they were sent, oldest first.
        assertEquals(2, deA.size());
        assertEquals(1, (int) deA.get(0).getIdMensaje());
        assertEquals(2, (int) deA.get(1).getIdMensaje());
        assertEquals("hola", deA.get(0).getMensaje());
        assertEquals("¿qué tal, Ana?", deA.get(1).getMensaje());
        assertTrue(deA.get(0).getEsMio());
        assertFalse(deA.get(1).getEsMio());
        assertEquals(b.getIdUsuario(), deA.get(1).getIdUsuario());

        // The second argument is a starting id that is included: from 2, only the reply remains,
        // and for its sender it is his own.
        List<Mensaje> desde2 = chatB.GetMensajes(a.getIdUsuario(), 2);
        assertEquals(1, desde2.size());
        assertTrue(desde2.get(0).getEsMio());
        assertEquals(2, (int) chatB.GetNumeroMensajes(a.getIdUsuario()));
        assertTrue("the server's 204 marks them read", chatB.SetUltimoMensajeLeido(a.getIdUsuario(), 2));

        // Each refusal with a body frees its connection: more of them than the client's two per host all get their answer.
        for (int i = 0; i < 3; i++) assertTrue(aTiempo(() -> chatA.GetMensajes("nadie")).isEmpty());
    }
}
