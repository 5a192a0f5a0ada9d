/*
 * Handles the license dialog's button: when retry is set it runs the license check again with the
 * activity's existing listener; otherwise it opens this app's store listing, built from the
 * package name, with an ACTION_VIEW intent.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

class RetryDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	boolean retry;
	
	RetryDialogListener(MainActivity a, boolean r) {
		activity = a;
		retry = r;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		if (retry) {
			// run the license check again
			activity.licenseManager.checkAccess(activity.licenseListener);
		}
		else {
			Intent marketIntent = new Intent(Intent.ACTION_VIEW,
					Uri.parse("http://market.android.com/details?id=" + activity.getPackageName())); 
			activity.startActivity(marketIntent); 
		}
	}
}
