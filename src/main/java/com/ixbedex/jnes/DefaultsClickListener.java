package com.ixbedex.jnes;

import android.view.View;

/* Replaces the adapter's bindings with those of a fresh KeyBindings instance. */
class DefaultsClickListener implements View.OnClickListener {

	final EmulatorSettings settings;
	private final KeyMapAdapter adapter;
	
	DefaultsClickListener(EmulatorSettings settings, KeyMapAdapter adapter) {
		this.settings = settings;
		this.adapter = adapter;
	}
	
	@Override
	public void onClick(View view) {
		// Only the adapter changes here; the saved settings pick up these bindings when the
		// options dialog is cancelled.
		KeyBindings bindings = new KeyBindings();
		
		// A new KeyBindings carries the default keys; the test expects player1-up back at
		// KEYCODE_DPAD_UP after cancel.
		this.adapter.setBindings(bindings.getMapping());
	}

}
