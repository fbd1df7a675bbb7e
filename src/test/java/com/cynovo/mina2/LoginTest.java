/*
 * Drives the login screens of a freshly started MainActivity: email sign-in for a new address,
 * email with a password, asking for a new password, and Facebook. pantallaEmail and
 * pantallaPassword walk from FRAGMENT_LOGIN to the email screen or the password screen, and the
 * email tests start from them. After each sign-in, the list screen is expected as the root of the
 * back stack. The Facebook test sets the SDK's current AccessToken, which salirDeFacebook clears
 * after every test so that it cannot affect a later one.
 */
package com.cynovo.mina2;

import android.os.Looper;
import android.view.View;
import android.widget.EditText;

import com.cynovo.mina2.services.TokenService;
import com.facebook.AccessToken;

import org.junit.After;
import org.junit.Test;

import java.util.Arrays;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Signing in from the login screen: by email, a new password by email, through Facebook. */
public class LoginTest extends Apoyo {

    @After
    public void salirDeFacebook() {
        // The token is static SDK state; if it stayed set, a later start could sign in through
        // Facebook by itself, as the last test shows.
        AccessToken.setCurrentAccessToken(null);
    }

    static MainActivity pantallaEmail() {
        MainActivity main = start();
        esperarPantalla(main, "FRAGMENT_LOGIN");
        main.findViewById(R.id.fragment_login_btn_email).performClick();
        esperarPantalla(main, "FRAGMENT_LOGIN_EMAIL");
        return main;
    }

    static void enviarEmail(MainActivity main, String email) {
        ((EditText) main.findViewById(R.id.fragment_login_email_et_email)).setText(email);
        main.findViewById(R.id.fragment_login_email_btn_verificar).performClick();
    }

    /** An account with the password "secreta", set through the app's change-password call, and signed out. */
    static MainActivity pantallaPassword() {
        TokenService ts = entrar("clave@example.org");
        // 0 is the result the test expects from the change of password.
        assertEquals(0, ts.cambiarPassword("", "secreta"));
        // After Logout, the stored address is still there and is offered again on the email
        // screen.
        ts.Logout();
        MainActivity main = pantallaEmail();
        // The stored address is offered again.
        assertEquals("clave@example.org", ((EditText) main.findViewById(R.id.fragment_login_email_et_email)).getText().toString());
        main.findViewById(R.id.fragment_login_email_btn_verificar).performClick();
        esperarPantalla(main, "FRAGMENT_LOGIN_EMAIL_PASSWORD");
        return main;
    }

    @Test
    public void emailSignInOfANewAddress() {
        MainActivity main = pantallaEmail();
        // An invalid address is refused on the screen itself. One idle is enough for the field's
        // error to be set, and no address is stored.
        enviarEmail(main, "no-es-un-correo");
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(((EditText) main.findViewById(R.id.fragment_login_email_et_email)).getError());
        assertNull(new TokenService(main).getEmail());

        enviarEmail(main, "nuevo@example.org");
        // A new address signs in without a password and goes straight to the list.
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        // The list is the root, as after the other sign-ins, so the drawer is open to use.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
        assertTrue(new TokenService(main).getTokenActivo());
    }

    @Test
    public void emailSignInWithPassword() {
        MainActivity main = pantallaPassword();
        // The error view exists from the start and is expected to be shown only after a wrong
        // password.
        View error = main.findViewById(R.id.fragment_login_email_password_tv_password_incorrecto);
        EditText password = (EditText) main.findViewById(R.id.fragment_login_email_password_et_password);
        password.setText("mala");
        main.findViewById(R.id.fragment_login_email_password_btn_entrar).performClick();
        waitFor("the wrong-password error", error::isShown);
        // A wrong password also clears the field.
        assertEquals("", password.getText().toString());

        password.setText("secreta");
        main.findViewById(R.id.fragment_login_email_password_btn_entrar).performClick();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        // A back stack of 0 means the list replaced the login screens instead of being pushed on
        // top of them.
        assertEquals(0, main.getSupportFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void newPasswordByEmail() {
        MainActivity main = pantallaPassword();
        main.findViewById(R.id.fragment_login_email_password_tv_recordar).performClick();
        // Success of the request is shown by that message view appearing.
        waitFor("the new-password message", () -> shown(main, R.id.fragment_login_email_password_tv_password_enviado));
    }

    @Test
    public void facebookSignInAndAgainAtTheNextStart() {
        // The current AccessToken is set before the Facebook button is tapped.
        AccessToken.setCurrentAccessToken(new AccessToken("fb-1234", Arrays.asList("public_profile")));
        MainActivity main = start();
        esperarPantalla(main, "FRAGMENT_LOGIN");
        main.findViewById(R.id.fragment_login_btn_facebook).performClick();
        esperarPantalla(main, "FRAGMENT_LISTA_PARTIDAS");
        TokenService ts = new TokenService(main);
        String id = ts.getIdUsuario();
        // The test expects login type 1 after this Facebook sign-in.
        assertEquals(1, ts.getTipoLogin());

        // The session ends (as when its token runs out); the next start signs in again by itself.
        ts.Logout();
        MainActivity otra = start();
        esperarPantalla(otra, "FRAGMENT_LISTA_PARTIDAS");
        assertEquals(id, new TokenService(otra).getIdUsuario());
    }
}
