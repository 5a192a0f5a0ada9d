/*
 * Shows a license dialog without the retry option, carrying an application error message built by
 * LicenseCallback.
 */
package com.ixbedex.jnes;

import android.app.Dialog;

class ShowErrorRunnable implements Runnable {
	final LicenseCallback parent;
	private final String message;
	ShowErrorRunnable(LicenseCallback a, String m) {
		parent = a;
		message = m;
	}
	public void run() {
		Dialog d = parent.activity.createLicenseDialog(false, message);
		// Not cancelable, so the dialog cannot be dismissed without one of its buttons.
		d.setCancelable(false);
		d.show();  
	}
}
