/*
 * runs HighscoreService's sync against a real HTTP server process, started on the port from the
 * app's "highscore_server" meta-data. The tests post other players' entries straight to that
 * server, fire the alarm broadcast and check the storage's unsent and global tables afterwards.
 * The storage is the factory's shared instance, the same one the receiver syncs.
 */
package de.melnorix.games.android.colors;

import static de.melnorix.games.android.colors.HighscoreTest.entry;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;

import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.service.HighscoreService;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowBroadcastPendingResult;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HighscoreServiceTest {
	private final Context app = RuntimeEnvironment.getApplication();
	/**
	 * HighscoreService asks the factory with the same application, so it gets this cached instance
	 * and its changes are visible here.
	 */
	private final HighscoreStorage<HighscoreEntry> hs = HighscoreStorageFactory.getInstance(app, HighscoreEntry.class);

	private URL server() throws Exception {
		return new URL(app.getPackageManager().getApplicationInfo(app.getPackageName(), PackageManager.GET_META_DATA)
				.metaData.getString(HighscoreService.SERVER_SETTING));
	}

	/**
	 * starts the stand-in of stubs/ as the README does, where the setting points
	 */
	private Process startServer() throws Exception {
		int port = server().getPort();
		// runs the HighscoreServer.java source file with the java launcher of the running JDK and
		// writes its output to a log under target/.
		Process process = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "stubs/HighscoreServer.java",
				String.valueOf(port)).redirectErrorStream(true).redirectOutput(new File("target/highscore-server.log")).start();
		// tries a TCP connect every 200 ms for up to 60 s. On timeout it kills the process and
		// rethrows the last connect error.
		long end = System.currentTimeMillis() + 60000;
		while (true) {
			try (Socket socket = new Socket("localhost", port)) {
				return process;
			} catch (Exception notYet) {
				if (System.currentTimeMillis() > end) {
					process.destroy();
					throw notYet;
				}
				Thread.sleep(200);
			}
		}
	}

	/**
	 * another player's entry reaches the server
	 */
	private void post(HighscoreEntry entry) throws Exception {
		// sends "hash=0" instead of the SHA-256 digest HighscoreService.post computes; the 200
		// assert fails the test at once if the server refuses the form.
		StringBuilder form = new StringBuilder("hash=0");
		for (Map.Entry<String, String> field : entry.valueMap().entrySet()) {
			form.append('&').append(field.getKey()).append('=').append(URLEncoder.encode(field.getValue(), "UTF-8"));
		}
		HttpURLConnection connection = (HttpURLConnection) server().openConnection();
		connection.setDoOutput(true);
		try (OutputStream out = connection.getOutputStream()) {
			out.write(form.toString().getBytes("UTF-8"));
		}
		assertEquals(200, connection.getResponseCode());
	}

	/**
	 * sends the alarm and waits until the receiver has finished its sync
	 */
	private void alarm() throws Exception {
		Intent alarm = new Intent(ColorsActivity.HIGHSCORE_ALARM);
		app.sendBroadcast(alarm);
		// idling the main looper runs onReceive, which hands the sync to its own thread.
		shadowOf(Looper.getMainLooper()).idle();
		// takes the first receiver registered for the alarm action.
		BroadcastReceiver receiver = shadowOf(RuntimeEnvironment.getApplication()).getReceiversForIntent(alarm).get(0);
		ShadowBroadcastPendingResult result = Shadow.extract(shadowOf(receiver).getOriginalPendingResult());
		// the future completes when the sync thread calls finish in its finally block, so even a
		// failed sync ends the wait, within 30 s.
		result.getFuture().get(30, TimeUnit.SECONDS);
	}

	private List<Long> globalPoints() {
		List<Long> points = new ArrayList<Long>();
		for (HighscoreEntry entry : hs.getGlobal()) {
			points.add(entry.getPoints());
		}
		return points;
	}

	@Test
	public void alarmSendsLocalEntriesAndMergesTheGlobalTable() throws Exception {
		Process server = startServer();
		try {
			// the local entry is 2 s old and the posted one 1 s old. After one alarm the local
			// entry has been sent, leaving unsent empty, and both come back merged best first:
			// 500, then 120, equal to the local one by uuid. Another alarm has been scheduled.
			long now = System.currentTimeMillis();
			HighscoreEntry mine = entry("Me", 120, now - 2000);
			hs.add(mine);
			post(entry("Other", 500, now - 1000));
			alarm();
			assertEquals(Collections.emptyList(), hs.getUnsent());
			assertEquals(Arrays.asList(500L, 120L), globalPoints());
			assertEquals(mine, hs.getGlobal().get(1));
			assertNotNull(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm());

			// Late is newer than the last entry fetched (now - 1000), so the next sync fetches it,
			// and insert places its 300 between 500 and 120.
			post(entry("Late", 300, now));
			alarm();
			assertEquals(Arrays.asList(500L, 300L, 120L), globalPoints());

			// Gone exists only in the local copy of the global table. After the global screen's
			// synchronize menu item, the next sync clears the table before merging, so Gone is
			// gone and dirtyGlobal is back to false.
			hs.getGlobal().add(entry("Gone", 50, 0));
			hs.setCurrentScore(entry("now", 0, 0));
			GlobalHighscoreActivity screen = Robolectric.buildActivity(GlobalHighscoreActivity.class).setup().get();
			shadowOf(screen).clickMenuItem(R.action.synchronze);
			alarm();
			assertEquals(Arrays.asList(500L, 300L, 120L), globalPoints());
			assertFalse(hs.isDirtyGlobal());
		} finally {
			server.destroy();
			server.waitFor();
		}
	}

	/**
	 * no server is started, so the first connection fails and synchronize logs and swallows the
	 * exception. Unsent and global stay as they were, and alarm() still returns because finish
	 * runs regardless.
	 */
	@Test
	public void serverDownLeavesTheTables() throws Exception {
		HighscoreEntry mine = entry("Me", 120, 1);
		HighscoreEntry old = entry("Old", 10, 1);
		hs.add(mine);
		hs.getGlobal().add(old);
		alarm();
		assertEquals(Arrays.asList(mine), hs.getUnsent());
		assertEquals(Arrays.asList(old), hs.getGlobal());
	}
}
