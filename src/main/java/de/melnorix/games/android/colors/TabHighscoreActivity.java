/*
 * builds one TabHost with three tabs, each running its own activity: the local table, the global
 * table and the ranking by name. The tags "local", "global" and "ranking" are the keys
 * HighscoreTest looks each tab up by, so renaming one breaks that lookup.
 */
package de.melnorix.games.android.colors;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.TabHost;

/**
 * the highscore screens as tabs: local table, global table and ranking by name
 */
public class TabHighscoreActivity extends TabActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		TabHost tabHost = getTabHost();
		tabHost.addTab(tabHost.newTabSpec("local").setIndicator(getString(R.string.highscoreLabel))
				.setContent(new Intent(this, LocalHighscoreActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("global").setIndicator(getString(R.string.highscoreListTitle))
				.setContent(new Intent(this, GlobalHighscoreActivity.class)));
		tabHost.addTab(tabHost.newTabSpec("ranking").setIndicator(getString(R.string.name))
				.setContent(new Intent(this, PersonalRanking.class)));
	}
}
