/*
 * Holds player one's key-to-button assignments and the set of keys currently held, and turns them
 * into one controller byte. Key events feed setPressed, which keeps each code in pressedKeys at
 * most once; getState checks each bound code against that set and advances the turbo phase once
 * per call. Assignments start at gamepad defaults, can be overwritten from SharedPreferences by
 * load or from a KeyMapping array by applyMapping, and are written back by save under the same
 * player1-* keys; getMapping exports them for editing.
 */
package com.ixbedex.jnes;

import android.content.SharedPreferences;
import android.view.KeyEvent;

import java.util.LinkedList;

public class KeyBindings {
	/**
	 * Holds boxed Integer key codes of the keys now held down, each at most once.
	 */
	private LinkedList pressedKeys;
	/**
	 * Bit pattern shifted right on each getState call; its low bit gates the turbo buttons.
	 */
	private int turboPhase;
	private int up;
	private int down;
	private int left;
	private int right;
	private int select;
	private int start;
	private int buttonB;
	private int buttonA;
	private int turboB;
	private int turboA;
	
	public KeyBindings()
	{
		pressedKeys = new LinkedList();
		turboPhase = 170;  // every other frame
		
		// initialize default keys
		up = KeyEvent.KEYCODE_DPAD_UP;
		down = KeyEvent.KEYCODE_DPAD_DOWN;
		left = KeyEvent.KEYCODE_DPAD_LEFT;
		right = KeyEvent.KEYCODE_DPAD_RIGHT;
		select = KeyEvent.KEYCODE_BUTTON_SELECT;
		start = KeyEvent.KEYCODE_BUTTON_START;
		buttonB = KeyEvent.KEYCODE_BUTTON_B;
		buttonA = KeyEvent.KEYCODE_BUTTON_A;
		turboB = KeyEvent.KEYCODE_BUTTON_Y;
		turboA = KeyEvent.KEYCODE_BUTTON_X;
	}
	
	/**
	 * Stored assignments override the defaults set by this(); buttons with no stored key keep
	 * their defaults.
	 */
	public KeyBindings(SharedPreferences preferences)
	{
		this();
		load(preferences);
	}
	
	private boolean isPressed(int keyCode)
	{
		return(pressedKeys.contains(keyCode));
	}
	
	/**
	 * Keys listed here are always reserved; Back is reserved only when Alt is not held, so
	 * Alt+Back stays free.
	 */
	static public boolean isReservedKey(int keyCode, KeyEvent event)
	{
		boolean reserved = false;
		switch(keyCode)
		{
			case KeyEvent.KEYCODE_HOME:
			case KeyEvent.KEYCODE_VOLUME_UP:
			case KeyEvent.KEYCODE_VOLUME_DOWN:
			case KeyEvent.KEYCODE_POWER:
			case KeyEvent.KEYCODE_MENU:
			case KeyEvent.KEYCODE_SEARCH:
			case KeyEvent.KEYCODE_VOLUME_MUTE:
				reserved = true;
				break;
			case KeyEvent.KEYCODE_BACK:
				if(!event.isAltPressed())
					reserved = true;
				break;
		}
		return(reserved);
	}
	
	public void setPressed(int keyCode, boolean pressed) { 
		// Boxing matters: remove(Object) drops the matching key code, whereas an int argument
		// would pick remove(int) and delete by list position.
		Integer kobj = keyCode;
		boolean currentlyPressed = pressedKeys.contains(kobj);
		
		// Repeated presses of a held key add nothing, so one release clears it.
		if(pressed)
		{
			if(!currentlyPressed)
				pressedKeys.add(kobj);
		}
		else
		{
			if(currentlyPressed)
				pressedKeys.remove(kobj);
		}
	}

	/**
	 * Key names must match the ones load reads, or saved assignments would be lost on the next
	 * load.
	 */
	public void save(SharedPreferences.Editor editor) {
		editor.putInt("player1-up", up);
		editor.putInt("player1-down", down);
		editor.putInt("player1-left", left);
		editor.putInt("player1-right", right);
		editor.putInt("player1-b", buttonB);
		editor.putInt("player1-a", buttonA);
		editor.putInt("player1-turbo-b", turboB);
		editor.putInt("player1-turbo-a", turboA);
		editor.putInt("player1-select", select);
		editor.putInt("player1-start", start);
	}
	
