/*
 * caches a single HighscoreStorage per process and returns it to every caller. A new one, which
 * reloads the JSON file, is built only on the first call or when the caller's application context
 * differs from the cached one.
 */
package de.melnorix.games.android.highscore.factory;

import android.content.Context;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

/**
 * hands out the one highscore storage of the application
 */
public class HighscoreStorageFactory {

	private static HighscoreStorage<?> instance;

	private static Context application;

	@SuppressWarnings("unchecked")
	public static synchronized <T extends BaseHighscoreEntry> HighscoreStorage<T> getInstance(Context context, Class<T> entryClass) {
		if (instance == null || application != context.getApplicationContext()) {
			application = context.getApplicationContext();
			instance = new HighscoreStorage<T>(application, entryClass);
		}
		// the entryClass of later calls is not checked against the cached storage, which keeps the
		// class it was built with.
		return (HighscoreStorage<T>) instance;
	}
}
