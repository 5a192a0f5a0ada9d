package com.ixbedex.jnes;

import android.view.View;

/* Replaces the adapter's bindings with those of a fresh KeyBindings instance. */
class ActionClickListener implements View.OnClickListener {

	final EmulatorSettings settings;
	private final KeyMapAdapter browser;
	
	ActionClickListener(EmulatorSettings settings, KeyMapAdapter browser) {
		this.settings = settings;
		this.browser = browser;
	}
	
	@Override
	public void onClick(View view) {
		// Only the adapter changes here; the saved settings pick up these bindings when the
		// options dialog is cancelled.
		KeyBindings bindings = new KeyBindings();
		
		this.browser.setBindings(bindings.getMapping());
	}

}
