/*
 * Runs RomDiscovery.discoverGames off the UI thread. A failure is logged and shown as an error
 * dialog posted to the UI thread. Afterwards the progress dialog is dismissed if showing.
 */
package com.ixbedex.jnes;

import android.app.Activity;

class DiscoveryThread extends Thread {

	final RomDiscovery discovery;
	private final Activity activity;
	private final Runnable callback;

	DiscoveryThread(RomDiscovery discovery, Activity activity, Runnable callback) {
		super();
		this.discovery = discovery;
		this.activity = activity;
		this.callback = callback;
	}

	@Override
	public void run() {
		try {
			discovery.discoverGames(activity, callback);
		} catch (Exception ex) {
			Logger.log("RomDiscovery", ex.toString());
			ex.printStackTrace();
			activity.runOnUiThread(new ErrorDialogRunnable(this, ex, activity));
		}

		if (discovery.progressDialog.isShowing()) {
			discovery.progressDialog.dismiss();
		}
		// Clearing both fields marks the run as finished for stopDiscovery and
		// ProgressMessageRunnable.
		discovery.progressDialog = null;
		discovery.discoveryThread = null;
	}

}
