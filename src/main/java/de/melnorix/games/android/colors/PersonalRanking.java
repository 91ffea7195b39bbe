/*
 * Lists one row per distinct player name from the global scores, in order of first appearance.
 * Each row shows the points and date of that name's first entry and is tinted when the name also
 * occurs in the local scores. The adapter starts empty. onResume calls refreshLists, which
 * rebuilds both name lists from the shared global and local lists and notifies the view, then
 * scrolls to the top.
 */
package de.melnorix.games.android.colors;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class PersonalRanking extends HighscoreActivity {
	private RankingAdapter rankingAdapter;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		rankingAdapter = new RankingAdapter(this, getHs().getGlobal(), getHs().getLocal());
		setListAdapter(rankingAdapter);
	}

	@Override
	protected void onResume() {
		super.onResume();
		rankingAdapter.refreshLists();
		getListView().setSelection(0);
	}

	public static class RankingAdapter extends BaseAdapter {
		private Context context;
		List<String> localNames = new ArrayList<String>();
		List<String> globalNames = new ArrayList<String>();
		Map<String, HighscoreEntry> topEntries = new HashMap<String, HighscoreEntry>();
		private String name;
		List<HighscoreEntry> global, local;
		private DateFormat dateFormat;

		public RankingAdapter(Context context, List<HighscoreEntry> global, List<HighscoreEntry> local) {
			this.context = context;
			this.global = global;
			this.local = local;
			this.dateFormat = android.text.format.DateFormat.getMediumDateFormat(this.context);
		}

		/**
		 * Only the first entry met for each name is stored in topEntries: global entries x 90, y
		 * 80, x 60 give the rows x 90 and y 80. Entries for names no longer in the global list
		 * stay in the map but are never read, since rows come from globalNames.
		 */
		public void refreshLists() {
			globalNames.clear();
			localNames.clear();
			/// check all references in global highscore
			Iterator<HighscoreEntry> iterator = this.global.iterator();
			while (iterator.hasNext()) {
				HighscoreEntry hse = iterator.next();
				if (!globalNames.contains(hse.getName())) {
					globalNames.add(hse.getName());
					topEntries.put(hse.getName(), hse);
				}
			}
			iterator = local.iterator();
			while (iterator.hasNext()) {
				HighscoreEntry hse = iterator.next();
				if (!localNames.contains(hse.getName())) {
					localNames.add(hse.getName());
				}
			}
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return globalNames.size();
		}

		@Override
		public Object getItem(int position) {
			return position < globalNames.size() ? globalNames.get(position) : null;
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View view = convertView;
			if (view == null || view.getId() != R.id.ranking_view) {
				view = LayoutInflater.from(context).inflate(R.layout.ranking_entry, parent, false);
			}
			((TextView) view.findViewById(R.id.ranking_list_position)).setText((position + 1) + ".");
			// Every name in globalNames was put into topEntries during the same refresh, so this
			// lookup always finds an entry.
			name = globalNames.get(position);
			HighscoreEntry highscoreEntry = topEntries.get(name);
			((TextView) view.findViewById(R.id.ranking_list_name)).setText(name);
			((TextView) view.findViewById(R.id.ranking_list_additional)).setText(highscoreEntry.getPoints() + " " + dateFormat.format(new Date(highscoreEntry.getTime())));
			/// highlight names that also appear in the local scores
			if (localNames.contains(name)) {
				view.setBackgroundResource(R.drawable.actual_score_background);
			} else {
				// Rows that are not tinted reset to the dark background, because recycled views
				// keep the previous tint.
				view.setBackgroundResource(android.R.color.background_dark);
			}
			return view;
		}


	}
}
