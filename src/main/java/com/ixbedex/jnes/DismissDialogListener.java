/*
 * Dialog button handler that only closes the dialog that was clicked and leaves the activity
 * running.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;

class DismissDialogListener implements DialogInterface.OnClickListener {
	final MainActivity activity;

	DismissDialogListener(MainActivity a) {
		activity = a;
	}

	public void onClick(DialogInterface dialog, int id) {
		dialog.dismiss();
	}
}
