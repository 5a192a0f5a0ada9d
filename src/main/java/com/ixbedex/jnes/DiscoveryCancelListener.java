/*
 * Stops the ROM discovery run when its progress dialog is cancelled, for example by pressing back.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;

class DiscoveryCancelListener implements DialogInterface.OnCancelListener {

	final RomDiscovery discovery;
	
	DiscoveryCancelListener(RomDiscovery discovery) {
		this.discovery = discovery;
	}
	@Override
	public void onCancel(DialogInterface dialog) {
		discovery.stopDiscovery();
	}

}
