/*
 * Robolectric tests that build the Audio455292 activity, drive it through its views, menus and
 * dialogs, and check what it shows, what it stores in preferences and which services it starts.
 * openScreen binds services for real and registers the shipped tracks before each test.
 * closeScreen tears the activity down and resets the static registries, so no test sees another's
 * state. Started services do not run on their own: startedServices drains the queue of started
 * intents, and deliverToAudioService hands the AudioService ones to the bound service by hand.
 * idle runs the main looper, so posted work settles before each assert.
 */
package com.mivorio.dev686881.app882025;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

/** The audio screen's jobs, run through Audio455292 as the launcher opens it. */
@RunWith(RobolectricTestRunner.class)
public class Audio455292Test {
	private static final String PREFIX = "com.mivorio.dev686881.app882025.";
	/**
	 * The key prefix of the PlaylistManager extras read in the refresh test.
	 */
	private static final String MANAGER = PREFIX + "PlaylistManager.extra.";

	private final Application app = RuntimeEnvironment.getApplication();
	private ActivityController<Audio455292> controller;
	private Audio455292 activity;

	@Before
	public void openScreen() throws Exception {
		// the device's part: services bound for real, the shipped tracks' media known to the player
		System.setProperty("robolectric.bindRealServices", "true");
		ScreenTestSupport.registerShippedTracks();
		controller = Robolectric.buildActivity(Audio455292.class).setup();
		activity = controller.get();
		// Running the looper lets binding and other posted start-up work finish before any test
		// looks.
		idle();
	}

	@After
	public void closeScreen() {
		// LocalBroadcastManager and the static playlist and cache registries outlive a test: leave them clean
		controller.pause().stop().destroy();
		idle();
		Audio455292_PlaylistManager.setSharedPlaylist(null);
		AudioCacheService.registerCacheMap("audio_cache.dat", null);
		DataSource.reset();
		System.clearProperty("robolectric.bindRealServices");
	}

	@Test
	public void startShowsTheTracksAndNoTrack() {
		assertEquals("Audio Player", activity.getActionBar().getTitle());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// This counts child views, so it relies on all three rows fitting on the default screen.
		assertEquals(3, list.getChildCount());
		assertEquals("Tone A4", text(row(0), R.id.row_title));
		assertEquals("A one-second sine tone at 659 Hz.", text(row(2), R.id.row_description));
		assertEquals("no track", text(activity.getWindow().getDecorView(), R.id.track_title));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
		assertEquals(View.GONE, view(R.id.pause).getVisibility());
		// the bound cache service was told to merge the screen's own cache file
		boolean merging = false;
		// Any one intent that names the file with MERGE_AND_DELETE set to true is enough to pass.
		for (Intent load : startedServices(AudioCacheLoader.class))
			merging |= "Audio455292_cache.dat".equals(load.getStringExtra(PREFIX + "extra.FILENAME"))
					   && load.getBooleanExtra(PREFIX + "extra.MERGE_AND_DELETE", false);
		assertTrue(merging);
	}

