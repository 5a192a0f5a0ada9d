/*
 * Narrows the game grid to titles that contain the search text, ignoring case. performFiltering
 * always scans adapter.allItems, so each search starts from the full list rather than from the
 * previous result. publishResults copies the matches into a new visibleItems array and calls
 * notifyDataSetChanged so the grid redraws.
 */
package com.ixbedex.jnes;

import android.widget.Filter;

import java.util.ArrayList;

class GameFilter extends Filter {
	final GameAdapter adapter;

	GameFilter(GameAdapter a) {
		adapter = a;
	}

	@Override
	protected FilterResults performFiltering(CharSequence constraint) {
		FilterResults results = new FilterResults();
		ArrayList<GameBrowseItem> filteredItems = new ArrayList<GameBrowseItem>();
		if (constraint != null) {
			if(adapter.allItems != null && adapter.allItems.length > 0) {
				for(GameBrowseItem item : adapter.allItems) {
					// Both sides are lowercased, so "MAR" and "mar" both match "Super Mario";
					// match order follows allItems.
					if (item.title.toLowerCase().contains(constraint.toString().toLowerCase()))
						filteredItems.add(item);
				}
			}
			results.values = filteredItems;
		}
		return results;
	}

	@Override
	protected void publishResults(CharSequence constraint,
			FilterResults results) {
		
		ArrayList<GameBrowseItem> filteredItems = (ArrayList<GameBrowseItem>)results.values;
		adapter.visibleItems = new GameBrowseItem[filteredItems.size()];
		// The array is sized to the match count, so toArray fills it in place in list order.
		filteredItems.toArray(adapter.visibleItems);
		adapter.notifyDataSetChanged();
	}
}
