/*
 * Shows the license-denied dialog with the message and retry choice from
 * LicenseCallback.dontAllow; cancel is disabled, so only a dialog button closes it.
 */
package com.ixbedex.jnes;

import android.app.Dialog;

class ShowLicenseErrorRunnable implements Runnable {
	final LicenseCallback parent;
	private final boolean retry;
	private final String message;
	ShowLicenseErrorRunnable(LicenseCallback a, boolean r, String m) {
		parent = a;
		retry = r;
		message = m;
	}
	public void run() {
		Dialog d = parent.activity.createLicenseDialog(retry, message);
		d.setCancelable(false);
		d.show();
	}
}
