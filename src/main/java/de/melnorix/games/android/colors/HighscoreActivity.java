/*
 * Base for the highscore screens: the activity loads the highscore storage in onCreate and exposes
 * it through getHs. HighscoreAdapter renders a score list plus one extra row for the current
 * score, placed where that score would rank. Subclasses must call super.onCreate before getHs,
 * since hs is assigned there. They override configureRegularHighscoreView to set row backgrounds.
 */
package de.melnorix.games.android.colors;

import android.app.ListActivity;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.text.DateFormat;
import java.util.Date;
import java.util.List;

public abstract class HighscoreActivity extends ListActivity {
	private HighscoreStorage<HighscoreEntry> hs;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.highscore);
		try {
			hs = HighscoreStorageFactory.getInstance(this, HighscoreEntry.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public HighscoreStorage<HighscoreEntry> getHs() {
		return hs;
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	public static class HighscoreAdapter extends BaseAdapter {
		List<HighscoreEntry> list;
		long currentScore;
		Context context;
		private DateFormat dateFormat;

		public HighscoreAdapter(List<HighscoreEntry> list, long currentScore, Context context) {
			this.list = list;
			this.currentScore = currentScore;
			this.context = context;
			this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(this.context);
		}

		@Override
		public int getCount() {
			/// extra entry for current score
			return list.size() + 1;
		}

		@Override
		public Object getItem(int i) {
			// The extra last position has no entry of its own and yields null.
			return i < list.size() ? list.get(i) : null;
		}

		@Override
		public long getItemId(int i) {
			return i;

		}

		@Override
		public View getView(int i, View view, ViewGroup viewGroup) {
			HighscoreEntry preceeding = null, actual = null;

			if (i < list.size())
				actual = list.get(i);
			if (i > 0)
				preceeding = list.get(i - 1);

			/// show current score if it fits between the preceding and actual entry
			if ((preceeding == null && actual == null) ||
					(preceeding == null && actual.getPoints() <= currentScore) ||
					(actual == null && preceeding.getPoints() > currentScore) ||
					(actual != null && preceeding != null && preceeding.getPoints() > currentScore && actual.getPoints() <= currentScore)) {
				// Row i shows the current score when list[i-1] has more points and list[i] has at
				// most as many, or at either end, so equal scores rank below it. With points 100,
				// 80, 50 and a score of 70 this is row 2; an empty list shows only this row.
				view = LayoutInflater.from(context).inflate(R.layout.actual_score_entry, viewGroup, false);

				TextView actualHeader = view.findViewById(R.id.higscore_actual_score);
				actualHeader.setText("" + currentScore);
				return view;
			} else {
				if (null == actual) {
					// The last row has no entry of its own; it shows list[size-1], which then goes
					// through the shift below. With 100, 80, 50 and a score of 70, row 3 shows 50
					// as rank 3.
					actual = preceeding;
				}
				/// current score row is shown above, so rows are shifted by one
				if (actual.getPoints() <= currentScore) {
					actual = preceeding;
					// the row shows the preceding entry, so its rank is that entry's
					i--;
				}
			}
			/// selected regular row
			if (view == null || view.getId() != R.id.regular_highscore_view) {
				// A recycled view is reused only when its id is regular_highscore_view, so a
				// recycled current-score view is never filled as an entry.
				view = LayoutInflater.from(context).inflate(R.layout.highscore_list_entry, viewGroup, false);
			}
			configureRegularHighscoreView(i, view, actual);
			return view;
		}

		void configureRegularHighscoreView(int i, View view, HighscoreEntry actual) {
			((TextView) view.findViewById(R.id.highscore_list_name)).setText(actual.getName());
			((TextView) view.findViewById(R.id.highscore_list_date)).setText(dateFormat.format( new Date( actual.getTime())));
			((TextView) view.findViewById(R.id.highscore_list_position)).setText((i + 1) + ".");
			((TextView) view.findViewById(R.id.highscore_list_points)).setText("" + actual.getPoints());
			((TextView) view.findViewById(R.id.highscore_list_additional)).setText("Level " + actual.getLevel());

		}

		public List<HighscoreEntry> getList() {
			return list;
		}

		public void setList(List<HighscoreEntry> list) {
			this.list = list;
		}
	}
}
