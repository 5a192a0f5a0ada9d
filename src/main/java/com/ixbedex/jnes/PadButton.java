/*
 * Names the ten controller buttons that KeyMapping rows and KeyBindings assign keys to.
 */
package com.ixbedex.jnes;

public enum PadButton {
	Left,
	Right,
	Down,
	Up,
	A,
	B,
	Select,
	Start,
	TurboA,
	TurboB
}
