/*
 * Holds one downloaded artwork image and its Last-Modified header value.
 */
package com.ixbedex.jnes;

public class ArtworkData {
	public byte[] data;
	public String lastModified;
}
