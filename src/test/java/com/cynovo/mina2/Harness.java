/*
 * Base of the app's Robolectric tests. It starts GameServer once per class and resets it and the
 * app's singletons around each test. It launches the app through SplashActivity into MainActivity,
 * as a launcher would. Tests then poll with waitFor, which runs the main looper while background
 * AsyncTasks proceed, so UI changes caused by network replies become visible. entrar signs an
 * account in beforehand, so the started app finds a stored session. detenerTareas and aTiempo
 * control timing for steps that race or could hang.
 */
package com.cynovo.mina2;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;

import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.ConscryptMode;

import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.cynovo.mina2.signalr.HubConnectionFactory;

import standin.server.GameServer;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Starts the app as its launcher would, against the server stand-in on this machine. */
@RunWith(Mina2TestRunner.class)
@ConscryptMode(ConscryptMode.Mode.OFF)
public abstract class Harness {

    @BeforeClass
    public static void startServer() throws Exception {
        // Runs once per test class. Mina2TestRunner loads GameServer's package outside
        // Robolectric's sandbox, so every class talks to the same running server.
        GameServer.start();
    }

    @Before
    public void resetServer() {
        // Per-test reset, so server state from one test never reaches the next.
        GameServer.reset();
    }

    /** The app's singletons outlive a test in the same JVM: each test starts from none. */
    @Before
    @After
    public void limpiarEstado() {
        // Runs both before and after each test. The hub connection and Mina2Singleton are static,
        // so without this a test would inherit the connection and the user data that an earlier
        // test left behind.
        HubConnectionFactory.getInstance().disconnect();
        Mina2Singleton.getInstance().onDestoy();
        Mina2Singleton.getInstance().setNombreUsuario(null);
        Mina2Singleton.getInstance().setNotificacionesCount(0);
    }

    /** The fragment with that tag while it is visible, else null. */
    public static Fragment visible(MainActivity main, String tag) {
        Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
        // A fragment that the manager still holds but that is not visible counts as absent, so
        // waits target the screen actually shown.
        return f != null && f.isVisible() ? f : null;
    }

    /** Runs the main looper until the condition holds, while the app's tasks work in the background. */
    public static void waitFor(String what, BooleanSupplier condition) {
        // Wall-clock deadline of 15 s. Each pass idles the main looper, checks the condition, then
        // sleeps 20 ms so background threads can progress, which gives roughly 750 passes at most.
        long end = System.currentTimeMillis() + 15000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) return;
            try { Thread.sleep(20); } catch (InterruptedException e) { throw new RuntimeException(e); }
        }
        // One last check after the deadline: a condition that became true during the final sleep
        // still passes, and otherwise the message names what was awaited.
        assertTrue("timed out waiting for " + what, condition.getAsBoolean());
    }

    /** Holds the app's AsyncTasks, which run one at a time, until the latch returned is counted down. */
    public static CountDownLatch detenerTareas() {
        CountDownLatch espera = new CountDownLatch(1);
        // SERIAL_EXECUTOR runs one task at a time, so this blocking task holds every AsyncTask
        // queued behind it until countDown is called.
        AsyncTask.SERIAL_EXECUTOR.execute(() -> { try { espera.await(); } catch (InterruptedException e) { } });
        return espera;
    }

    /** The call's answer, failing when none comes within 5 s. */
    public static <T> T aTiempo(Callable<T> llamada) throws Exception {
        FutureTask<T> tarea = new FutureTask<>(llamada);
        // A daemon thread, so a call that never returns cannot keep the JVM alive. get throws
        // TimeoutException after 5 s and wraps a failure of the call in ExecutionException.
        Thread hilo = new Thread(tarea);
        hilo.setDaemon(true);
        hilo.start();
        return tarea.get(5, TimeUnit.SECONDS);
    }

    /** SplashActivity launched, followed into the MainActivity that it starts. */
    public static MainActivity start() {
        return startMain().get();
    }

    /** As start(), keeping the controller of MainActivity. */
    static ActivityController<MainActivity> startMain() {
        Activity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
        // The splash finishes once it has started its next activity. That intent is taken from the
        // shadow and passed into the MainActivity built here, so its extras carry over.
        waitFor("the splash to close", splash::isFinishing);
        Intent next = shadowOf(splash).getNextStartedActivity();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class, next).setup();
        // One idle, so that work posted during setup has run before the caller looks at the
        // screen.
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    public static boolean shown(Activity activity, int id) {
        View v = activity.findViewById(id);
        // isShown is true only when the view and all its ancestors are visible and the view is
        // attached to a window.
        return v != null && v.isShown();
    }

    /** Signs an account in (made on first use) through the app's TokenService, which then holds its token and id. */
    public static com.cynovo.mina2.services.TokenService entrar(String email) {
        // Uses the application context, since no activity exists yet. A false result from
        // LoginEmail fails the test, with the address in the message.
        com.cynovo.mina2.services.TokenService ts = new com.cynovo.mina2.services.TokenService(org.robolectric.RuntimeEnvironment.getApplication());
        assertTrue("sign-in of " + email, ts.LoginEmail(email));
        return ts;
    }
}
