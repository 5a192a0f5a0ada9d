/*
 * Re-filters the game grid on every change to the search box by handing the new text to the grid's
 * current GameAdapter filter, which narrows visibleItems and redraws.
 */
package com.ixbedex.jnes;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.GridView;

class SearchTextWatcher implements TextWatcher {
	final MainActivity activity;
	SearchTextWatcher(MainActivity a) {
		activity = a;
	}
	public void onTextChanged(CharSequence s, int start, int before, int count) {
		// search box changed, apply 'filter'
		GridView gameView = (GridView)activity.findViewById(R.id.gameview);
		GameAdapter adapter = (GameAdapter)gameView.getAdapter();
		// The grid has no adapter until a game list is installed, so text typed before then
		// filters nothing.
		if(adapter != null)
			adapter.getFilter().filter(s.toString());
	}
	public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	}
	public void afterTextChanged(Editable s) {
	}
};