	@Test
	public void rowTapPlaysTheTrackAndPauseReturnsThePlayButton() {
		row(1).performClick();
		// The tap only queues intents for AudioService; this hands them over and returns the
		// service for inspection.
		AudioService service = deliverToAudioService();
		assertTrue(service.isPlaying());
		assertEquals("Tone C5", text(activity.getWindow().getDecorView(), R.id.track_title));
		// A track of one whole second shows as 0:01 in the m:ss form.
		assertEquals("0:01", text(activity.getWindow().getDecorView(), R.id.time_total));
		assertEquals(View.VISIBLE, view(R.id.pause).getVisibility());
		assertEquals(View.GONE, view(R.id.play).getVisibility());
		assertTrue("current row marked", row(1).isActivated());
		assertFalse(row(0).isActivated());

		view(R.id.pause).performClick();
		// startedServices drains the queue, so this round holds only the pause intents queued
		// since the first delivery.
		deliverToAudioService();
		assertTrue(service.isPaused());
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void trackThePlayerCannotOpenShowsTheErrorAsTitle() throws Exception {
		// Makes preparing that asset's source throw, so the service ends up stopped and the title
		// shows an error that names the track.
		ShadowMediaPlayer.addException(ScreenTestSupport.assetSource("tone_e5.wav"), new IOException("bad"));
		row(2).performClick();
		AudioService service = deliverToAudioService();
		assertTrue(service.isStopped());
		assertTrue(text(activity.getWindow().getDecorView(), R.id.track_title).contains("Tone E5"));
		assertEquals(View.VISIBLE, view(R.id.play).getVisibility());
	}

	@Test
	public void shuffleAndRepeatTapsCycleTheModesWithToastsAndStoreThem() {
		// The modes are stored as enum names in this preferences file.
		SharedPreferences prefs = activity.getSharedPreferences(PREFIX + "AudioActivity", Context.MODE_PRIVATE);
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is on", ShadowToast.getTextOfLatestToast());
		assertEquals("SHUFFLE", prefs.getString("PLAYLIST_MODE", null));
		// Repeat starts off, so three taps walk through ONE_TRACK, ALL_TRACKS and back to OFF,
		// each with its own toast.
		String[][] cycle = { { "Repeating the current song", "ONE_TRACK" }, { "Repeating all songs", "ALL_TRACKS" },
				{ "Repeat is off", "OFF" } };
		for (String[] step : cycle) {
			view(R.id.indicator_repeat).performClick();
			assertEquals(step[0], ShadowToast.getTextOfLatestToast());
			assertEquals(step[1], prefs.getString("REPEAT_MODE", null));
		}
		view(R.id.indicator_shuffle).performClick();
		assertEquals("Shuffle is off", ShadowToast.getTextOfLatestToast());

		// the options submenus set a mode and show the one in force
		shadowOf(activity).clickMenuItem(R.id.repeat_mode_all);
		assertEquals("ALL_TRACKS", prefs.getString("REPEAT_MODE", null));
		Menu menu = shadowOf(activity).getOptionsMenu();
		// Called by hand so that the check marks reflect the modes now in force; shuffle was
		// turned off above.
		activity.onPrepareOptionsMenu(menu);
		assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
		assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
	}

	@Test
	public void shuffleAndRepeatOneStayLitOnAReopenedScreen() {
		view(R.id.indicator_shuffle).performClick();
		view(R.id.indicator_repeat).performClick();
		// A full teardown and a fresh build, so the indicators can only come from the stored
		// preferences.
		controller.pause().stop().destroy();
		idle();
		controller = Robolectric.buildActivity(Audio455292.class).setup();
		activity = controller.get();
		idle();
		ImageView play = (ImageView) view(R.id.play);
		ImageView shuffle = (ImageView) view(R.id.indicator_shuffle);
		ImageView repeat = (ImageView) view(R.id.indicator_repeat);
		// A lit indicator carries the same colour filter as the play button.
		assertEquals(play.getColorFilter(), shuffle.getColorFilter());
		assertEquals(play.getColorFilter(), repeat.getColorFilter());
		assertEquals(R.drawable.ic_repeat_one_black_24dp, shadowOf(repeat.getDrawable()).getCreatedFromResId());
	}

	@Test
	@Config(qualifiers = "w320dp-h300dp")
	public void goToCurrentTrackBringsThePlayingRowIntoViewOrSaysThereIsNone() {
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		assertEquals("No current track", ShadowToast.getTextOfLatestToast());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// Scrolled first so that row 2 has a view holder to click.
		list.scrollToPosition(2);
		idle();
		list.findViewHolderForAdapterPosition(2).itemView.performClick();
		deliverToAudioService();
		list.scrollToPosition(0);
		idle();
		// No holder for row 2 means it is off screen before the menu item is used.
		assertNull("row 2 is below the screen", list.findViewHolderForAdapterPosition(2));
		int toasts = ShadowToast.shownToastCount();
		shadowOf(activity).clickMenuItem(R.id.goto_current_track);
		idle();
		assertNotNull(list.findViewHolderForAdapterPosition(2));
		// An unchanged toast count shows that the second use scrolled to the row instead of saying
		// there is no track.
		assertEquals(toasts, ShadowToast.shownToastCount());
	}

	@Test
	public void optionsShareAndTrackShareSendTheListeningToText() {
		shadowOf(activity).clickMenuItem(R.id.share);
		// The options share names the screen; the row share names the track.
		assertSent("Listening to Audio");
		chooseFromContextMenu(0, "Share");
		assertSent("Listening to Tone A4");
	}

	@Test
	public void trackInfoShowsTheAssetsTagsAndSurvivesRecreation() throws Exception {
		openTrackInfoOfFirstTrack();
		// recreate destroys and rebuilds the activity, so the dialog and its texts must come back
		// after it.
		controller.recreate();
		activity = controller.get();
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		assertEquals("Tone A4", text(dialog.getWindow().getDecorView(), R.id.title_text));
		assertEquals("Tone Band", text(dialog.getWindow().getDecorView(), R.id.artist_text));
		assertEquals("2024", text(dialog.getWindow().getDecorView(), R.id.year_text));
	}

	@Test
	public void ringtoneChoiceStartsTheRingtoneServiceWithTheTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// With storage mounted and the permission granted, the choice starts the service without
		// asking.
		shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
		chooseFromContextMenu(1, "Set as ringtone");
		assertRingtoneRequest(1, RingtoneManager.TYPE_RINGTONE);
	}

