/*
 * checks the highscore storage, ColorsActivity's save dialog and the three table screens against
 * the factory's shared HighscoreStorage. The entry helper gives every entry a random uuid, and
 * game builds an activity at level 4 with chosen points. Each test fills the tables, builds a
 * screen or the activity, then reads the adapter rows or the stored state.
 */
package de.melnorix.games.android.colors;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.TextView;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowTabHost;

import java.util.Arrays;
import java.util.UUID;

@RunWith(RobolectricTestRunner.class)
public class HighscoreTest {
	private final Context app = RuntimeEnvironment.getApplication();
	private final HighscoreStorage<HighscoreEntry> hs = HighscoreStorageFactory.getInstance(app, HighscoreEntry.class);

	/**
	 * BaseHighscoreEntry.equals compares uuids only, so the random uuid makes every entry distinct
	 * even with equal name, points and time.
	 */
	static HighscoreEntry entry(String name, long points, long time) {
		HighscoreEntry entry = new HighscoreEntry();
		entry.setUuid(UUID.randomUUID().toString());
		entry.setName(name);
		entry.setPoints(points);
		entry.setTime(time);
		entry.setLevel(2);
		return entry;
	}

	/**
	 * level 4 lets the test tell the saved entry's level from the new game's level 1.
	 */
	private ColorsActivity game(long points) {
		ColorsActivity activity = Robolectric.buildActivity(ColorsActivity.class).setup().get();
		TestSurface.attach(activity);
		activity.engine.setPoints(points);
		activity.engine.initLevel(4);
		return activity;
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	/**
	 * a row counts as marked when its background was made from the actual_score_background
	 * drawable.
	 */
	private static boolean highlighted(View row) {
		return shadowOf(row.getBackground()).getCreatedFromResId() == R.drawable.actual_score_background;
	}

	/**
	 * 120 points earn a place, so New game resets the points to 0 and shows the dialog, and its
	 * positive button stores the entry. A second storage read from the file must hold the same
	 * entry, proving it was saved. The activity started next must be the tabs, each tag showing
	 * its own screen.
	 */
	@Test
	public void newGameSavesTheFinishedGameAndShowsTheTables() {
		ColorsActivity activity = game(120);
		shadowOf(activity).clickMenuItem(R.action.new_game);
		AlertDialog dialog = activity.saveHighcoreDialog;
		assertTrue(dialog.isShowing());
		assertEquals(0, activity.engine.getPoints());
		((TextView) dialog.findViewById(R.id.username_edit)).setText("Bea");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();

		HighscoreEntry saved = hs.getLocal().get(0);
		assertEquals("Bea", saved.getName());
		assertEquals(120, saved.getPoints());
		assertEquals(4, saved.getLevel());
		assertEquals(saved, hs.getLastSubmited());
		// the table shows the new game's entry as the current score
		assertEquals(1, hs.getCurrentScore().getLevel());
		assertEquals(saved, new HighscoreStorage<HighscoreEntry>(app, HighscoreEntry.class).getLocal().get(0));

		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(TabHighscoreActivity.class.getName(), started.getComponent().getClassName());
		TabHighscoreActivity tabs = Robolectric.buildActivity(TabHighscoreActivity.class, started).setup().get();
		ShadowTabHost tabHost = shadowOf(tabs.getTabHost());
		String[] tags = {"local", "global", "ranking"};
		Class<?>[] screens = {LocalHighscoreActivity.class, GlobalHighscoreActivity.class, PersonalRanking.class};
		for (int i = 0; i < tags.length; i++) {
			assertEquals(screens[i].getName(),
					shadowOf(tabHost.getSpecByTag(tags[i])).getContentAsIntent().getComponent().getClassName());
		}
	}

	/**
	 * isEnough needs more than 0 points, and with a full table it needs strictly more than the
	 * last entry. With ten entries of 100, 100 shows no dialog but 101 does.
	 */
	@Test
	public void noDialogWithoutAPlaceInTheTable() {
		ColorsActivity activity = game(0);
		shadowOf(activity).clickMenuItem(R.action.new_game);
		assertFalse(activity.saveHighcoreDialog.isShowing());

		for (int i = 0; i < HighscoreStorage.LOCAL_SIZE; i++) {
			hs.add(entry("full", 100, 0));
		}
		activity.engine.setPoints(100);
		shadowOf(activity).clickMenuItem(R.action.new_game);
		assertFalse(activity.saveHighcoreDialog.isShowing());
		activity.engine.setPoints(101);
		shadowOf(activity).clickMenuItem(R.action.new_game);
		assertTrue(activity.saveHighcoreDialog.isShowing());
	}

	/**
	 * adds 11 entries worth 10 to 110 points. The local table keeps ten, so 10 drops out, leaving
	 * 110 first and 20 last, while unsent keeps all 11. Tables are compared by toString because
	 * equals looks at uuids only.
	 */
	@Test
	public void storageKeepsTheBestEntriesAndOutlivesTheProcess() throws Exception {
		for (int i = 1; i <= HighscoreStorage.LOCAL_SIZE + 1; i++) {
			hs.add(entry("p" + i, i * 10, i));
		}
		assertEquals(HighscoreStorage.LOCAL_SIZE, hs.getLocal().size());
		assertEquals(110, hs.getLocal().get(0).getPoints());
		assertEquals(20, hs.getLocal().get(HighscoreStorage.LOCAL_SIZE - 1).getPoints());
		hs.getGlobal().add(entry("g", 5, 0));
		hs.setLastEntry(1234);
		hs.setDirtyGlobal(true);
		hs.save();

		HighscoreStorage<HighscoreEntry> again = new HighscoreStorage<HighscoreEntry>(app, HighscoreEntry.class);
		assertEquals(hs.getLocal().toString(), again.getLocal().toString());
		assertEquals(hs.getGlobal().toString(), again.getGlobal().toString());
		assertEquals(hs.getUnsent(), again.getUnsent());
		assertEquals(1234, again.getLastEntry());
		assertTrue(again.isDirtyGlobal());
	}

	/**
	 * stored entries of 200, 100 and 50 plus a current score of 150 give four rows. The current
	 * score sits second without a rank, so the stored rows are ranked 1., 2., 3., and only the
	 * last submitted entry's row is marked.
	 */
	@Test
	public void localScreenPlacesTheCurrentScoreAndMarksTheSubmittedRow() {
		HighscoreEntry mid = entry("Bo", 100, 0);
		hs.add(entry("Cy", 50, 0));
		hs.add(entry("Al", 200, 0));
		hs.add(mid);
		hs.setLastSubmited(mid);
		hs.setCurrentScore(entry("now", 150, 0));
		LocalHighscoreActivity screen = Robolectric.buildActivity(LocalHighscoreActivity.class).setup().get();
		ListAdapter adapter = screen.getListAdapter();

		assertEquals(4, adapter.getCount());
		View first = adapter.getView(0, null, screen.getListView());
		assertEquals("1.", text(first, R.id.highscore_list_position));
		assertEquals("Al", text(first, R.id.highscore_list_name));
		assertFalse(highlighted(first));
		assertEquals("150", text(adapter.getView(1, null, screen.getListView()), R.id.higscore_actual_score));
		View submitted = adapter.getView(2, null, screen.getListView());
		assertEquals("Bo", text(submitted, R.id.highscore_list_name));
		assertEquals("2.", text(submitted, R.id.highscore_list_position));
		assertTrue(highlighted(submitted));
		View last = adapter.getView(3, null, screen.getListView());
		assertEquals("Cy", text(last, R.id.highscore_list_name));
		assertEquals("3.", text(last, R.id.highscore_list_position));
	}

	/**
	 * the global entries are 0.5, 3, 20 and 60 days old, and the current score is new, giving 5
	 * rows. Row 1, Al, is marked because the local table holds an entry with its uuid. The day
	 * filter leaves Bo plus the current score (2), the week filter adds Al (3), the month filter
	 * adds Cy (4), and always shows all 5.
	 */
	@Test
	public void globalScreenFiltersByTimeAndMarksLocalEntries() {
		long now = System.currentTimeMillis();
		long day = 24 * 60 * 60 * 1000L;
		HighscoreEntry mine = entry("Al", 300, now - 3 * day);
		hs.getGlobal().addAll(Arrays.asList(entry("Bo", 400, now - day / 2), mine,
				entry("Cy", 200, now - 20 * day), entry("Di", 100, now - 60 * day)));
		// the same entry, as the local table holds it: another object with the same uuid
		HighscoreEntry local = entry("Al", 300, mine.getTime());
		local.setUuid(mine.getUuid());
		hs.add(local);
		hs.setCurrentScore(entry("now", 0, now));
		GlobalHighscoreActivity screen = Robolectric.buildActivity(GlobalHighscoreActivity.class).setup().get();
		ListAdapter adapter = screen.getListAdapter();

		assertEquals(5, adapter.getCount());
		assertTrue(highlighted(adapter.getView(1, null, screen.getListView())));
		assertFalse(highlighted(adapter.getView(0, null, screen.getListView())));
		shadowOf(screen).clickMenuItem(R.action.day);
		assertEquals(2, adapter.getCount());
		shadowOf(screen).clickMenuItem(R.action.week);
		assertEquals(3, adapter.getCount());
		shadowOf(screen).clickMenuItem(R.action.month);
		assertEquals(4, adapter.getCount());
		shadowOf(screen).clickMenuItem(R.action.always);
		assertEquals(5, adapter.getCount());
	}

	/**
	 * two global Al entries become one row, with the best, 400, shown first. Bo's row is marked
	 * though the local Bo shares no uuid with the global one, so the mark goes by name.
	 */
	@Test
	public void rankingListsEachGlobalNameOnceWithItsBestEntry() {
		hs.getGlobal().addAll(Arrays.asList(entry("Al", 400, 0), entry("Bo", 300, 0), entry("Al", 200, 0)));
		hs.add(entry("Bo", 50, 0));
		PersonalRanking screen = Robolectric.buildActivity(PersonalRanking.class).setup().get();
		ListAdapter adapter = screen.getListAdapter();

		assertEquals(2, adapter.getCount());
		View al = adapter.getView(0, null, screen.getListView());
		assertEquals("Al", text(al, R.id.ranking_list_name));
		assertTrue(text(al, R.id.ranking_list_additional).startsWith("400 "));
		assertFalse(highlighted(al));
		assertTrue(highlighted(adapter.getView(1, null, screen.getListView())));
	}
}
