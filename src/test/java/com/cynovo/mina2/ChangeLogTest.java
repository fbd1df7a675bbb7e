/*
 * Checks when the change-log dialog appears. It must not show on the very first run, must show
 * once after the package's version name changes, and must not show again after it has been
 * dismissed.
 */
package com.cynovo.mina2;

import android.app.AlertDialog;
import android.content.Context;
import android.os.Looper;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

public class ChangeLogTest extends Harness {

    static boolean registroVisible() {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        return d != null && d.isShowing();
    }

    @Test
    public void registroSoloTrasActualizar() {
        start();
        assertFalse("not on the first run ever", registroVisible());

        Context ctx = RuntimeEnvironment.getApplication();
        // Robolectric's package-manager shadow changes the installed version name between
        // launches, so the next start() runs as if the app had been updated.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo(ctx.getPackageName()).versionName = "1.1";
        MainActivity main = start();
        assertTrue("after an update", registroVisible());
        AlertDialog registro = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.changelog_texto), shadowOf(registro).getMessage().toString());
        registro.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs the work posted by the button click before the app is
        // launched again.
        shadowOf(Looper.getMainLooper()).idle();

        start();
        assertFalse("once per update", registroVisible());
    }
}
