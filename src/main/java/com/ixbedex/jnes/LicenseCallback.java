/*
 * Receives license check results and turns them into UI: allow reveals the game grid, while
 * dontAllow and applicationError show a blocking dialog. Each callback first checks isFinishing,
 * so nothing is shown on a closing activity, and it hands view work to runOnUiThread or
 * activity.handler instead of touching views itself.
 */
package com.ixbedex.jnes;

import android.util.Log;

import com.google.android.vending.licensing.LicenseCheckerCallback;

class LicenseCallback implements LicenseCheckerCallback {
	final MainActivity activity;

	LicenseCallback(MainActivity a) {
		activity = a;
	}

	@Override
	public void allow(final int reason) {
		if (!activity.isFinishing())
			activity.runOnUiThread(new ShowGridRunnable(this));
	}

	@Override
	public void dontAllow(final int reason) {
		if (!activity.isFinishing()) {
			// 291 is the policy's retry code
			final boolean retry = reason == 291;
			String result = "Policy error: " + Integer.toString(reason);
			Log.e("error", result);
			activity.handler.post(new ShowLicenseErrorRunnable(this, retry, result));
		}
	}

	@Override
	public void applicationError(int reason) {
		if (!activity.isFinishing()) {
			// Fills the reason code into the application_error string resource.
			String result = String.format(
					activity.getString(R.string.application_error), reason);
			Log.e("error", result);
			activity.handler.post(new ShowErrorRunnable(this, result));  
		}
	}
}
