/*
 * Feeds game entries to a grid, one cell per game showing its title, region and cover art. Two
 * arrays back it: allItems, fixed at construction, and visibleItems, which GameFilter replaces
 * with the matches for the search text before calling notifyDataSetChanged. getCount, getItem and
 * getView all read visibleItems, not the array given to the superclass. Cover art is read from a
 * private SharedPreferences store as Base64 text keyed by the game's CRC, decoded once per item
 * and kept on the item's thumbnail field, with a bundled cartridge picture as the fallback.
 */
package com.ixbedex.jnes;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;

import com.google.android.vending.licensing.util.Base64;
import com.google.android.vending.licensing.util.Base64DecoderException;

public class GameAdapter extends ArrayAdapter
{
	private final Activity activity;
	/**
	 * Private "restlet-cache" store that getView reads cached artwork from.
	 */
	private SharedPreferences preferences;
	/**
	 * visibleItems is the list of items that pass the current EditText filter
	 */
	GameBrowseItem []visibleItems;
	
	/**
	 * allItems is the unfiltered/unsorted list of games
	 */
	final GameBrowseItem []allItems;
	/**
	 * Decoded once here and shared by every cell that has no usable artwork.
	 */
	private Bitmap defaultCover;
	
	public GameAdapter(Activity a, GameBrowseItem[] i)
	{ 
		super(a, R.layout.list_nesgame, i);
		activity = a;
		preferences = activity.getSharedPreferences("restlet-cache", Context.MODE_PRIVATE);
		// Both fields start as the same array, so before any filter runs every game is visible.
		visibleItems = i;
		allItems = i;
		BitmapFactory.Options options = new BitmapFactory.Options();
		options.inScaled = false; // don't scale default cover art
		defaultCover = BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_nes_cartridge, options);
	}
	
	public GameBrowseItem getItemAt(int index)
	{
		return(visibleItems != null ? visibleItems[index] : null);
	}
	
	public int getCount()
	{
		return(visibleItems != null ? visibleItems.length : 0);
	}
	
	@SuppressLint("DefaultLocale")
	public Filter getFilter()
	{
		// A new GameFilter is made on each call; it reads allItems and writes visibleItems on this
		// adapter.
		return(new GameFilter(this));
	}

	public Object getItem(int position)
	{
		return(getItemAt(position));
	}

	/**
	 * Reuses the recycled view and its holder when given one, so inflation and view lookups happen
	 * once per cell view, not once per item shown.
	 */
	public View getView(int position, View convertView, ViewGroup parent)
	{
		View rootView = convertView;
		GameViewHolder viewHolder = null;
		
		if (rootView == null)
		{
			LayoutInflater inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			rootView = inflater.inflate(R.layout.list_nesgame, parent, false);
		}
		
		// The tag carries the GameViewHolder created the first time this view was bound.
		Object tag = rootView.getTag();
		if (tag != null)
			viewHolder = (GameViewHolder)tag;
		else
		{
			viewHolder = new GameViewHolder(this, rootView);
			rootView.setTag(viewHolder);
		}
		
		viewHolder.label.setText(visibleItems[position].title);
		// Unknown regions show a blank label; other regions show their enum name, such as "EUR".
		viewHolder.region.setText(visibleItems[position].region == Region.Unknown ?
				"" : visibleItems[position].region.toString());
		
		// load cached artwork if there is any
		String base64Data = preferences.getString(String.format("%08x.artwork", visibleItems[position].crc), null);
		// The cache key is the CRC as eight lowercase, zero-padded hex digits, so a CRC of 0x1A2B
		// looks up "00001a2b.artwork".
		if (base64Data != null) {
			try {
				// cache decoded picture for specific game
				if(visibleItems[position].thumbnail == null) {
					// RGB_565 stores two bytes per pixel instead of four, halving the memory each
					// cached thumbnail holds.
					BitmapFactory.Options options = new BitmapFactory.Options();
					options.inScaled = false; // don't scale the image
					options.inDither = true;
					options.inPreferredConfig = Bitmap.Config.RGB_565;
					byte []base64Bytes = Base64.decode(base64Data);
					// The decoded bitmap stays on the item, so later getView calls for this game
					// skip Base64 and image decoding.
					visibleItems[position].thumbnail = BitmapFactory.decodeByteArray(base64Bytes, 0, base64Bytes.length, options);
				}
				viewHolder.cover.setImageBitmap(visibleItems[position].thumbnail);
			}
			catch (Base64DecoderException e) {
				viewHolder.cover.setImageBitmap(defaultCover);
			}
		} else
			viewHolder.cover.setImageBitmap(defaultCover);
		
		return rootView;
	}
}
