/*
 * Shows the shared global highscore list, tinting rows whose entry is also in the local list, and
 * on each resume scrolls to where the current score ranks. The options menu narrows the adapter to
 * entries newer than a day, week or month, or restores the full list. Filtering always starts from
 * the list captured at construction, so one time filter never narrows another. The synchronize
 * item sets the last entry to 0 and flags the global list as dirty, without touching the adapter.
 */
package de.melnorix.games.android.colors;

import android.content.Context;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import java.util.ArrayList;
import java.util.List;

public class GlobalHighscoreActivity extends HighscoreActivity {
	private GlobalHighscoreAdapter globalHighscoreAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		globalHighscoreAdapter = new GlobalHighscoreAdapter(getHs().getGlobal(), getHs().getLocal(), getHs().getCurrentScore().getPoints(), this);
		setListAdapter(globalHighscoreAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		List<HighscoreEntry> globalScores = getHs().getGlobal();
		int idx = 0;
		// Holds the global list's lock while scanning, so code that locks the same list cannot
		// change it mid-loop. idx counts the leading entries with more points than the current
		// score: points 100, 80, 50 with a score of 70 give idx 2, which is the current-score row.
		synchronized (globalScores) {
			long currentPoints = getHs().getCurrentScore().getPoints();
			for (HighscoreEntry hse : globalScores) {
				if (hse.getPoints() > currentPoints) idx++;
				else break;
			}
		}
		getListView().setSelection(idx);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.global_higscore_menu, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
			case R.action.day:
				globalHighscoreAdapter.setTimedList(24 * 60 * 60 * 1000);
				break;
			case R.action.week:
				globalHighscoreAdapter.setTimedList(7 * 24 * 60 * 60 * 1000);
				break;
			case R.action.month:
				// 31 days is 2,678,400,000 ms, above the int maximum of 2,147,483,647, so the L
				// keeps the product in long; the day and week values still fit in int.
				globalHighscoreAdapter.setTimedList(31L * 24 * 60 * 60 * 1000);
				break;
			case R.action.always:
				globalHighscoreAdapter.resetList();
				break;
			case R.action.synchronze:
				getHs().setLastEntry(0);
				getHs().setDirtyGlobal(true);
				break;
		}

		return false;
	}

	public class GlobalHighscoreAdapter extends HighscoreAdapter {
		List<HighscoreEntry> localScores;
		List<HighscoreEntry> savedGlobalScores;
		public GlobalHighscoreAdapter(List<HighscoreEntry> list, List<HighscoreEntry> localScores, long currentScore, Context context) {
			super(list, currentScore, context);
			this.localScores = localScores;
			savedGlobalScores = list;
		}

		@Override
		void configureRegularHighscoreView(int i, View result, HighscoreEntry actual) {
			super.configureRegularHighscoreView(i, result, actual);
			/// highlight entries that are also in the local scores
			if (localScores.contains(actual)) {
				result.setBackgroundResource(R.drawable.actual_score_background);
			} else {
				result.setBackgroundResource(android.R.color.background_dark);
			}
		}
		/**
		 * Keeps only entries whose time is strictly after now minus period, reading from
		 * savedGlobalScores rather than the list currently shown.
		 */
		void setTimedList(long period) {
			List<HighscoreEntry> newlist = new ArrayList<HighscoreEntry>();
			long startTime = System.currentTimeMillis() - period;
			for ( HighscoreEntry hse : savedGlobalScores) {
				if (hse.getTime() > startTime) {
					newlist.add(hse);
				}
			}
			setList(newlist);
			notifyDataSetChanged();
		}
		public void resetList() {
			setList(savedGlobalScores);
			notifyDataSetChanged();
		}

	}
}