	@Test
	public void storagePermissionGrantedLaterSetsThePendingTrack() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		chooseFromContextMenu(2, "Set as alarm sound");
		// The screen asks for the permission with request code 3 and starts nothing until it is
		// answered.
		assertEquals(3, shadowOf(activity).getLastRequestedPermission().requestCode);
		assertTrue(startedServices(SetRingtoneService.class).isEmpty());
		// Robolectric shows no permission dialog, so the grant is delivered by hand.
		activity.onRequestPermissionsResult(3, new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
				new int[] { PackageManager.PERMISSION_GRANTED });
		assertRingtoneRequest(2, RingtoneManager.TYPE_ALARM);
	}

	@Test
	public void refreshExpandsThePlaylistFromTheTrackArraysAndShowsIt() {
		shadowOf(activity).clickMenuItem(R.id.refresh);
		java.util.List<Intent> started = startedServices(Audio455292_PlaylistManager.class);
		// The last PlaylistManager intent started is the expand request.
		Intent expand = started.get(started.size() - 1);
		assertEquals(PREFIX + "Audio455292.PlaylistManager.action.EXPAND", expand.getAction());
		assertEquals(R.array.Audio455292_track_files, expand.getIntExtra(MANAGER + "FILES_RES_ID", 0));
		assertEquals(R.array.Audio455292_track_titles, expand.getIntExtra(MANAGER + "TITLES_RES_ID", 0));
		assertEquals(R.array.Audio455292_track_descriptions, expand.getIntExtra(MANAGER + "DESCRIPTIONS_RES_ID", 0));
		assertEquals(R.array.Audio455292_track_types, expand.getIntExtra(MANAGER + "TRACK_TYPES_RES_ID", 0));
		// The shared playlist is already in place before the expansion.
		assertEquals("Audio455292/playlist_882025_686881_455292", Audio455292_PlaylistManager.getSharedPlaylist().id);

		// Runs the expand request synchronously; idle then lets the screen react to the manager's
		// result.
		Robolectric.buildIntentService(Audio455292_PlaylistManager.class, expand).create().handleIntent();
		idle();
		Playlist expanded = Audio455292_PlaylistManager.getSharedPlaylist();
		assertEquals(3, expanded.size());
		RecyclerView list = (RecyclerView) activity.findViewById(R.id.recycler);
		// assertSame shows that the adapter now reads the expanded playlist's own items.
		assertSame(expanded.getItem(0), ((TrackListAdapter) list.getAdapter()).getItem(0));
	}

	private void openTrackInfoOfFirstTrack() throws Exception {
		DataSource source = ScreenTestSupport.assetSource("tone_a4.wav");
		// The tags are tied to the asset's data source; no album is added, so the album heading
		// stays hidden.
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Tone Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "2024");
		chooseFromContextMenu(0, "Track info");
		// The fetch runs off the main thread, so the test waits up to 20 seconds for it when the
		// field is set.
		TrackInfoTask task = activity.infoTask;
		if (task != null)
			task.get(20, TimeUnit.SECONDS);
		idle();
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		View info = dialog.getWindow().getDecorView();
		assertEquals("Tone A4", text(info, R.id.title_text));
		assertEquals("Tone Band", text(info, R.id.artist_text));
		assertEquals(View.GONE, info.findViewById(R.id.album_heading).getVisibility());
		assertEquals("A one-second sine tone at 440 Hz.", text(info, R.id.description_text));
	}

	private void assertRingtoneRequest(int row, int type) {
		java.util.List<Intent> started = startedServices(SetRingtoneService.class);
		// Exactly one start; a second one would mean the choice was sent twice.
		assertEquals(1, started.size());
		Intent request = started.get(0);
		AudioItem item = request.getParcelableExtra(PREFIX + "SetRingtoneService.AUDIO_ITEM");
		assertEquals(activity.getResources().getStringArray(R.array.Audio455292_track_titles)[row], item.title);
		// The folder is what SetRingtoneService puts in front of the item's asset path.
		assertEquals("Audio455292", request.getStringExtra(PREFIX + "SetRingtoneService.AUDIO_FOLDER"));
		assertEquals(type, request.getIntExtra(PREFIX + "SetRingtoneService.RINGTONE_TYPE", -1));
	}

	private void assertSent(String text) {
		// getNextStartedActivity consumes the intent, so each call checks the next share.
		Intent sent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, sent.getAction());
		assertEquals(text, sent.getStringExtra(Intent.EXTRA_TEXT));
	}

	/** A long press on the row, then the context menu's item with that title. */
	private void chooseFromContextMenu(int position, String title) {
		// The long press must be handled; the context menu then shows as the latest dialog, an
		// AlertDialog that lists MenuItems.
		assertTrue(row(position).performLongClick());
		idle();
		AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
		ListAdapter items = menu.getListView().getAdapter();
		for (int i = 0; i < items.getCount(); i++) {
			if (title.equals(((MenuItem) items.getItem(i)).getTitle().toString())) {
				shadowOf(menu).clickOnItem(i);
				idle();
				return;
			}
		}
		throw new AssertionError("no menu item " + title);
	}

	/**
	 * The system's part: hands the intents started for AudioService to the running service (the one
	 * the screen is bound to) and lets the player prepare.
	 */
	private AudioService deliverToAudioService() {
		// A one-element array, so the anonymous connection can hand the service out.
		final AudioService[] service = new AudioService[1];
		// Binds to the same service the screen uses; BIND_AUTO_CREATE creates it if none is
		// running.
		app.bindService(new Intent(app, AudioService.class), new ServiceConnection() {
			@Override
			public void onServiceConnected(ComponentName name, IBinder binder) {
				// reference is weak, so get returns null if the service is gone.
				service[0] = (AudioService) ((ServiceBinder) binder).reference.get();
			}

			@Override
			public void onServiceDisconnected(ComponentName name) {
			}
		}, Context.BIND_AUTO_CREATE);
		idle();
		for (Intent intent : startedServices(AudioService.class)) {
			// Intents without an action, or with one ending in .START, are skipped; every other
			// one goes to onStartCommand with flags 0 and start id 1.
			if (intent.getAction() != null && !intent.getAction().endsWith(".START"))
				service[0].onStartCommand(intent, 0, 1);
		}
		idle();
		return service[0];
	}

	private java.util.List<Intent> startedServices(Class<?> service) {
		java.util.List<Intent> started = new java.util.ArrayList<>();
		Intent intent;
		// Drains the shadow's queue: every started service intent is consumed, including those for
		// other classes, which are dropped.
		while ((intent = shadowOf(app).getNextStartedService()) != null) {
			// Intents without an explicit component never match.
			if (intent.getComponent() != null && service.getName().equals(intent.getComponent().getClassName()))
				started.add(intent);
		}
		return started;
	}

	private View row(int position) {
		// getChildAt counts visible child views, so the index equals the adapter position only
		// while the list is scrolled to the top.
		return ((RecyclerView) activity.findViewById(R.id.recycler)).getChildAt(position);
	}

	private View view(int id) {
		return activity.findViewById(id);
	}

	private static String text(View parent, int id) {
		return ((TextView) parent.findViewById(id)).getText().toString();
	}

	private static void idle() {
		// Runs the tasks queued on the main looper, such as posted callbacks and local broadcasts.
		shadowOf(Looper.getMainLooper()).idle();
	}
}
