/*
 * Logs each broadcast that has an action, then runs processIntent on a new thread. goAsync keeps
 * the broadcast alive until finish is called after processing. Intents with no action are ignored.
 * Subclasses override processIntent, which does nothing in this class.
 */
package org.renvaren.app.android.common;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class CommonAlertReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(final Context context, Intent anIntent) {
		final String action = anIntent.getAction();
		if (action != null) {
			Log.i("AlertReceiver", "Intent received: " + action);
			final PendingResult result = goAsync();
			final Context thisContext = context;
			final Intent thisIntent = anIntent;
			Thread thread = new Thread() {
				@Override
				public void run() {
					processIntent(thisContext, thisIntent);
					result.finish();
				}
			};
			thread.start();
		}
	}

	protected void processIntent(Context context, Intent anIntent) {
	}
}
