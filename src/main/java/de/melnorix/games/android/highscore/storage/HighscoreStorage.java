package de.melnorix.games.android.highscore.storage;

import android.content.Context;
import android.util.Log;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * the local and the global highscore table, each best first, with the state of the global sync.
 * Kept in a JSON file in the app's private storage.
 */
public class HighscoreStorage<T extends BaseHighscoreEntry> {

	/**
	 * number of entries the local table keeps
	 */
	public static final int LOCAL_SIZE = 10;

	private static final String FILE_NAME = "highscores.json";

	private final File file;

	private final Class<T> entryClass;

	private final List<T> local = new ArrayList<T>();

	private final List<T> global = new ArrayList<T>();

	/**
	 * local entries not yet sent to the highscore server
	 */
	private final List<T> unsent = new ArrayList<T>();

	/**
	 * time of the newest global entry fetched
	 */
	private long lastEntry;

	/**
	 * the next sync replaces the global table instead of merging into it
	 */
	private boolean dirtyGlobal;

	private T currentScore;

	private T lastSubmited;

	public HighscoreStorage(Context context, Class<T> entryClass) {
		this.entryClass = entryClass;
		file = new File(context.getFilesDir(), FILE_NAME);
		if (file.exists()) {
			try {
				FileReader reader = new FileReader(file);
				JsonObject state = JsonParser.parseReader(reader).getAsJsonObject();
				reader.close();
				Collections.addAll(local, parse(state.get("local").toString()));
				Collections.addAll(global, parse(state.get("global").toString()));
				Collections.addAll(unsent, parse(state.get("unsent").toString()));
				lastEntry = state.get("lastEntry").getAsLong();
				dirtyGlobal = state.get("dirtyGlobal").getAsBoolean();
			} catch (Exception e) {
				Log.e(HighscoreStorage.class.getName(), "error while loading highscores", e);
			}
		}
	}

	/**
	 * reads a JSON array of entries
	 */
	@SuppressWarnings("unchecked")
	public T[] parse(String json) {
		return JSONUnmarshaller.unmarshall(json, (Class<T[]>) Array.newInstance(entryClass, 0).getClass());
	}

	/**
	 * puts the entry into the local table at its rank and remembers it as not yet sent
	 */
	public synchronized void add(T entry) {
		insert(local, entry);
		while (local.size() > LOCAL_SIZE) {
			local.remove(local.size() - 1);
		}
		synchronized (unsent) {
			unsent.add(entry);
		}
	}

	/**
	 * puts the entry into a table, behind the entries with as many or more points
	 */
	public static <E extends BaseHighscoreEntry> void insert(List<E> table, E entry) {
		int i = 0;
		while (i < table.size() && table.get(i).getPoints() >= entry.getPoints()) {
			i++;
		}
		table.add(i, entry);
	}

	/**
	 * whether the points earn a place in the local table
	 */
	public boolean isEnough(long points) {
		return points > 0 && (local.size() < LOCAL_SIZE || points > local.get(local.size() - 1).getPoints());
	}

	public synchronized void save() throws Exception {
		JsonWriter writer = new JsonWriter(new FileWriter(file));
		try {
			writer.beginObject();
			writer.name("local");
			JSONMarshaller.marshall(writer, local);
			writer.name("global");
			synchronized (global) {
				JSONMarshaller.marshall(writer, global);
			}
			writer.name("unsent");
			synchronized (unsent) {
				JSONMarshaller.marshall(writer, unsent);
			}
			writer.name("lastEntry").value(lastEntry);
			writer.name("dirtyGlobal").value(dirtyGlobal);
			writer.endObject();
		} finally {
			writer.close();
		}
	}

	public List<T> getLocal() {
		return local;
	}

	public List<T> getGlobal() {
		return global;
	}

	public List<T> getUnsent() {
		return unsent;
	}

	public long getLastEntry() {
		return lastEntry;
	}

	public void setLastEntry(long lastEntry) {
		this.lastEntry = lastEntry;
	}

	public boolean isDirtyGlobal() {
		return dirtyGlobal;
	}

	public void setDirtyGlobal(boolean dirtyGlobal) {
		this.dirtyGlobal = dirtyGlobal;
	}

	public T getCurrentScore() {
		return currentScore;
	}

	public void setCurrentScore(T currentScore) {
		this.currentScore = currentScore;
	}

	public T getLastSubmited() {
		return lastSubmited;
	}

	public void setLastSubmited(T lastSubmited) {
		this.lastSubmited = lastSubmited;
	}
}
