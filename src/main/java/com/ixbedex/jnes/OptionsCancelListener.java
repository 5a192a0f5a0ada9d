package com.ixbedex.jnes;

import android.content.DialogInterface;
import android.widget.CheckBox;
import android.widget.Spinner;

/**
 * Cancelling the options dialog is what commits its choices, so every control is read back into
 * settings and saved here.
 */
class OptionsCancelListener implements DialogInterface.OnCancelListener {

	final EmulatorSettings settings;
	private final KeyMapAdapter browser;
	private final CheckBox optionCheckBox1;
	private final CheckBox optionCheckBox2;
	private final CheckBox optionCheckBox3;
	private final CheckBox optionCheckBox4;
	private final CheckBox optionCheckBox5;
	private final Spinner optionSpinner;
	
	OptionsCancelListener(EmulatorSettings settings, KeyMapAdapter browser,
			CheckBox optionCheckBox1, CheckBox optionCheckBox2, CheckBox optionCheckBox3 ,
			CheckBox optionCheckBox4, CheckBox optionCheckBox5, Spinner optionSpinner ) {
		this.settings = settings;
		this.browser = browser;
		this.optionCheckBox1 = optionCheckBox1;
		this.optionCheckBox2 = optionCheckBox2;
		this.optionCheckBox3 = optionCheckBox3;
		this.optionCheckBox4 = optionCheckBox4;
		this.optionCheckBox5 = optionCheckBox5;
		this.optionSpinner = optionSpinner;
	}
	
	@Override
	public void onCancel(DialogInterface dialog) {
		// Key bindings come from the adapter, which may hold reset bindings set by
		// ActionClickListener.
		settings.keyBindings.applyMapping(this.browser.getBindings());
		settings.stereoAudio = optionCheckBox1.isChecked();
		settings.vpadEnable = optionCheckBox2.isChecked();
		settings.zapperEnable = optionCheckBox3.isChecked();
		settings.filterEnable = optionCheckBox4.isChecked();
		settings.autoSave = optionCheckBox5.isChecked();
		// The spinner's position index is stored as the pad size, so reordering its entries
		// changes the meaning of saved values.
		settings.vpadSize = optionSpinner.getSelectedItemPosition();
		settings.saveSettings();
	}
	
}
