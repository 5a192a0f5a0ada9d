/*
 * Dialog button handler that dismisses the dialog and then finishes the owning EmulationActivity,
 * as used by the unsupported-game dialog.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;

class FinishOnClickListener implements DialogInterface.OnClickListener
{
    final EmulationActivity activity;
    
    FinishOnClickListener(EmulationActivity parent)
    {
        activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
        activity.finish();
    }
}
