/*
 * Dialog button handler that finishes the owning activity, closing the whole screen rather than
 * just the dialog.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;

class FinishDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;
	FinishDialogListener(MainActivity a) {
		activity = a;
	}
	
	public void onClick(DialogInterface dialog, int id) {
		activity.finish();
	}
}
