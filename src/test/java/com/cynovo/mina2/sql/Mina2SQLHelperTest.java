/*
 * Fills the local message table for several pairs of local user and rival. It checks that the
 * newest id, the pages and lookups by key stay within one pair, that a repeated id keeps its first
 * row, and that pages come back oldest first.
 */
package com.cynovo.mina2.sql;

import com.cynovo.mina2.Mina2TestRunner;
import com.cynovo.mina2.entities.Mensaje;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** The local chat cache as ChatManager uses it: per local user and rival, newest id, pages. */
@RunWith(Mina2TestRunner.class)
public class Mina2SQLHelperTest {

    static List<Integer> ids(List<Mensaje> mensajes) {
        List<Integer> l = new ArrayList<>();
        for (Mensaje m : mensajes) l.add(m.getIdMensaje());
        return l;
    }

    static List<Integer> rango(int desde, int hasta) {
        List<Integer> l = new ArrayList<>();
        for (int i = desde; i <= hasta; i++) l.add(i);
        return l;
    }

    @Test
    public void cacheDeMensajes() {
        Mina2SQLHelper sql = new Mina2SQLHelper(RuntimeEnvironment.getApplication());
        assertEquals("an empty cache reads 0", 0, (int) sql.mensajeGetMaxIdMensaje("yo", "rival"));

        // Ids 25 down to 1, inserted newest first; even ids are mine, and each date is 1000 ms
        // times the id.
        for (int i = 25; i >= 1; i--) sql.mensajeInsert("yo", "rival", i, "m" + i, i % 2 == 0, new Date(1000L * i));
        sql.mensajeInsert("yo", "otro", 40, "x", true, null);
        sql.mensajeInsert("otro", "rival", 50, "x", true, null);
        Mensaje repetido = new Mensaje("rival");
        repetido.setIdMensaje(3);
        repetido.setMensaje("cambiado");
        repetido.setEsMio(true);
        sql.mensajeInsert("yo", repetido);

        // 25, not the 40 or 50 stored under the other pairs.
        assertEquals(25, (int) sql.mensajeGetMaxIdMensaje("yo", "rival"));
        List<Mensaje> ultimos = sql.mensajeGetPaginado("yo", "rival", null, 20);
        assertEquals(rango(6, 25), ids(ultimos));
        // The cursor excludes itself: the page before id 6 holds only ids 1 to 5, fewer than the
        // 20 asked for.
        List<Mensaje> anteriores = sql.mensajeGetPaginado("yo", "rival", 6, 20);
        assertEquals(rango(1, 5), ids(anteriores));
        // Index 2 of ids 1 to 5 is message 3, the one written twice.
        Mensaje tres = anteriores.get(2);
        assertEquals("rival", tres.getIdUsuario());
        assertEquals("the first one stays", "m3", tres.getMensaje());
        assertFalse(tres.getEsMio());
        assertEquals(3000L, tres.getFechaUtc().getTime());
        assertTrue(sql.mensajeExistsByPrimaryKey("yo", "rival", 3));
        assertFalse(sql.mensajeExistsByPrimaryKey("yo", "otro", 3));
    }
}
