package com.ixbedex.jnes;

import android.content.Context;
import android.content.DialogInterface;

/**
 * The save slot chooser: the chosen row becomes the slot used by save and restore.
 */
class ChoiceClickListener implements DialogInterface.OnClickListener
{
    final EmulationActivity activity;
    
    ChoiceClickListener(EmulationActivity parent, Context context, String [] items)
    {
        activity = parent;
    }

    @Override
    public void onClick(DialogInterface dialog, int which)
    {
        // The tapped row index becomes the slot, so the first row is slot 0.
        activity.thread.slot = which;
    }
}
