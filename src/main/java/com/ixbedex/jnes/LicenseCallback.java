package com.ixbedex.jnes;

import android.util.Log;

/**
 * License callbacks; each checks isFinishing so no UI is posted to a closing activity.
 */
class LicenseCallback implements com.a.a.a.a.m {
	final MainActivity activity;

	LicenseCallback(MainActivity a) {
		activity = a;
	}

	@Override
	public void a(final int reason) {
		if (!activity.isFinishing())
			activity.runOnUiThread(new ShowGridRunnable(this));
	}

	@Override
	public void b(final int reason) {
		if (!activity.isFinishing()) {
			// 291 is the policy's retry code
			final boolean retry = reason == 291;
			String result = "Policy error: " + Integer.toString(reason);
			Log.e("error", result);
			activity.handler.post(new ShowLicenseErrorRunnable(this, retry, result));
		}
	}

	@Override
	public void c(int reason) {
		if (!activity.isFinishing()) {
			String result = String.format(
					activity.getString(R.string.application_error), reason);
			Log.e("error", result);
			activity.handler.post(new ShowErrorRunnable(this, result));  
		}
	}
}
