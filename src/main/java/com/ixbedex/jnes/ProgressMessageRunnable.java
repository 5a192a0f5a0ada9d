/*
 * Posted to the UI thread when scanning ends and artwork updating begins; does nothing if the
 * dialog was already cleared.
 */
package com.ixbedex.jnes;

import android.app.ProgressDialog;

class ProgressMessageRunnable implements Runnable {

	final RomDiscovery discovery;

	ProgressMessageRunnable(RomDiscovery discovery) {
		this.discovery = discovery;
	}
	
	@Override
	public void run() {
		ProgressDialog dialog = discovery.progressDialog;
		if (dialog != null) {
			dialog.setMessage("Updating artwork (Press back to cancel)");
		}
	}

}
