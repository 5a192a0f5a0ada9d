/*
 * Passes each tap on a key-map list row to KeyMapAdapter.togglePending with the row's position,
 * leaving the pending state itself to the adapter.
 */
package com.ixbedex.jnes;

import android.view.View;
import android.widget.AdapterView;

class KeyMapItemClickListener implements AdapterView.OnItemClickListener
{
    final EmulatorSettings settings;
    private final KeyMapAdapter adapter;
    
    KeyMapItemClickListener(EmulatorSettings parent, KeyMapAdapter keyMapAdapter)
    {
        settings = parent;
        adapter = keyMapAdapter;
    }
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id)
    {        
        adapter.togglePending(position);
    }
}