	/**
	 * Each getInt falls back to the current field, so a missing key leaves that assignment
	 * unchanged.
	 */
	public void load(SharedPreferences preferences) {
		up = preferences.getInt("player1-up", up);
		down = preferences.getInt("player1-down", down);
		left = preferences.getInt("player1-left", left);
		right = preferences.getInt("player1-right", right);
		select = preferences.getInt("player1-select", select);
		start = preferences.getInt("player1-start", start);
		buttonB = preferences.getInt("player1-b", buttonB);
		buttonA = preferences.getInt("player1-a", buttonA);
		turboB = preferences.getInt("player1-turbo-b", turboB);
		turboA = preferences.getInt("player1-turbo-a", turboA);
	}
	
	/**
	 * Entries are applied in array order, so a later entry for the same button wins; buttons
	 * absent from the array keep their current keys.
	 */
	public void applyMapping(KeyMapping []mapping)
	{
		for(int i = 0; i < mapping.length; i++)
		{
			switch(mapping[i].button)
			{
			case Left:
				left = mapping[i].keyCode;
				break;
			case Right:
				right = mapping[i].keyCode;
				break;
			case Down:
				down = mapping[i].keyCode;
				break;
			case Up:
				up = mapping[i].keyCode;
				break;
			case A:
				buttonA = mapping[i].keyCode;
				break;
			case B:
				buttonB = mapping[i].keyCode;
				break;
			case Select:
				select = mapping[i].keyCode;
				break;
			case Start:
				start = mapping[i].keyCode;
				break;
			case TurboA:
				turboA = mapping[i].keyCode;
				break;
			case TurboB:
				turboB = mapping[i].keyCode;
				break;
			}
		}
	}
	
	/**
	 * Returns new objects each call, in a fixed order with waitingForKey false; editing them
	 * changes nothing here until they are passed to applyMapping.
	 */
	public KeyMapping[] getMapping()
	{
		KeyMapping []mapping = new KeyMapping[] { 
				new KeyMapping(PadButton.Up, up),
				new KeyMapping(PadButton.Down, down),
				new KeyMapping(PadButton.Left, left),
				new KeyMapping(PadButton.Right, right),
				new KeyMapping(PadButton.Select, select),
				new KeyMapping(PadButton.Start, start),
				new KeyMapping(PadButton.B, buttonB),
				new KeyMapping(PadButton.A, buttonA),
				new KeyMapping(PadButton.TurboB, turboB),
				new KeyMapping(PadButton.TurboA, turboA)
		};
		return(mapping);
	}
	
	/**
	 * Bits are A 0x01, B 0x02, Select 0x04, Start 0x08, Up 0x10, Down 0x20, Left 0x40, Right 0x80;
	 * holding the A key and the Up key gives 0x11. A key bound to two buttons sets both bits.
	 */
	public byte getState() { 
		byte state = 0;
		
		// The plain button takes precedence; its turbo key sets the same bit only when the phase's
		// low bit is 1.
		if (isPressed(buttonA))
			state |= 0x01;
		else if (isPressed(turboA) && (turboPhase & 0x01) != 0)
			state |= 0x01;
		
		if(isPressed(buttonB))
			state |= 0x02;
		else if (isPressed(turboB) && (turboPhase & 0x01) != 0)
			state |= 0x02;
		
		// The phase runs 170, 85, 42, 21, 10, 5, 2, 1 and back to 170, so its low bit goes 0, 1,
		// 0, 1 across calls; A and B are both tested before this shift, so they pulse together.
		turboPhase = (turboPhase == 1) ? 170 : (turboPhase >> 1);
		
		if (isPressed(select))
			state |= 0x04;
		
		if (isPressed(start))
			state |= 0x08;
		
		if (isPressed(up))
			state |= 0x10;
		
		if (isPressed(down))
			state |= 0x20;
		
		if (isPressed(left))
			state |= 0x40;
		
		if (isPressed(right))
			state |= 0x80;
	
		return state;
	}
}
