/*
 * Key listener for the key-mapping screen: each key press that is not reserved is passed to the
 * KeyMapAdapter as the binding for the control waiting for one. Reserved keys and key releases
 * pass through unhandled.
 */
package com.ixbedex.jnes;

import android.view.KeyEvent;
import android.view.View;

class ControllerKeyListener implements View.OnKeyListener
{
    final EmulatorSettings settings;
    private final KeyMapAdapter adapter;
    
    ControllerKeyListener(EmulatorSettings parent, KeyMapAdapter keyMapAdapter)
    {
        settings = parent;
        adapter = keyMapAdapter;
    }
    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        if (event.getAction() == KeyEvent.ACTION_DOWN)
        {
            if (KeyBindings.isReservedKey(keyCode, event))
            {
                return false;
            }
            return adapter.assignPendingKey(keyCode);
        }
        return false;
    }
}
