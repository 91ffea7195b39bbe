/*
 * Game-specific highscore entry that adds a drop count and a level to the base entry and feeds
 * both into the base's digest and value map.
 */
package de.melnorix.games.android.colors;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;

import java.security.MessageDigest;
import java.util.Map;

/**
 * highscore entry holding highscore data
 */
public class HighscoreEntry extends BaseHighscoreEntry {

	/**
	 * number of drops
	 */
	int drops;

	/**
	 * player's level
	 */
	int level;

	public int getDrops() {
		return drops;
	}

	public void setDrops(int drops) {
		this.drops = drops;
	}

	public int getLevel() {
		return level;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	@Override
	public String toString() {
		return "HighscoreEntry{" +
				"drops=" + drops +
				", level=" + level +
				"} "  + super.toString();
	}

	@Override
	public void digest(MessageDigest md) {
		super.digest(md);
		// Both values are added as decimal text after the base fields, so the order of these
		// updates determines the resulting digest.
		md.update(Long.toString(drops).getBytes());
		md.update(Long.toString(level).getBytes());
	}

	@Override
	public Map<String, String> valueMap() {
		Map<String, String> retval = super.valueMap();
		retval.put("drops", String.valueOf(getDrops()));
		retval.put("level", String.valueOf(getLevel()));
		return retval;
	}
}
