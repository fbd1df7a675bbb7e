/*
 * Checks that the welcome dialog and the sending of the device language happen only on the first
 * start after sign-in. Between two starts, the test clears the language field on the server
 * account. A null value after the second start then shows that nothing was sent again.
 */
package com.cynovo.mina2;

import android.os.AsyncTask;

import org.junit.Test;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/** The change log after an update is ChangeLogTest's. */
public class PrimeraVezTest extends Apoyo {

    /** Waits until the tasks the app has queued so far have run. */
    static void esperarTareas() {
        CountDownLatch hecho = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs its tasks one at a time in order, so when this latch task runs,
        // every task queued on that executor before it has finished.
        AsyncTask.SERIAL_EXECUTOR.execute(hecho::countDown);
        waitFor("the app's tasks", () -> hecho.getCount() == 0);
    }

    static Object bienvenida(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentByTag("DIALOG_FRAGMENT_BIENVENIDO");
    }

    @Test
    public void bienvenidaEIdiomaUnaVez() throws Exception {
        String yo = entrar("ana@example.org").getIdUsuario();
        MainActivity main = start();
        esperarTareas();
        assertNotNull("the welcome", bienvenida(main));
        assertEquals("the language sent", Locale.getDefault().getLanguage(), enServidor(yo, "idioma"));

        // Started again: no welcome, and the language is not sent again.
        Object cuenta = cuenta(yo);
        // Clears the language stored on the server, so that if it were sent a second time it would
        // reappear.
        campo(cuenta, "idioma").set(cuenta, null);
        MainActivity otra = start();
        esperarTareas();
        assertNull(bienvenida(otra));
        assertNull("the language sent once", enServidor(yo, "idioma"));
    }
}
