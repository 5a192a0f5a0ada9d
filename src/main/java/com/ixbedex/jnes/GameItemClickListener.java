/*
 * Handles taps on the game grid: it looks up the tapped position in the grid's current GameAdapter
 * and launches that file through MainActivity.launchGame with no save state.
 */
package com.ixbedex.jnes;

import android.view.View;
import android.widget.AdapterView;
import android.widget.GridView;

class GameItemClickListener implements AdapterView.OnItemClickListener {
	final MainActivity activity;
	GameItemClickListener(MainActivity a) {
		activity = a;
	}

	public void onItemClick(AdapterView parent, View v, int position, long id) {
		GridView gameView = (GridView)activity.findViewById(R.id.gameview);
		GameAdapter adapter = (GameAdapter)gameView.getAdapter();
		String path = adapter.getItemAt(position).path;
		activity.launchGame(path, null);
	};
}
