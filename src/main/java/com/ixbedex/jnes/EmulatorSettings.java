/*
 * Holds the emulator's user options as public fields, fills them from a SharedPreferences store
 * when constructed, and writes them back to that store through saveSettings. createDialog builds a
 * two-tab settings dialog whose checkboxes, spinner and key-mapping list start from the current
 * field values. The listeners it installs each receive this object and the shared key-mapping
 * adapter. Key bindings live in a KeyBindings object that reads from and saves into the same
 * preferences.
 */
package com.ixbedex.jnes;

import android.app.Dialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TabHost;

public class EmulatorSettings
{
	/* Options */
	public boolean stereoAudio = false;
	public boolean vpadEnable = true;
	public boolean zapperEnable = false;
	public boolean filterEnable = true;
	public boolean autoSave = true;
	/**
	 * Used directly as the spinner position, so it must index an entry of the vpad_array resource;
	 * 1 selects the second entry.
	 */
	public int vpadSize = 1;
	public KeyBindings keyBindings;
	
	/* Preferences */
	private SharedPreferences prefs;
	
	public EmulatorSettings(ContextWrapper wrapper)
	{
		// The store is named after MainActivity's simple class name in private mode, so every
		// instance built this way reads and writes the same preferences.
		this.prefs = wrapper.getSharedPreferences(MainActivity.class.getSimpleName(), Context.MODE_PRIVATE);
		loadSettings();
	}
	
	public EmulatorSettings(SharedPreferences pref)
	{
		prefs = pref;
		loadSettings();
	}
	
	final Dialog createDialog(Context context, LayoutInflater inflater)
	{
		/* Create layout and access elements */
		View desc = inflater.inflate(R.layout.settings_dialog, null);
		CheckBox stereoAudioCheckBox = (CheckBox)desc.findViewById(R.id.stereoAudioCheckBox);
		CheckBox vpadEnableCheckBox = (CheckBox)desc.findViewById(R.id.vpadEnableCheckBox);
		CheckBox zapperEnableCheckBox = (CheckBox)desc.findViewById(R.id.zapperEnableCheckBox);
		CheckBox autoSaveCheckBox = (CheckBox)desc.findViewById(R.id.autoSaveCheckBox);
		Spinner vpadSpinner = (Spinner)desc.findViewById(R.id.vpadSpinner);
		CheckBox filterEnableCheckBox = (CheckBox)desc.findViewById(R.id.filterEnableCheckBox);
		Button defaultsButton = (Button)desc.findViewById(R.id.button1);
		ListView listView = (ListView)desc.findViewById(R.id.listView1);
		
		// Key Bindings
		KeyMapping[] mappingList = this.keyBindings.getMapping();
		KeyMapAdapter adapter = new KeyMapAdapter(context, mappingList);
		
		// Vpad
		ArrayAdapter<CharSequence> vpadAdapter = ArrayAdapter.createFromResource(context, R.array.vpad_array,
			    android.R.layout.simple_spinner_item);
		vpadAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		vpadSpinner.setAdapter(vpadAdapter);
		// Relies on the stored vpadSize being in range for vpad_array; the value comes straight
		// from preferences with no bounds check here.
		vpadSpinner.setSelection(vpadSize);
		
		listView.setAdapter(adapter);
		listView.setFocusable(true);
		// The key listener, the item click listener and the defaults button all share one adapter,
		// so a change made through any of them shows in the same list.
		listView.setOnKeyListener(new ControllerKeyListener(this, adapter));
		listView.setOnItemClickListener(new KeyMapItemClickListener(this, adapter));
		
		// Define handler for the defaults button
		defaultsButton.setOnClickListener(new DefaultsClickListener(this, adapter));

		// Init checkboxes
		stereoAudioCheckBox.setChecked(this.stereoAudio);
		vpadEnableCheckBox.setChecked(this.vpadEnable);
		zapperEnableCheckBox.setChecked(this.zapperEnable);
		filterEnableCheckBox.setChecked(this.filterEnable);
		autoSaveCheckBox.setChecked(this.autoSave);
		
		// setup the tabhost for the tab view
		TabHost tabs = (TabHost) desc.findViewById(R.id.tabhost);
        // A TabHost found by id must have setup called before tabs are added.
        tabs.setup();

        // tab 1
        TabHost.TabSpec spec = tabs.newTabSpec("tag1");
        spec.setContent(R.id.tab1);
        spec.setIndicator("General");
        tabs.addTab(spec);
        
        // tab 2
        TabHost.TabSpec spec2 = tabs.newTabSpec("tag2");
        spec2.setContent(R.id.tab2);
        spec2.setIndicator("Key Remapping");
        tabs.addTab(spec2);

		// Create dialog
		Dialog dialog = new Dialog(context);
		dialog.setContentView(desc);
		dialog.setTitle(R.string.settings);
		dialog.setCancelable(true);
		
		// Cancel listener gets the adapter and the dialog's controls
		dialog.setOnCancelListener(new OptionsCancelListener(this, adapter, stereoAudioCheckBox, vpadEnableCheckBox,
				zapperEnableCheckBox, filterEnableCheckBox, autoSaveCheckBox, vpadSpinner));

		// Set dialog width to 320dp
		float density = context.getResources().getDisplayMetrics().density;
		// Converts 320 dp to pixels, e.g. density 1.5 gives 480 px and 2.0 gives 640 px; height
		// still wraps the content.
		int width = (int)(320 * density);
		Window window = dialog.getWindow();
		window.setLayout(width, ViewGroup.LayoutParams.WRAP_CONTENT);
		return(dialog);
	}

	/* Loads preferences */
	private void loadSettings()
	{
		// Each key and default here must match the writes in saveSettings, or a saved value would
		// be read back as its default.
		this.stereoAudio = this.prefs.getBoolean("stereo-audio", false);
		this.vpadEnable = this.prefs.getBoolean("vpad-enable", true);
		this.zapperEnable = this.prefs.getBoolean("zapper-enable", false);
		this.filterEnable = this.prefs.getBoolean("filter-enable", true);
		this.autoSave = this.prefs.getBoolean("auto-save", true);
		this.vpadSize = this.prefs.getInt("vpad-size", 1);
		// Bindings are read from the same preferences and rebuilt on every load.
		this.keyBindings = new KeyBindings(this.prefs);
	}
	
	/* Save preferences */
	final void saveSettings()
	{
		SharedPreferences.Editor edit = this.prefs.edit();
		edit.putBoolean("stereo-audio", this.stereoAudio);
		edit.putBoolean("vpad-enable", this.vpadEnable);
		edit.putBoolean("zapper-enable", this.zapperEnable);
		edit.putBoolean("filter-enable", this.filterEnable);
		edit.putBoolean("auto-save", this.autoSave);
		edit.putInt("vpad-size", this.vpadSize);
		// Key bindings go into the same editor, so they are stored by the single commit below
		// along with the other options.
		this.keyBindings.save(edit);
		// Nothing is written until commit, which writes synchronously on the calling thread; its
		// success result is not checked.
		edit.commit();
	}
}
