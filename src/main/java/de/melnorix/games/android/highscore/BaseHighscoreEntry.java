package de.melnorix.games.android.highscore;

import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * fields every game's highscore entry has. Two entries are the same entry when their uuid is.
 */
public class BaseHighscoreEntry {

	private String name;

	private long points;

	private String uuid;

	/**
	 * when the entry was played, ms
	 */
	private long time;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public long getPoints() {
		return points;
	}

	public void setPoints(long points) {
		this.points = points;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public long getTime() {
		return time;
	}

	public void setTime(long time) {
		this.time = time;
	}

	/**
	 * feeds name, points, uuid and time, as strings, to the digest
	 */
	public void digest(MessageDigest md) {
		md.update(String.valueOf(name).getBytes());
		md.update(Long.toString(points).getBytes());
		md.update(String.valueOf(uuid).getBytes());
		md.update(Long.toString(time).getBytes());
	}

	/**
	 * the fields by name, as sent to the highscore server
	 */
	public Map<String, String> valueMap() {
		Map<String, String> retval = new HashMap<String, String>();
		retval.put("name", name);
		retval.put("points", String.valueOf(points));
		retval.put("uuid", uuid);
		retval.put("time", String.valueOf(time));
		return retval;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof BaseHighscoreEntry && uuid != null && uuid.equals(((BaseHighscoreEntry) o).uuid);
	}

	@Override
	public int hashCode() {
		return uuid == null ? 0 : uuid.hashCode();
	}

	@Override
	public String toString() {
		return "BaseHighscoreEntry{" +
				"name='" + name + '\'' +
				", points=" + points +
				", uuid='" + uuid + '\'' +
				", time=" + time +
				'}';
	}
}
