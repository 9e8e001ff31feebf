/*
 * Runs SetRingtoneService synchronously with the screen's three extras and catches the one local
 * broadcast it answers with. A fake provider under the "media" authority records what the service
 * inserts. The success test checks the row's flags, that its path lies under the public
 * notifications folder, and that the copied bytes equal the asset. The failure test checks for an
 * ERROR broadcast that names the missing track's title.
 */
package com.mivorio.dev686881.app882025;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.RingtoneManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** SetRingtoneService started with the extras the screen sends. */
@RunWith(RobolectricTestRunner.class)
public class SetRingtoneServiceTest {
	/**
	 * Every action and extra key is this prefix plus a suffix, so the test and the service must
	 * agree on it exactly.
	 */
	private static final String X = "com.mivorio.dev686881.app882025.SetRingtoneService.";

	private Application app;
	/**
	 * Every matching broadcast is appended here, and run expects exactly one per test.
	 */
	private final List<Intent> received = new ArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};

	/** The media store: keeps the inserted rows and answers their MIME type, as RingtoneManager asks. */
	public static class MediaProvider extends ContentProvider {
		/**
		 * Rows are keyed by their full row URI, the same form RingtoneManager later stores as the
		 * default.
		 */
		final Map<Uri, ContentValues> rows = new HashMap<>();

		@Override
		public boolean onCreate() {
			return true;
		}

		@Override
		public Uri insert(Uri uri, ContentValues values) {
			// Ids run from 1 as size plus one and nothing is ever removed, so they stay unique;
			// the first insert into a table URI gives that URI with "/1" appended.
			Uri row = ContentUris.withAppendedId(uri, rows.size() + 1);
			rows.put(row, values);
			return row;
		}

		@Override
		public String getType(Uri uri) {
			// A URI that was never inserted gives null.
			return rows.containsKey(uri) ? "audio/ogg" : null;
		}

		@Override
		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		@Override
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		@Override
		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	private MediaProvider media;

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// "media" is the MediaStore authority, so the service's inserts and RingtoneManager's
		// lookups both reach this provider.
		media = Robolectric.setupContentProvider(MediaProvider.class, "media");
		IntentFilter filter = new IntentFilter(X + "RINGTONE_SET");
		filter.addAction(X + "ERROR");
		// An intent's categories must all be in the filter, so broadcasts carrying the default
		// category still match.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	private Intent run(AudioItem item, String folder, int type) {
		Intent intent = new Intent(app, SetRingtoneService.class);
		intent.putExtra(X + "AUDIO_ITEM", item);
		intent.putExtra(X + "AUDIO_FOLDER", folder);
		intent.putExtra(X + "RINGTONE_TYPE", type);
		// handleIntent runs the service's work on the test thread, so it is finished when this
		// returns.
		Robolectric.buildIntentService(SetRingtoneService.class, intent).create().handleIntent();
		// LocalBroadcastManager delivers through the main looper, so this idle flushes the reply
		// before it is counted.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(1, received.size());
		return received.get(0);
	}

	@Test
	public void assetBecomesNotificationSound() throws Exception {
		Intent result = run(new AudioItem(AudioItem.Type.ASSET, "Tone A4", "tone_a4.wav", ""), "Audio455292",
				RingtoneManager.TYPE_NOTIFICATION);
		// The service's message is the assertion text, so a failure shows why the service sent
		// ERROR.
		assertEquals(result.getStringExtra(X + "MESSAGE"), X + "RINGTONE_SET", result.getAction());
		// The default notification sound must now point at the row the service inserted.
		Uri uri = RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_NOTIFICATION);
		ContentValues row = media.rows.get(uri);
		assertNotNull(uri + " not in the media store", row);
		assertTrue(row.getAsBoolean("is_notification"));
		assertFalse(row.getAsBoolean("is_ringtone"));
		// This is where the asset is expected to be copied under the public notifications
		// directory.
		File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_NOTIFICATIONS), "tone_a4.wav");
		assertEquals(file.getAbsolutePath(), row.getAsString("_data"));
		try (InputStream asset = app.getAssets().open("Audio455292/tone_a4.wav")) {
			assertArrayEquals(asset.readAllBytes(), Files.readAllBytes(file.toPath()));
		}
	}

	@Test
	public void missingAssetEndsInError() {
		Intent result = run(new AudioItem(AudioItem.Type.ASSET, "Gone", "gone.ogg", ""), "Audio455292",
				RingtoneManager.TYPE_ALARM);
		assertEquals(X + "ERROR", result.getAction());
		// The error message must name the item's title, not its file name.
		assertTrue(result.getStringExtra(X + "MESSAGE").contains("Gone"));
	}
}
