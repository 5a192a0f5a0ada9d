/*
 * Rebuilds GameBrowseItem objects from a Parcel through GameBrowseItem's Parcel constructor; the
 * untyped framework methods delegate to typed helpers that return GameBrowseItem values and
 * arrays.
 */
package com.ixbedex.jnes;

import android.os.Parcel;
import android.os.Parcelable;

class GameBrowseItemCreator implements Parcelable.Creator {
	public GameBrowseItem createItem(Parcel in)
	{
		return(new GameBrowseItem(in));
	}
	
	public GameBrowseItem[] createArray(int size)
	{
		return(new GameBrowseItem[size]);
	}
	
	public Object createFromParcel(Parcel in)
	{
		return(createItem(in));
	}

	/**
	 * Returns a GameBrowseItem array, so callers can cast the result to that element type.
	 */
	public Object[] newArray(int size)
	{
		return(createArray(size));
	}
}
