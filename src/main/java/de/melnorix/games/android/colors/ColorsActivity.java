/*
 * Runs one game screen: it ties a SurfaceView to a GameEngine, turns trackball, touch and D-pad
 * input into engine moves, and keeps high-score entries through a HighscoreStorage and a save
 * dialog. onCreate builds the engine and starts a new game. onResume restores the JSON game state
 * from private preferences, makes sure there is an entry to play for, and leaves the engine
 * paused. onPause stops the engine and writes the state and the high scores back. The shared
 * fields activeHighscoreEntry and candidateHighscoreEntry hold the running game's entry and a
 * finished game's entry that is waiting for the save dialog's answer.
 */
package de.melnorix.games.android.colors;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Point;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;
import android.widget.Toast;

import com.google.gson.stream.JsonWriter;

import de.melnorix.android.jsonmarshaller.JSONMarshaller;
import de.melnorix.android.jsonmarshaller.JSONUnmarshaller;
import de.melnorix.android.util.HelpActivity;
import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.io.StringWriter;
import java.util.Locale;
import java.util.UUID;

public class ColorsActivity extends Activity {

	private static final String LOG_TAG = "colors_game";

	/**
	 * Minimum milliseconds between two drops that come from the trackball or touch; the D-pad down
	 * key calls engine.drop directly and is not held to it.
	 */
	private static final long DROP_THRESHOLD = 200;

	/**
	 * Preference key that saveGameState writes the JSON state under and restoreGameState reads it
	 * from.
	 */
	private static final String GAME_STATE = "game_state";

	/**
	 * Minimum milliseconds between two rotations; it is static and not final, so all instances
	 * share it and it can be changed at run time.
	 */
	static long ROTATION_THRESHOLD = 100;

	/**
	 * Wall-clock time of the last accepted rotation; it starts at 0, so the first attempt always
	 * passes.
	 */
	long lastRotationAttempt;

	private SurfaceView surfaceView;

	/**
	 * Sums positive trackball Y until it passes 0.5; any sideways or upward trackball motion
	 * clears it.
	 */
	private float dropAmount;

	/**
	 * The touch origin from ACTION_DOWN or from the last recognised gesture; each move is measured
	 * from here.
	 */
	private float startMovementX;

	private float startMovementY;

	SurfaceHolder field;

	GameEngine engine;

	/**
	 * used to detect doubletap on play field
	 */
	private long oldReleaseTime;

	private long lastDropAttempt;

