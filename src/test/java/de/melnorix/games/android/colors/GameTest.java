/*
 * drives ColorsActivity under Robolectric. Each test builds the activity, takes its GameEngine and
 * attaches a TestSurface, then sends keys, touches or menu clicks through the activity and checks
 * the engine's state, field, drop and position. The engine's game thread changes the field by
 * itself, so results it produces are polled with await, and the engine is stopped after every test
 * so no game thread outlives it.
 */
package de.melnorix.games.android.colors;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Canvas;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import de.melnorix.android.util.HelpActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.Locale;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class GameTest {
	private ActivityController<ColorsActivity> controller;
	private ColorsActivity activity;
	private GameEngine engine;

	@Before
	public void startGame() {
		controller = Robolectric.buildActivity(ColorsActivity.class).setup();
		activity = controller.get();
		engine = activity.engine;
		TestSurface.attach(activity);
	}

	@After
	public void stopGame() throws InterruptedException {
		engine.stop();
	}

	/**
	 * polls by wall clock rather than looper time because the game thread runs for real; it yields
	 * between checks and fails after 15 s.
	 */
	static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 15000;
		while (!condition.getAsBoolean()) {
			if (System.currentTimeMillis() > end) {
				fail("timed out");
			}
			Thread.yield();
		}
	}

	/**
	 * only an ACTION_UP event is sent per key, and the asserts below show the engine acting on it.
	 */
	private void key(int keyCode) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
	}

	/**
	 * the down time is 0 and only the event time varies; the double-tap tests rely on that time,
	 * e.g. 1000 and 1100 ms.
	 */
	private void touch(int action, long time, float x, float y) {
		activity.dispatchTouchEvent(MotionEvent.obtain(0, time, action, x, y, 0));
	}

	/**
	 * a drop lands with its first element on top. For {2, 3, 1}: row HEIGHT-3 gets 2, HEIGHT-2
	 * gets 3 and the bottom row gets 1.
	 */
	private void assertLandedInColumn7() {
		await(() -> engine.field[GameEngine.HEIGHT - 1][7] != 0);
		assertEquals(1, engine.field[GameEngine.HEIGHT - 1][7]);
		assertEquals(3, engine.field[GameEngine.HEIGHT - 2][7]);
		assertEquals(2, engine.field[GameEngine.HEIGHT - 3][7]);
	}

	/**
	 * the droplet starts in column 6: left takes it to 5, two rights to 7. Up rotates {1, 2, 3}
	 * into {2, 3, 1}, down drops it, and a second centre press pauses the running game.
	 */
	@Test
	public void keysPlayMoveRotateAndDrop() {
		engine.setDrop(new int[]{1, 2, 3});
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GameEngine.RUNNING, engine.state);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		assertEquals(5, engine.getPosition().x);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		key(KeyEvent.KEYCODE_DPAD_RIGHT);
		assertEquals(7, engine.getPosition().x);
		key(KeyEvent.KEYCODE_DPAD_UP);
		assertArrayEquals(new int[]{2, 3, 1}, engine.getDrop());
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertLandedInColumn7();
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GameEngine.PAUSED, engine.state);
	}

	@Test
	public void touchMovesRotatesDropsAndDoubleTapPauses() {
		engine.setDrop(new int[]{1, 2, 3});
		// a single tap leaves the game stopped; a second tap 100 ms later starts it.
		touch(MotionEvent.ACTION_UP, 1000, 100, 100);
		assertEquals(GameEngine.STOP, engine.state);
		touch(MotionEvent.ACTION_UP, 1100, 100, 100);
		assertEquals(GameEngine.RUNNING, engine.state);

		// the x offset from the down point grows from 10 px, which moves nothing, to 20 px, which
		// moves one column from 6 to 7.
		touch(MotionEvent.ACTION_DOWN, 2000, 100, 100);
		touch(MotionEvent.ACTION_MOVE, 2010, 110, 100);
		assertEquals("a short swipe does nothing", 6, engine.getPosition().x);
		touch(MotionEvent.ACTION_MOVE, 2020, 120, 100);
		assertEquals(7, engine.getPosition().x);
		// an upward move of 20 px rotates the drop, and the finger going back down 20 px drops it.
		touch(MotionEvent.ACTION_MOVE, 2030, 120, 80);
		assertArrayEquals(new int[]{2, 3, 1}, engine.getDrop());
		touch(MotionEvent.ACTION_MOVE, 2040, 120, 100);
		assertLandedInColumn7();

		touch(MotionEvent.ACTION_UP, 3000, 120, 100);
		touch(MotionEvent.ACTION_UP, 3100, 120, 100);
		assertEquals(GameEngine.PAUSED, engine.state);
	}

	/**
	 * the bottom row holds colour 1 at columns 5 and 7. The unmoved droplet {2, 3, 1} lands in
	 * column 6 with its 1 at the bottom, making three 1s in a row.
	 */
	@Test
	public void threeOfAColourClearAndScore() {
		engine.field[GameEngine.HEIGHT - 1][5] = 1;
		engine.field[GameEngine.HEIGHT - 1][7] = 1;
		engine.setDrop(new int[]{2, 3, 1});
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		// level 1: 5 points, and 5 for each of the three cells
		await(() -> engine.getPoints() == 20);
		assertEquals(0, engine.field[GameEngine.HEIGHT - 1][5]);
		assertEquals(0, engine.field[GameEngine.HEIGHT - 1][7]);
		// the cells above fall into the gap
		assertEquals(3, engine.field[GameEngine.HEIGHT - 1][6]);
		assertEquals(2, engine.field[GameEngine.HEIGHT - 2][6]);
	}

	/**
	 * holds the game thread inside its redraw just after a second droplet has appeared at the top.
	 * A side move started from another thread must then still be running after 300 ms.
	 */
	@Test
	public void aMoveWaitsWhileTheGameThreadLandsADroplet() throws InterruptedException {
		CountDownLatch landed = new CountDownLatch(1), release = new CountDownLatch(1);
		engine.surfaceChanged(new TestSurface() {
			@Override
			public Canvas lockCanvas() {
				// holds the game thread in its redraw after the next droplet has come in
				if (Thread.currentThread() == engine.gameThread && engine.amountDroplets == 2
						&& engine.getPosition().y == 0) {
					landed.countDown();
					try {
						release.await();
					} catch (InterruptedException e) {
						throw new RuntimeException(e);
					}
				}
				return super.lockCanvas();
			}
		}, 0, 480, 800);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_DOWN);
		assertTrue(landed.await(15, TimeUnit.SECONDS));
		Thread move = new Thread(() -> engine.sideMove(1f));
		move.start();
		move.join(300);
		try {
			// the release sits in finally so the game thread always leaves lockCanvas. Otherwise
			// it would hang on release.await and stopGame could not stop the engine.
			assertTrue("the move went on while the game thread held the field", move.isAlive());
		} finally {
			release.countDown();
		}
		// no timeout here: once released, the move is expected to finish.
		move.join();
	}

	/**
	 * fills column 6 from row 1 down with colours 2, 1, 2, … (row % 2 + 1). The alternation keeps
	 * any three of one colour from clearing, so the first droplet has no room and the game ends. A
	 * centre press afterwards leaves it over.
	 */
	@Test
	public void aFullEntryCellEndsTheGame() {
		for (int row = 1; row < GameEngine.HEIGHT; row++) {
			engine.field[row][6] = row % 2 + 1;
		}
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		await(() -> engine.state == GameEngine.GAME_OVER);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		assertEquals(GameEngine.GAME_OVER, engine.state);
	}

	/**
	 * sets a coloured cell, 125 points and level 3, starts, moves and pauses, and types a name
	 * into the save dialog before the activity is destroyed. A newly built activity must bring
	 * back each of these values and the typed name.
	 */
	@Test
	public void pauseAndResumeBringBackTheGame() {
		engine.field[GameEngine.HEIGHT - 1][0] = 4;
		engine.setPoints(125);
		engine.initLevel(3);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		key(KeyEvent.KEYCODE_DPAD_LEFT);
		key(KeyEvent.KEYCODE_DPAD_CENTER);
		activity.saveHighcoreDialog.show();
		((TextView) activity.saveHighcoreDialog.findViewById(R.id.username_edit)).setText("Ann");
		activity.saveHighcoreDialog.dismiss();
		int[][] field = engine.getField();
		controller.pause().stop().destroy();

		activity = Robolectric.buildActivity(ColorsActivity.class).setup().get();
		GameEngine restored = activity.engine;
		assertArrayEquals(field, restored.getField());
		assertEquals(125, restored.getPoints());
		assertEquals(3, restored.getLevel());
		assertArrayEquals(engine.getDrop(), restored.getDrop());
		assertArrayEquals(engine.getPreview(), restored.getPreview());
		assertEquals(engine.getPosition(), restored.getPosition());
		activity.saveHighcoreDialog.show();
		assertEquals("Ann", ((TextView) activity.saveHighcoreDialog.findViewById(R.id.username_edit)).getText().toString());
	}

	@Test
	public void helpShowsTheHelpText() {
		shadowOf(activity).clickMenuItem(R.action.help);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertEquals(HelpActivity.class.getName(), started.getComponent().getClassName());
		HelpActivity help = Robolectric.buildActivity(HelpActivity.class, started).setup().get();
		ViewGroup scroll = (ViewGroup) ((ViewGroup) help.findViewById(android.R.id.content)).getChildAt(0);
		String text = ((TextView) scroll.getChildAt(0)).getText().toString();
		assertTrue(text, text.contains("Three or more cells of one colour in a row clear"));
	}

	@Test
	public void recommendSendsSubjectAndBody() {
		shadowOf(activity).clickMenuItem(R.action.recommend);
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals("text/plain", sent.getType());
		assertEquals(activity.getString(R.string.recommendation_subject), sent.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals(activity.getString(R.string.recommendation_body), sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/**
	 * a toast counts as the rating board only when it is centred vertically and has a custom view.
	 */
	private static boolean ratingBoardShown() {
		for (Toast toast : shadowOf(RuntimeEnvironment.getApplication()).getShownToasts()) {
			if (toast.getGravity() == Gravity.CENTER_VERTICAL && toast.getView() != null) {
				return true;
			}
		}
		return false;
	}

	/**
	 * the first assert covers the activity built in startGame under the default locale. The
	 * default locale is restored in finally, so later tests are not run in Korean.
	 */
	@Test
	public void koreanLocaleShowsTheRatingBoard() {
		assertFalse(ratingBoardShown());
		Locale locale = Locale.getDefault();
		Locale.setDefault(Locale.KOREA);
		try {
			Robolectric.buildActivity(ColorsActivity.class).setup();
		} finally {
			Locale.setDefault(locale);
		}
		assertTrue(ratingBoardShown());
	}
}
