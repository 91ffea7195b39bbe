package de.melnorix.games.android.colors;

import de.melnorix.games.android.highscore.service.HighscoreService;

/**
 * highscore service bound to this game's entry class
 */
public class HighscoreReceiver extends HighscoreService {
	@Override
	public Class getEntryClass() {
		// Ties the generic highscore service to this game's entry type.
		return HighscoreEntry.class;
	}
}
