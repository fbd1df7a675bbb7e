/*
 * Defers showing a progress dialog: the static show factory configures it and posts a runnable
 * that shows it after the delay. All instances share one static Handler.
 */
package com.cynovo.mina2.controls;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

public class DelayedProgressDialog extends ProgressDialog {

	public DelayedProgressDialog(Context context) {
		super(context);
	}

	/**
	 * Created without a Looper, so it binds to the thread that loads this class.
	 */
	private static Handler dialogHandler = new Handler();
	private Runnable runner;
	
	public static ProgressDialog show(Context context, CharSequence title, CharSequence message, 
			long delayMillis, boolean cancelable) {

		final DelayedProgressDialog pd = new DelayedProgressDialog(context);
		pd.setTitle(title);
		pd.setMessage(message);
		pd.setCancelable(cancelable);
		pd.setCanceledOnTouchOutside(cancelable);
		pd.runner = new Runnable() {
			@Override
			public void run() {
				try {
					// Exceptions from the late show are swallowed so they never leave the
					// handler's run.
					pd.show();
				}
				catch (Exception e) {
					// ignored
				}
			}
		};
		dialogHandler.postDelayed(pd.runner, delayMillis);

		// Returned before it is visible; keep it to dismiss, which withdraws the pending show.
		return pd;
	}
	
	@Override
	public void dismiss() {
		// Withdraws the pending show, so a dialog dismissed or cancelled (cancel() dismisses too)
		// within the delay never appears.
		dialogHandler.removeCallbacks(runner);
		super.dismiss();
	}
}
