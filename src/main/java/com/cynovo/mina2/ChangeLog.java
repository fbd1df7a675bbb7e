package com.cynovo.mina2;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;

/**
 * Remembers in its own "changelog" preferences the last version that was run, and shows the
 * change-log text of R.string.changelog_texto. Closing the dialog stores the running version, so
 * the log shows once per update.
 */
public class ChangeLog {

	private static final String VERSION_KEY = "ultimaVersion";

	Context _context;
	SharedPreferences prefs;

	public ChangeLog(Context context) {
		this._context = context;
		prefs = context.getSharedPreferences("changelog", Context.MODE_PRIVATE);
	}

	public boolean firstRunEver() {
		return !prefs.contains(VERSION_KEY);
	}

	public String getLastVersion() {
		return prefs.getString(VERSION_KEY, "");
	}

	/**
	 * versionName of the installed package; "" when it has none.
	 */
	public String getThisVersion() {
		try {
			String version = _context.getPackageManager().getPackageInfo(_context.getPackageName(), 0).versionName;
			return version != null ? version : "";
		} catch (PackageManager.NameNotFoundException e) {
			return "";
		}
	}

	public void updateVersionInPreferences() {
		prefs.edit().putString(VERSION_KEY, getThisVersion()).commit();
	}

	public Dialog getLogDialog() {
		AlertDialog.Builder builder = new AlertDialog.Builder(_context);
		builder.setTitle(_context.getString(R.string.changelog_titulo, getThisVersion()));
		builder.setMessage(R.string.changelog_texto);
		builder.setPositiveButton(R.string.changelog_aceptar, null);
		AlertDialog dialog = builder.create();
		// OK, back and a touch outside all end here.
		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				updateVersionInPreferences();
			}
		});
		return dialog;
	}
}
