/*
 * Makes the game grid visible and enabled once the license check allows use, run on the UI thread
 * by LicenseCallback.allow.
 */
package com.ixbedex.jnes;

import android.view.View;
import android.widget.GridView;

class ShowGridRunnable implements Runnable {
	final LicenseCallback parent;
	ShowGridRunnable(LicenseCallback a) {
		parent = a;
	}
	public void run() {
		// Update and show the UI here.
		GridView gameView = (GridView)parent.activity.findViewById(R.id.gameview);
		gameView.setEnabled(true);
		gameView.setVisibility(View.VISIBLE);
	}
}
