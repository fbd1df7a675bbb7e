/*
 * Checks how TokenService reads and clears the session saved in the obscured token-data
 * preferences, and how password sign-in changes it. The first test writes those preferences
 * directly with a chosen expiry. The second goes through the server and reads the result back with
 * a new TokenService.
 */
package com.cynovo.mina2.services;

import android.content.Context;
import android.content.SharedPreferences;

import com.cynovo.mina2.Harness;
import com.cynovo.mina2.ObscuredSharedPreferences;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.text.SimpleDateFormat;
import java.util.Date;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class TokenServiceTest extends Harness {

    static final String EMAIL = "ana@correo.example";
    final Context ctx = RuntimeEnvironment.getApplication();

    void guardar(long horas) {
        SharedPreferences prefs = new ObscuredSharedPreferences(ctx, ctx.getSharedPreferences("token-data", Context.MODE_PRIVATE));
        // The expiry is now plus the given hours, at minute precision: 30 hours is 108,000,000 ms
        // ahead, and -1 is already past.
        String caducidad = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm").format(new Date(System.currentTimeMillis() + horas * 3600000));
        prefs.edit().putString("token", "abc").putString("idUsuario", "5").putString("email", EMAIL)
                .putString("caducidad", caducidad).commit();
    }

    @Test
    public void caducidadYPersistencia() {
        guardar(30);
        TokenService ts = new TokenService(ctx);
        // Thirty hours left is active while twenty is not, so the cut-off lies between them.
        assertTrue(ts.getTokenActivo());
        assertEquals("abc", ts.getToken());
        assertEquals("5", ts.getIdUsuario());
        guardar(20);
        assertFalse("less than a day left", new TokenService(ctx).getTokenActivo());
        guardar(-1);
        assertFalse("expired", new TokenService(ctx).getTokenActivo());

        guardar(30);
        // Logout on one instance must show in a new one, so it changes the stored preferences and
        // not only this object's fields.
        new TokenService(ctx).Logout();
        TokenService tras = new TokenService(ctx);
        assertNull(tras.getToken());
        assertNull(tras.getIdUsuario());
        assertFalse(tras.getTokenActivo());
        assertEquals("the email stays for the next sign-in", EMAIL, tras.getEmail());
    }

    @Test
    public void inicioDeSesion() {
        TokenService ts = entrar(EMAIL);
        TokenService leida = new TokenService(ctx);
        assertTrue(leida.getTokenActivo());
        assertEquals(ts.getToken(), leida.getToken());
        assertEquals(ts.getIdUsuario(), leida.getIdUsuario());
        assertEquals(2, leida.getTipoLogin());

        // Gives the account the password secreta, passing an empty current one; the test expects 0
        // back.
        assertEquals(0, ts.cambiarPassword("", "secreta"));
        assertFalse(ts.Login(EMAIL, "mala"));
        TokenService tras = new TokenService(ctx);
        assertNull("a failed sign-in ends the session", tras.getToken());
        assertFalse(tras.getTokenActivo());
        assertFalse("an address with a password asks for it", tras.LoginEmail(EMAIL));
        assertTrue(tras.Login(EMAIL, "secreta"));
        assertTrue(new TokenService(ctx).getTokenActivo());
    }
}
