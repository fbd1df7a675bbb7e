/*
 * Launches the app once, as a user would. It can first sign in the address given in the system
 * property mina2.email, and it writes a PNG of the screen it reaches. GraphicsMode NATIVE makes
 * Robolectric really draw the views, and the qualifiers fix a 360x640 dp xhdpi screen, so the
 * bitmap holds real pixels at a known size. pantalla reads the fragment in fragment_container,
 * whose tag is printed as the name of the screen.
 */
package com.cynovo.mina2;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

/**
 * The README's start command (not a *Test, so the normal suite leaves it out): the app started as
 * its launcher would, against the server stand-in; with -Dmina2.email=... that address is signed in
 * first through the app's own TokenService. It leaves a picture of the screen it reaches in the build
 * directory (mina2-start.png) and prints which screen that is.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Mina2Start extends Harness {

    @Test
    public void arrancar() throws Exception {
        String email = System.getProperty("mina2.email", "");
        // An empty property means no sign-in, so the app starts at whatever screen its stored
        // state leads to.
        if (!email.isEmpty()) entrar(email);
        MainActivity main = start();
        waitFor("a screen", () -> pantalla(main) != null && pantalla(main).isVisible());
        // The screen's own tasks (e.g. loading the games) end within a moment.
        long fin = System.currentTimeMillis() + 1500;
        // Pausing through waitFor, unlike a plain sleep, keeps idling the looper, so UI updates
        // posted during the pause are still applied.
        waitFor("a moment", () -> System.currentTimeMillis() > fin);

        View decor = main.getWindow().getDecorView();
        // At xhdpi's factor of 2, a decor view that fills the 360x640 dp screen gives a 720x1280
        // bitmap.
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        // The build directory is the one that holds the stand-in's key (see pom.xml's argLine).
        File png = new File(new File(System.getProperty("standin.keystore")).getParentFile(), "mina2-start.png");
        try (OutputStream out = new FileOutputStream(png)) {
            // PNG is lossless, so the quality value of 100 has no effect.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Pantalla: " + pantalla(main).getTag() + " (" + png + ")");
    }

    static Fragment pantalla(MainActivity main) {
        return main.getSupportFragmentManager().findFragmentById(R.id.fragment_container);
    }
}
