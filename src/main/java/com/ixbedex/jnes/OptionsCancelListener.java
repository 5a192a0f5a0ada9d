/*
 * Saves the options dialog's state when the dialog is cancelled. Key bindings come from the
 * adapter, and each checkbox and the virtual pad spinner is copied into EmulatorSettings. Then
 * saveSettings persists everything, so in this listener cancelling keeps the changes rather than
 * discarding them.
 */
package com.ixbedex.jnes;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

class OptionsCancelListener implements DialogInterface.OnCancelListener {

	final EmulatorSettings settings;
	private final KeyMapAdapter adapter;
	private final CheckBox stereoAudioCheckBox;
	private final CheckBox vpadEnableCheckBox;
	private final CheckBox zapperEnableCheckBox;
	private final CheckBox filterEnableCheckBox;
	private final CheckBox autoSaveCheckBox;
	private final Spinner vpadSpinner;
	
	OptionsCancelListener(EmulatorSettings settings, KeyMapAdapter adapter,
			CheckBox stereoAudioCheckBox, CheckBox vpadEnableCheckBox, CheckBox zapperEnableCheckBox ,
			CheckBox filterEnableCheckBox, CheckBox autoSaveCheckBox, Spinner vpadSpinner ) {
		this.settings = settings;
		this.adapter = adapter;
		this.stereoAudioCheckBox = stereoAudioCheckBox;
		this.vpadEnableCheckBox = vpadEnableCheckBox;
		this.zapperEnableCheckBox = zapperEnableCheckBox;
		this.filterEnableCheckBox = filterEnableCheckBox;
		this.autoSaveCheckBox = autoSaveCheckBox;
		this.vpadSpinner = vpadSpinner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Key bindings come from the adapter, which may hold reset bindings set by
		// DefaultsClickListener.
		settings.keyBindings.applyMapping(this.adapter.getBindings());
		settings.stereoAudio = stereoAudioCheckBox.isChecked();
		settings.vpadEnable = vpadEnableCheckBox.isChecked();
		settings.zapperEnable = zapperEnableCheckBox.isChecked();
		settings.filterEnable = filterEnableCheckBox.isChecked();
		settings.autoSave = autoSaveCheckBox.isChecked();
		// The spinner's position index is stored, not its item text, so reordering the spinner
		// entries changes what a saved size means.
		settings.vpadSize = vpadSpinner.getSelectedItemPosition();
		// Called only after every field is assigned, so the persisted copy holds all of them.
		settings.saveSettings();
	}
	
}
