package de.melnorix.games.android.highscore.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.util.Log;

import de.melnorix.games.android.highscore.BaseHighscoreEntry;
import de.melnorix.games.android.highscore.factory.HighscoreStorageFactory;
import de.melnorix.games.android.highscore.storage.HighscoreStorage;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Scanner;

/**
 * On each alarm, schedules the next one and synchronizes the highscore storage with the highscore
 * server: sends the local entries not yet sent and fetches the global entries newer than the last
 * one fetched. The server's address is the application's meta-data "highscore_server".
 */
public abstract class HighscoreService extends BroadcastReceiver {

	private static final String LOG_TAG = "highscore_service";

	public static final String SERVER_SETTING = "highscore_server";

	/**
	 * the game's entry class, the type the server's entries are read as
	 */
	public abstract Class getEntryClass();

	@Override
	@SuppressWarnings("unchecked")
	public void onReceive(Context context, Intent intent) {
		// the next sync, even while the app is not running
		PendingIntent next = PendingIntent.getBroadcast(context, 0,
				new Intent(intent.getAction()).setClass(context, getClass()), PendingIntent.FLAG_UPDATE_CURRENT);
		((AlarmManager) context.getSystemService(Context.ALARM_SERVICE)).setInexactRepeating(AlarmManager.ELAPSED_REALTIME,
				SystemClock.elapsedRealtime() + AlarmManager.INTERVAL_HOUR, AlarmManager.INTERVAL_HOUR, next);

		// taken here, on the main thread; the sync itself runs off it
		final HighscoreStorage<BaseHighscoreEntry> hs = HighscoreStorageFactory.getInstance(context, getEntryClass());
		final String server;
		try {
			server = context.getPackageManager().getApplicationInfo(context.getPackageName(),
					PackageManager.GET_META_DATA).metaData.getString(SERVER_SETTING);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
		final PendingResult result = goAsync();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					synchronize(server, hs);
				} finally {
					result.finish();
				}
			}
		}).start();
	}

	private void synchronize(String server, HighscoreStorage<BaseHighscoreEntry> hs) {
		try {
			List<BaseHighscoreEntry> unsent;
			synchronized (hs.getUnsent()) {
				unsent = new ArrayList<BaseHighscoreEntry>(hs.getUnsent());
			}
			for (BaseHighscoreEntry entry : unsent) {
				if (post(server, entry) == HttpURLConnection.HTTP_OK) {
					synchronized (hs.getUnsent()) {
						hs.getUnsent().remove(entry);
					}
				}
			}

			HttpURLConnection connection = (HttpURLConnection) new URL(server + "?since=" + hs.getLastEntry()).openConnection();
			Scanner scanner = new Scanner(connection.getInputStream(), "UTF-8");
			BaseHighscoreEntry[] fetched = hs.parse(scanner.useDelimiter("\\A").next());
			scanner.close();

			List<BaseHighscoreEntry> global = hs.getGlobal();
			synchronized (global) {
				if (hs.isDirtyGlobal()) {
					global.clear();
					hs.setDirtyGlobal(false);
				}
				for (BaseHighscoreEntry entry : fetched) {
					if (!global.contains(entry)) {
						HighscoreStorage.insert(global, entry);
					}
					hs.setLastEntry(Math.max(hs.getLastEntry(), entry.getTime()));
				}
			}
			hs.save();
		} catch (Exception e) {
			Log.e(LOG_TAG, "highscore sync failed", e);
		}
	}

	/**
	 * posts the entry's fields and its digest as a form, and answers the server's response code
	 */
	private int post(String server, BaseHighscoreEntry entry) throws Exception {
		MessageDigest md = MessageDigest.getInstance("SHA-256");
		entry.digest(md);
		StringBuilder hash = new StringBuilder();
		for (byte b : md.digest()) {
			hash.append(String.format("%02x", b));
		}
		StringBuilder form = new StringBuilder("hash=" + hash);
		for (Map.Entry<String, String> field : entry.valueMap().entrySet()) {
			form.append('&').append(URLEncoder.encode(field.getKey(), "UTF-8"))
					.append('=').append(URLEncoder.encode(String.valueOf(field.getValue()), "UTF-8"));
		}

		HttpURLConnection connection = (HttpURLConnection) new URL(server).openConnection();
		connection.setDoOutput(true);
		connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
		OutputStream out = connection.getOutputStream();
		out.write(form.toString().getBytes("UTF-8"));
		out.close();
		int code = connection.getResponseCode();
		connection.disconnect();
		return code;
	}
}
