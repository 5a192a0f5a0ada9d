/*
 * Shows a discovery exception in the activity's error dialog on the UI thread, with the exception
 * text followed by a support line. The activity must be a MainActivity or the cast throws.
 */
package com.ixbedex.jnes;

import android.app.Activity;

class ErrorDialogRunnable implements Runnable {

	final DiscoveryThread thread;
	private final Exception error;
	private final Activity activity;

	ErrorDialogRunnable(DiscoveryThread thread, Exception error, Activity activity) {
		this.thread = thread;
		this.error = error;
		this.activity = activity;
	}
	@Override
	public void run() {
		String message = String.format("%s\n\nSend this information to support@vendor.example", error.toString());
		MainActivity mainActivity = (MainActivity)activity;
		mainActivity.showErrorDialog("An error occurred", message);
	}

}
