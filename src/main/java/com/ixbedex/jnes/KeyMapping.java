/*
 * Pairs one pad button with the key code bound to it, plus a flag the remapping list sets while it
 * waits for the user to press a new key. keyCodeToString turns Android key codes into short labels
 * for that list: digits and letters map to their character, D-pad and gamepad keys to spelled-out
 * names, and a few system keys to their names. Any code not listed falls back to "KeyCode: "
 * followed by the number, so every code gets some label.
 */
package com.ixbedex.jnes;

import android.view.KeyEvent;

public class KeyMapping {
	public PadButton button;
	public int keyCode;
	/**
	 * KeyMapAdapter sets this while capturing a key for this row and clears it once a code is
	 * stored.
	 */
	public boolean waitingForKey;

	/**
	 * A new mapping starts out not waiting for a key.
	 */
	public KeyMapping(PadButton b, int k)
	{
		this.button = b;
		this.keyCode = k;
		this.waitingForKey = false;
	}
	
	/**
	 * Every path assigns name, including the default branch, so the starting "Unknown" is never
	 * what gets returned unchanged.
	 */
	public static String keyCodeToString(int keyCode)
	{
		String name = "Unknown";
		switch(keyCode)
		{
		// Digit keys label as the bare digit.
		case	KeyEvent.KEYCODE_0:
				name = "0";
				break;
		case	KeyEvent.KEYCODE_1:
				name = "1";
				break;
		case	KeyEvent.KEYCODE_2:
				name = "2";
				break;
		case	KeyEvent.KEYCODE_3:
				name = "3";
				break;
		case	KeyEvent.KEYCODE_4:
				name = "4";
				break;
		case	KeyEvent.KEYCODE_5:
				name = "5";
				break;
		case	KeyEvent.KEYCODE_6:
				name = "6";
				break;
		case	KeyEvent.KEYCODE_7:
				name = "7";
				break;
		case	KeyEvent.KEYCODE_8:
				name = "8";
				break;
		case	KeyEvent.KEYCODE_9:
				name = "9";
				break;
		// Letter keys label in upper case, since a key code does not carry shift state.
		case	KeyEvent.KEYCODE_A:
				name = "A";
				break;
		case	KeyEvent.KEYCODE_B:
				name = "B";
				break;
		case	KeyEvent.KEYCODE_C:
				name = "C";
				break;
		case	KeyEvent.KEYCODE_D:
				name = "D";
				break;
		case	KeyEvent.KEYCODE_E:
				name = "E";
				break;
		case	KeyEvent.KEYCODE_F:
				name = "F";
				break;
		case	KeyEvent.KEYCODE_G:
				name = "G";
				break;
		case	KeyEvent.KEYCODE_H:
				name = "H";
				break;
		case	KeyEvent.KEYCODE_I:
				name = "I";
				break;
		case	KeyEvent.KEYCODE_J:
				name = "J";
				break;
		case	KeyEvent.KEYCODE_K:
				name = "K";
				break;
		case	KeyEvent.KEYCODE_L:
				name = "L";
				break;
		case	KeyEvent.KEYCODE_M:
				name = "M";
				break;
		case	KeyEvent.KEYCODE_N:
				name = "N";
				break;
		case	KeyEvent.KEYCODE_O:
				name = "O";
				break;
		case	KeyEvent.KEYCODE_P:
				name = "P";
				break;
		case	KeyEvent.KEYCODE_Q:
				name = "Q";
				break;
		case	KeyEvent.KEYCODE_R:
				name = "R";
				break;
		case	KeyEvent.KEYCODE_S:
				name = "S";
				break;
		case	KeyEvent.KEYCODE_T:
				name = "T";
				break;
		case	KeyEvent.KEYCODE_U:
				name = "U";
				break;
		case	KeyEvent.KEYCODE_V:
				name = "V";
				break;
		case	KeyEvent.KEYCODE_W:
				name = "W";
				break;
		case	KeyEvent.KEYCODE_X:
				name = "X";
				break;
		case	KeyEvent.KEYCODE_Y:
				name = "Y";
				break;
		case	KeyEvent.KEYCODE_Z:
				name = "Z";
				break;
		// Editing and text keys get short word labels.
		case	KeyEvent.KEYCODE_DEL:
				name = "Del";
				break;
		case	KeyEvent.KEYCODE_ENTER:
				name = "Enter";
				break;
		case	KeyEvent.KEYCODE_SPACE:
				name = "Space";
				break;
		case	KeyEvent.KEYCODE_SYM:
				name = "Sym";
				break;
		// Punctuation keys label as the single character they type.
		case	KeyEvent.KEYCODE_EQUALS:
				name = "=";
				break;
		case	KeyEvent.KEYCODE_SEMICOLON:
				name = ";";
				break;
		case	KeyEvent.KEYCODE_PLUS:
				name = "+";
				break;
		case	KeyEvent.KEYCODE_MINUS:
				name = "-";
				break;
		case	KeyEvent.KEYCODE_STAR:
				name = "*";
				break;
		case	KeyEvent.KEYCODE_SLASH:
				name = "/";
				break;
		case	KeyEvent.KEYCODE_COMMA:
				name = ",";
				break;
		case	KeyEvent.KEYCODE_PERIOD:
				name = ".";
				break;
		case	KeyEvent.KEYCODE_AT:
				name = "@";
				break;
		case	KeyEvent.KEYCODE_APOSTROPHE:
				name = "'";
				break;
		case	KeyEvent.KEYCODE_BACKSLASH:
				name = "\\";
				break;
		case	KeyEvent.KEYCODE_GRAVE:
				name = "`";
				break;
		case	KeyEvent.KEYCODE_LEFT_BRACKET:
				name = "(";
				break;
		case	KeyEvent.KEYCODE_RIGHT_BRACKET:
				name = ")";
				break;
		case	KeyEvent.KEYCODE_TAB:
				name = "Tab";
				break;
		// D-pad keys carry a "Pad " prefix to set them apart from gamepad buttons.
		case	KeyEvent.KEYCODE_DPAD_CENTER:
				name = "Pad Center";
				break;
		case	KeyEvent.KEYCODE_DPAD_DOWN:
				name = "Pad Down";
				break;
		case	KeyEvent.KEYCODE_DPAD_LEFT:
				name = "Pad Left";
				break;
		case	KeyEvent.KEYCODE_DPAD_RIGHT:
				name = "Pad Right";
				break;
		case	KeyEvent.KEYCODE_DPAD_UP:
				name = "Pad Up";
				break;
		case	KeyEvent.KEYCODE_POUND:
				name = "#";
				break;
		case	KeyEvent.KEYCODE_VOLUME_DOWN:
				name = "Volume Down";
				break;
		case	KeyEvent.KEYCODE_VOLUME_UP:
				name = "Volume Up";
				break;
		// Gamepad keys carry a "Button " prefix, so BUTTON_L1 reads "Button L1".
		case	KeyEvent.KEYCODE_BUTTON_A:
				name = "Button A";
				break;
		case	KeyEvent.KEYCODE_BUTTON_B:
				name = "Button B";
				break;
		case	KeyEvent.KEYCODE_BUTTON_C:
				name = "Button C";
				break;
		case	KeyEvent.KEYCODE_BUTTON_X:
				name = "Button X";
				break;
		case	KeyEvent.KEYCODE_BUTTON_Y:
				name = "Button Y";
				break;
		case	KeyEvent.KEYCODE_BUTTON_Z:
				name = "Button Z";
				break;
		case	KeyEvent.KEYCODE_BUTTON_L1:
				name = "Button L1";
				break;
		case	KeyEvent.KEYCODE_BUTTON_R1:
				name = "Button R1";
				break;
		case	KeyEvent.KEYCODE_BUTTON_L2:
				name = "Button L2";
				break;
		case	KeyEvent.KEYCODE_BUTTON_R2:
				name = "Button R2";
				break;
		case	KeyEvent.KEYCODE_BUTTON_THUMBL:
				name = "Button ThumbL";
				break;
		case	KeyEvent.KEYCODE_BUTTON_THUMBR:
				name = "Button ThumbR";
				break;
		case	KeyEvent.KEYCODE_BUTTON_START:
				name = "Button Start";
				break;
		case	KeyEvent.KEYCODE_BUTTON_SELECT:
				name = "Button Select";
				break;
		case	KeyEvent.KEYCODE_BUTTON_MODE:
				name = "Button Mode";
				break;
		// Numbered generic gamepad buttons 1 through 16 label as "Button " plus the number.
		case	KeyEvent.KEYCODE_BUTTON_1:
				name = "Button 1";
				break;
		case	KeyEvent.KEYCODE_BUTTON_2:
				name = "Button 2";
				break;
		case	KeyEvent.KEYCODE_BUTTON_3:
				name = "Button 3";
				break;
		case	KeyEvent.KEYCODE_BUTTON_4:
				name = "Button 4";
				break;
		case	KeyEvent.KEYCODE_BUTTON_5:
				name = "Button 5";
				break;
		case	KeyEvent.KEYCODE_BUTTON_6:
				name = "Button 6";
				break;
		case	KeyEvent.KEYCODE_BUTTON_7:
				name = "Button 7";
				break;
		case	KeyEvent.KEYCODE_BUTTON_8:
				name = "Button 8";
				break;
		case	KeyEvent.KEYCODE_BUTTON_9:
				name = "Button 9";
				break;
		case	KeyEvent.KEYCODE_BUTTON_10:
				name = "Button 10";
				break;
		case	KeyEvent.KEYCODE_BUTTON_11:
				name = "Button 11";
				break;
		case	KeyEvent.KEYCODE_BUTTON_12:
				name = "Button 12";
				break;
		case	KeyEvent.KEYCODE_BUTTON_13:
				name = "Button 13";
				break;
		case	KeyEvent.KEYCODE_BUTTON_14:
				name = "Button 14";
				break;
		case	KeyEvent.KEYCODE_BUTTON_15:
				name = "Button 15";
				break;
		case	KeyEvent.KEYCODE_BUTTON_16:
				name = "Button 16";
				break;
		// KeyBindings.isReservedKey treats these three as reserved, Back only when Alt is not
		// held.
		case	KeyEvent.KEYCODE_MENU:
				name = "Menu";
				break;
		case	KeyEvent.KEYCODE_HOME:
				name = "Home";
				break;
		case	KeyEvent.KEYCODE_BACK:
				name = "Back";
				break;
		// Named explicitly so this code reads "Unknown" rather than the numeric fallback.
		case	KeyEvent.KEYCODE_UNKNOWN:
				name = "Unknown";
				break;
		// Integer.toString gives decimal, so an unmatched code n reads "KeyCode: n".
		default:
				name = "KeyCode: " + Integer.toString(keyCode);
		}
		return(name);
	}
	
	/**
	 * Label for this mapping's current key, as shown in the remapping list.
	 */
	public String getKeyName()
	{
		return(keyCodeToString(keyCode));
	}
}