	/**
	 * game board toast shown for korean locale
	 */
	private Toast grb;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The storage is fetched first because the menu, the dialog and onPause all use it.
		highscoreStorage = HighscoreStorageFactory.getInstance(this,HighscoreEntry.class);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);
		surfaceView = findViewById(R.id.gameField);
		field = surfaceView.getHolder();

		engine = new GameEngine(this, field, surfaceView);

		// start a new game
		engine.newGame();

		// notify surface view that new aspect is coming up
		surfaceView.getParent().requestLayout();

		/**
		 * init save highscore dialog
		 */
		View highscoreDialog = LayoutInflater.from(this).inflate(R.layout.highscore_entry_dialog,null);

		// The same field feeds the submitted name and is saved and restored with the game state.
		nameEntryField = highscoreDialog.findViewById(R.id.username_edit);

		// The dialog is built once and reused; its yes button submits candidateHighscoreEntry,
		// which must be set before show is called.
		saveHighcoreDialog = new	AlertDialog.Builder(this)
				.setMessage(R.string.doSaveHighscoreQuestion)
				.setPositiveButton(android.R.string.yes,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
                        submitHighscore();
					}
				})
				.setNegativeButton(android.R.string.no,new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int i) {
						// do nothing
					}
				})
				.setView(highscoreDialog)
				.create();

		saveHighcoreDialog.setOwnerActivity(this);

        // fire up global alarm
        sendBroadcast(new Intent(ColorsActivity.HIGHSCORE_ALARM));

		/**
		 * display korean game board if locale is KR
		 */
		final Locale defaultLocale = Locale.getDefault();
		Log.d(LOG_TAG,"default locale:"+ defaultLocale.getCountry());

		// The literal comes first, so a null country gives false instead of throwing.
		if("KR".equals(defaultLocale.getCountry())){
			grb = new Toast(this);
			// display it ...
			grb.setView(getLayoutInflater().inflate(R.layout.korean_game_board, null));
			grb.setGravity(Gravity.CENTER_VERTICAL,0,0);
			grb.setDuration(Toast.LENGTH_LONG);
			grb.show();
		}

	}

    HighscoreStorage<HighscoreEntry> highscoreStorage;

    /**
     * dialog asking to save a highscore
     */
    AlertDialog saveHighcoreDialog;
	/**
	 * the entry the user is currently playing for
	 */
	private HighscoreEntry activeHighscoreEntry;

	/**
	 * The finished game's entry that the save dialog decides on; it stays separate from
	 * activeHighscoreEntry, which is replaced when a new game starts.
	 */
	private HighscoreEntry candidateHighscoreEntry;

	private TextView nameEntryField;

	public static final String HIGHSCORE_ALARM = "de.melnorix.games.android.colors.HIGHSCORE_ALARM";

	/**
	 * Takes the name from the dialog, adds the candidate, marks it as last submitted and saves; a
	 * storage failure is only logged, and the high-score screen opens anyway.
	 */
	private void submitHighscore() {
		candidateHighscoreEntry.setName(nameEntryField.getText().toString());

		Log.d(LOG_TAG,"saving name:"+candidateHighscoreEntry.getName()+" points:"+candidateHighscoreEntry.getPoints()+
						"uuid:"+candidateHighscoreEntry.getUuid());
		try {

			highscoreStorage.add(candidateHighscoreEntry);
            highscoreStorage.setLastSubmited(candidateHighscoreEntry);

            highscoreStorage.save();
			Log.d(LOG_TAG,"highscores saved.");
		} catch (Exception e) {
			Log.e(LOG_TAG,"error while saving highscore",e);
		}
        displayHighscores();
    }

    /**
     * Needs activeHighscoreEntry to be set, which onResume guarantees; the entry's points are
     * overwritten with the engine's current points before it is handed over.
     */
    private void displayHighscores(){
        // inject current points here
        activeHighscoreEntry.setPoints(engine.getPoints());
        highscoreStorage.setCurrentScore(activeHighscoreEntry);
        startActivity(new Intent(this,TabHighscoreActivity.class));
    }

	/**
	 * dispatches trackball event
	 */
	@Override
	public boolean dispatchTrackballEvent(MotionEvent event) {

		// horizontal movement
		if (event.getX() != 0) {
			// Any X movement wins over Y, so a diagonal trackball event only moves sideways.
			engine.sideMove(event.getX());
			dropAmount = 0;

		} else if (event.getY() < 0) {
			// rotate
			attemptRotation();
			dropAmount = 0;
		} else if (event.getY() > 0) {
			// For example, 0.3 and then 0.3 add up to 0.6, which passes 0.5; the sum is cleared
			// and a drop is tried, and it is lost even if the throttle rejects the drop.
			dropAmount += event.getY();

			if (dropAmount > 0.5) {
				dropAmount = 0;
				// drop down
				attemptDrop();
			}
		}
		return true;
	}

	/**
	 * attempts to rotate the item. Rotation happens only if time elapsed since last rotation is higher than 100ms
	 */
	private void attemptRotation() {
		final long now = System.currentTimeMillis();
		// With the last rotation at 1000 ms, an attempt at 1080 (80 ms later) is ignored and one
		// at 1101 passes; exactly 100 ms is rejected too.
		if (now - lastRotationAttempt > ROTATION_THRESHOLD) {
			lastRotationAttempt = now;
			engine.rotate();
		}
	}

	/**
	 * attempts to drop. Drop happens ony if time elapsed since last drop is
	 * higher then DROP_THRESHOLD
	 */
	private void attemptDrop() {
		final long now = System.currentTimeMillis();
		// Same strict greater-than test as rotation; the time is only updated when the drop goes
		// through.
		if (now - lastDropAttempt > DROP_THRESHOLD) {
			lastDropAttempt = now;
			engine.drop();
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent event) {

		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
			resetCumulativeMovement(event);
			break;

		case MotionEvent.ACTION_UP:
			// check for double tap
			long time = event.getEventTime();

			// Event time is in uptime milliseconds; two releases less than 200 ms apart toggle
			// pause, and because every release updates oldReleaseTime, a third quick tap toggles
			// again.
			if (time - oldReleaseTime < 200) {
				engine.togglePause();
			}
			oldReleaseTime = time;
			break;

		case MotionEvent.ACTION_MOVE:
			// get amount of movement
			float dx = event.getX() - startMovementX;
			float dy = event.getY() - startMovementY;
			// The larger axis decides the gesture, with a 15-pixel dead zone: dx 20 and dy 5 calls
			// sideMove(20), and dy -20 rotates. Resetting the origin after each step lets one long
			// drag fire repeated steps.
			if (Math.abs(dx) > Math.abs(dy)) {
				if (Math.abs(dx) > 15) {
					engine.sideMove(dx);
					resetCumulativeMovement(event);
				}
			} else {
				if (dy < -15) {
					attemptRotation();
					resetCumulativeMovement(event);
				} else {
					if (dy > 15) {
						attemptDrop();
						resetCumulativeMovement(event);
					}
				}
			}
			break;
		default:
			break;
		}
		// The event is passed on in every case, so child views still get it.
		return super.dispatchTouchEvent(event);
	}

	private void resetCumulativeMovement(MotionEvent event) {
		startMovementX = event.getX();
		startMovementY = event.getY();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {

		// Arrows act on key release only, so holding a key does not repeat the action.
		if (event.getAction() == KeyEvent.ACTION_UP) {
			switch (event.getKeyCode()) {
			case KeyEvent.KEYCODE_DPAD_UP:
				attemptRotation();
				break;
			case KeyEvent.KEYCODE_DPAD_DOWN:
				// This bypasses attemptDrop, so D-pad drops are not throttled.
				engine.drop();
				break;
			case KeyEvent.KEYCODE_DPAD_LEFT:
				engine.sideMove(-1f);
				break;
			case KeyEvent.KEYCODE_DPAD_RIGHT:
				engine.sideMove(1f);
				break;
			case KeyEvent.KEYCODE_DPAD_CENTER:
				engine.togglePause();
				// prohibit menu from poping up
				return true;

			default:
				break;

			}

		} else {
			// The center key's ACTION_DOWN is also consumed, so neither half of the press reaches
			// super.
			if (event.getAction() == KeyEvent.ACTION_DOWN
					&& event.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER) {
				// prohibit menu from poping up
				return true;
			}

		}
		return super.dispatchKeyEvent(event);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu, menu);
		return true;
	}

	@Override
	public boolean onMenuOpened(int featureId, Menu menu) {
		// Opening the menu always pauses the game.
		engine.pause();
		return super.onMenuOpened(featureId, menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result;
		switch (item.getItemId()) {

		// start new game
		case R.action.new_game:
			// determine if we ar enough to be stored in highscore table
			if(highscoreStorage.isEnough(engine.getPoints())){
                activeHighscoreEntry.setPoints(engine.getPoints());
                activeHighscoreEntry.setLevel(engine.getLevel());
                activeHighscoreEntry.setDrops(engine.getAmountDroplets());
                // Keep the finished game's entry as the candidate before initActiveHighscoreEntry
                // replaces it below, so the fresh entry is never submitted.
                candidateHighscoreEntry = activeHighscoreEntry;
				// show does not block; the answer comes later and acts on the entry kept in
				// candidateHighscoreEntry.
				saveHighcoreDialog.show();
			}

			engine.newGame();
			// the new game's entry starts from the new game's points, level and drops
			initActiveHighscoreEntry();
			// The field is drawn and then the front buffer is updated, so the new game shows
			// without waiting for input.
			engine.displayField();
			engine.updateFrontBuffer();
			result = true;
			break;
		// display help on game
		case R.action.help:
			startActivity(new Intent(this, HelpActivity.class));
			result = true;
			break;
		case R.action.recommend:
			// A plain-text send intent; the system lets the user pick which app shares the
			// recommendation.
			Intent emailIntent = new Intent(Intent.ACTION_SEND);

			emailIntent.setType("text/plain");

			emailIntent.putExtra(Intent.EXTRA_SUBJECT,
					getResources().getString(R.string.recommendation_subject));
			emailIntent.putExtra(Intent.EXTRA_TEXT,
					getResources().getString(R.string.recommendation_body));

			startActivity(emailIntent);
			result = true;
			break;

        case R.action.showscores:
            displayHighscores();
            result = true;
            break;

		default:
			result = false;
			break;
		}
		return result;
	}

    /**
     * Builds a fresh entry with a random UUID and the current time, and copies the engine's
     * current points, level and drops.
     */
    private void initActiveHighscoreEntry() {
        activeHighscoreEntry = new HighscoreEntry();
        // create UUID for current entry
        activeHighscoreEntry.setUuid(UUID.randomUUID().toString());
        activeHighscoreEntry.setPoints(engine.getPoints());
        activeHighscoreEntry.setTime(System.currentTimeMillis());
        activeHighscoreEntry.setLevel(engine.getLevel());
        activeHighscoreEntry.setDrops(engine.getAmountDroplets());
    }

    @Override
	protected void onResume() {
		super.onResume();

		// Restoring may create the entry already; the null check below covers the case with no
		// saved state and the case where restoring failed.
		restoreGameState();

		// make sure there is an entry to play for, even without saved state
		if (activeHighscoreEntry == null) {
			initActiveHighscoreEntry();
		}

		// A resumed game always starts paused.
		engine.pause();

		// notify that surface might have changed
		surfaceView.requestLayout();
	}

	@Override
	protected void onPause() {
		super.onPause();

		// remove toast if any
		if (grb != null) {
			grb.cancel();
		}

		try {
			// The engine is stopped before its state is read; an interruption is only printed, and
			// saving still goes on.
			engine.stop();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		saveGameState();

        try {
            highscoreStorage.save();
        } catch (Exception e) {
            Log.e(getClass().getName(),"error while saving highscore",e);
        }

    }

	/**
	 * try to restore saved game state from preferences
	 */
	private void restoreGameState() {
		// Null means nothing was saved yet, which leads to the welcome toast.
		String state = getPreferences(MODE_PRIVATE).getString(GAME_STATE, null);
		if (state != null) {
			try {
				// If any step throws, the rest are skipped and the error is logged, so the engine
				// can be left partly restored and no entry is created here.
				StateContainer stateContainer = JSONUnmarshaller.unmarshall(
						state, StateContainer.class);
				// initialize state from container
				engine.initLevel(stateContainer.getLevel());
				engine.setPoints(stateContainer.getPoints());
				engine.setField(stateContainer.getField());
				engine.setPreview(stateContainer.getPreview());
				engine.setDrop(stateContainer.getDrop());
				engine.setPosition(new Point(stateContainer.getPositionX(),
						stateContainer.getPositionY()));
				engine.setAmountDroplets(stateContainer.getAmountDroplets());
				nameEntryField.setText(stateContainer.getName());
                // init active highscore entry
                initActiveHighscoreEntry();
			} catch (Exception e) {
				Log.e(ColorsActivity.class.getName(),
						"error while unmarshalling state", e);
			}
		} else {
			Toast.makeText(this, R.string.welcome, Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * save game state to preferences
	 */
	private void saveGameState() {
		// Every field that restoreGameState reads back is filled here, the player name included.
		StateContainer stateContainer = new StateContainer();
		stateContainer.setLevel(engine.getLevel());
		stateContainer.setPoints(engine.getPoints());
		stateContainer.setField(engine.getField());
		stateContainer.setPreview(engine.getPreview());
		stateContainer.setDrop(engine.getDrop());
		// The Point is stored as two ints and rebuilt with new Point on restore.
		stateContainer.setPositionX(engine.getPosition().x);
		stateContainer.setPositionY(engine.getPosition().y);
		stateContainer.setAmountDroplets(engine.getAmountDroplets());
		stateContainer.setName(nameEntryField.getText().toString());

		SharedPreferences.Editor editor = getPreferences(MODE_PRIVATE).edit();
		try {
			StringWriter writer = new StringWriter();
			JsonWriter jsonWriter = new JsonWriter(writer);

			JSONMarshaller.marshall(jsonWriter, stateContainer);
			editor.putString(GAME_STATE, writer.toString());
			// commit writes synchronously; its boolean result is not checked, and failures while
			// building the JSON are only printed.
			editor.commit();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * A JSON-marshalled snapshot of the engine; the array setters store the given references
	 * without copying them.
	 */
	public static class StateContainer {
		int amountDroplets;
		int[][] field;
		int[] drop;
		int[] preview;
		int level;
		int positionX;
		int positionY;
        long points;
        String name;

        public int getAmountDroplets() {
			return amountDroplets;
		}

		public void setAmountDroplets(int amountDroplets) {
			this.amountDroplets = amountDroplets;
		}

		public int[][] getField() {
			return field;
		}

		public void setField(int[][] field) {
			this.field = field;
		}

		public int getLevel() {
			return level;
		}

		public void setLevel(int level) {
			this.level = level;
		}

		public int[] getDrop() {
			return drop;
		}

		public void setDrop(int[] drop) {
			this.drop = drop;
		}

		public int[] getPreview() {
			return preview;
		}

		public void setPreview(int[] preview) {
			this.preview = preview;
		}

		public int getPositionX() {
			return positionX;
		}

		public void setPositionX(int positionX) {
			this.positionX = positionX;
		}

		public int getPositionY() {
			return positionY;
		}

		public void setPositionY(int positionY) {
			this.positionY = positionY;
		}

		public long getPoints() {
            return points;
        }

        public void setPoints(long points) {
            this.points = points;
        }

        public String getName() {
            return name;
        }

        public void setName(String name) {
            this.name = name;
        }
    }
}
