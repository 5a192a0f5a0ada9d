package com.ixbedex.jnes;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

//View holder pattern prevents unnecessary calls to findViewById.  Instead it is only called once
//per View, not one per View for each item rendered
class GameViewHolder {
	final GameAdapter adapter;
	/**
	 * Looks up the three child views once; getView stores this holder as the row's tag and reuses
	 * it.
	 */
	public GameViewHolder(GameAdapter a, View rootView)
	{
		adapter = a;
		label = (TextView) rootView.findViewById(R.id.labelText);
		region = (TextView) rootView.findViewById(R.id.regionText);
		cover = (ImageView)rootView.findViewById(R.id.coverImage);
	}
	public TextView label;
	public TextView region;
	public ImageView cover;
}
