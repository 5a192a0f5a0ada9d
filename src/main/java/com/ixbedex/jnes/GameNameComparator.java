/*
 * Orders GameBrowseItems by title, ignoring case, to sort the discovered game list. The raw
 * compare casts both arguments, so other types throw.
 */
package com.ixbedex.jnes;

import java.util.Comparator;

class GameNameComparator implements Comparator {

	final RomDiscovery discovery;

	GameNameComparator(RomDiscovery discovery) {
		this.discovery = discovery;
	}

	public int compareByName(GameBrowseItem a, GameBrowseItem b) {
		return a.title.compareToIgnoreCase(b.title);
	}

	@Override
	public int compare(Object o1, Object o2) {
		return this.compareByName((GameBrowseItem)o1, (GameBrowseItem)o2);
	}

}
