package com.ixbedex.jnes;

import android.os.Environment;
import android.widget.GridView;

import java.io.File;

/**
 * Installs the game list into the grid; getGames is read twice, so it must be read before the
 * discovery is cleared.
 */
class GameListLoader implements Runnable {
	final MainActivity activity;
	private final MainActivity context;

	GameListLoader(MainActivity a, MainActivity c) {
		activity = a;
		context = c;
	}

	@Override
	public void run() {
		GridView gameView = (GridView)activity.findViewById(R.id.gameview);
		gameView.setAdapter(new GameAdapter(context, activity.discovery.getGames()));

		// An empty list still gets an adapter, then an error naming the SD card path.
		if (activity.discovery.getGames().length == 0) {
			File sdcard = Environment.getExternalStorageDirectory();
			activity.showErrorDialog("No games found",
					"Could not find any .nes files, copy game files to SD card\n\n" + sdcard.getPath());
		}
		// Clearing the discovery means this runnable must not run twice.
		activity.discovery = null;
	}
}
