/*
 * Shows the local highscore list with the shared current-score row and tints the row whose entry
 * equals the last submitted one.
 */
package de.melnorix.games.android.colors;

import android.content.Context;
import android.os.Bundle;
import android.view.View;

import java.util.List;

public class LocalHighscoreActivity extends HighscoreActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The last submitted entry is passed in for highlighting; when it is null, no row is
		// tinted.
		setListAdapter(new LocalHighscoreAdapter(getHs().getLocal(), getHs().getLastSubmited(), getHs().getCurrentScore().getPoints(), this));
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static class LocalHighscoreAdapter extends HighscoreAdapter {
		HighscoreEntry actualEntry;

		public LocalHighscoreAdapter(List<HighscoreEntry> list, HighscoreEntry actualEntry, long currentScore, Context context) {
			super(list, currentScore, context);
			this.actualEntry = actualEntry;
		}

		@Override
		void configureRegularHighscoreView(int i, View view, HighscoreEntry actual) {
			super.configureRegularHighscoreView(i, view, actual);
			/// highlight the last submitted entry, if there is one
			if (actualEntry != null && actualEntry.equals(actual)) {
				// Each regular row sets its background either way, because a recycled view would
				// otherwise keep the previous row's tint.
				view.setBackgroundResource(R.drawable.actual_score_background);
			} else {
				view.setBackgroundResource(android.R.color.background_dark);
			}
		}

	}
}
