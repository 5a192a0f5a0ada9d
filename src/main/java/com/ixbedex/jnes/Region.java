/*
 * Cartridge regions; GameAdapter shows Unknown as a blank label and the others by name.
 */
package com.ixbedex.jnes;

public enum Region {
	US,
	JAP,
	EUR,
	Unknown
}
