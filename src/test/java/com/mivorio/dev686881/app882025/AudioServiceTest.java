/*
 * Tests AudioService under Robolectric: setUp creates and binds the service with a START intent,
 * then gives it a four-track playlist. Each test sends actions through onStartCommand, idles the
 * main looper, and checks the service's state and the local broadcasts collected in received.
 * ShadowMediaPlayer reports every source as 1000 ms long and ready at once, so trackEnds' 1100 ms
 * of looper time carries playback past the end of one track. take only reads matching broadcasts,
 * while states also clears everything received.
 */
package com.mivorio.dev686881.app882025;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** AudioService driven by the intents the screen sends, with the shadow MediaPlayer (1 s tracks). */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
	private static final String X = "com.mivorio.dev686881.app882025.";

	private Application app;
	private ServiceController<AudioService> controller;
	private AudioService service;
	private Playlist playlist;
	/**
	 * Incremented by every send so each command has a new startId.
	 */
	private int startId;
	/**
	 * A plain list is enough because the receiver and the test both run on the main looper thread.
	 */
	private final List<Intent> received = new ArrayList<>();

	@Before
	public void setUp() {
		app = RuntimeEnvironment.getApplication();
		// MediaInfo(duration, preparationDelay): 1000 ms tracks that prepare with no delay.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		IntentFilter filter = new IntentFilter();
		for (String b : new String[] {"STATE_CHANGED", "NOW_PLAYING_TEXT_CHANGED", "POSITION_CHANGED", "TRACK_CHANGED", "ERROR"})
			filter.addAction(X + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		controller = Robolectric.buildService(AudioService.class,
				new Intent(X + "audio.action.START", null, app, AudioService.class)).create().bind();
		service = controller.get();
		playlist = list("Music/list", 4);
		service.setPlaylist(playlist);
	}

	@After
	public void tearDown() {
		controller.destroy();
	}

	private static Playlist list(String id, int n) {
		String[] files = new String[n], titles = new String[n], types = new String[n];
		for (int i = 0; i < n; i++) {
			files[i] = "http://127.0.0.1:1/" + i + ".mp3";
			titles[i] = "T" + i;
			types[i] = "file";
		}
		return new Playlist.PlaylistBuilder(id, "List").addTracks(files, titles, titles, types).build();
	}

	/**
	 * A negative index sends the intent without a TRACK_INDEX extra.
	 */
	private void send(String action, int index) {
		Intent intent = new Intent(action, null, app, AudioService.class);
		if (index >= 0)
			intent.putExtra(X + "extra.TRACK_INDEX", index);
		service.onStartCommand(intent, 0, ++startId);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The extras of the broadcasts received so far with this action and extra name, then forgets all. */
	private List<Object> take(String action, String extra) {
		List<Object> values = new ArrayList<>();
		for (Intent intent : received)
			if (intent.getAction().equals(X + "broadcast." + action))
				values.add(intent.getExtras().get(X + "extra." + extra));
		return values;
	}

	/**
	 * Clears every broadcast, not only the state ones, so later assertions start from nothing.
	 */
	private List<Object> states() {
		List<Object> states = take("STATE_CHANGED", "STATE");
		received.clear();
		return states;
	}

	private void trackEnds() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
	}

	@Test
	public void playPauseNextPreviousAndStopSendTheirStates() {
		send(service.getPlayAction(), 1);
		assertEquals(List.of(1), take("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(List.of("T1"), take("NOW_PLAYING_TEXT_CHANGED", "NOW_PLAYING_TEXT"));
		assertEquals(List.of("Preparing", "Playing"), states());
		assertTrue(service.isPlaying());
		assertEquals(1000, service.getDuration());

		send(service.getPauseAction(), -1);
		assertEquals(List.of("Paused"), states());
		// Playing the current track again while paused resumes it, so no TRACK_CHANGED is sent.
		send(service.getPlayAction(), 1);
		assertEquals(List.of(), take("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(List.of("Playing"), states());

		send(service.getNextAction(), -1);
		assertEquals(List.of(2), take("TRACK_CHANGED", "TRACK_INDEX"));
		assertEquals(List.of("Preparing", "Playing"), states());
		// Previous from index 2 returns to index 1.
		send(service.getPreviousAction(), -1);
		assertEquals("T1", service.getCurrentItem().title);
		service.seekTo(300);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of(300), take("POSITION_CHANGED", "SEEK_POSITION"));
		assertEquals(300, service.getCurrentPosition());

		// Drops the seek and earlier broadcasts so only the stop's state remains.
		received.clear();
		send(service.getStopAction(), -1);
		assertEquals(List.of("Stopped"), states());
		assertFalse(service.isTrackLoaded());
		// With no track loaded the position reads -1.
		assertEquals(-1, service.getCurrentPosition());
		assertEquals(AudioService.State.Stopped, playlist.playerState);
	}

	@Test
	public void endOfTrackMovesOnByRepeatMode() {
		// With the playlist's initial repeat mode, track 2 moves on to 3, and the end of the last
		// track stops playback.
		send(service.getPlayAction(), 2);
		trackEnds();
		assertEquals(3, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
		trackEnds();
		assertTrue(service.isStopped());

		// ONE_TRACK replays index 1 instead of moving on.
		service.setRepeatMode(Playlist.RepeatMode.ONE_TRACK);
		send(service.getPlayAction(), 1);
		trackEnds();
		assertEquals(1, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());

		// ALL_TRACKS wraps from the last index, 3, to 0.
		service.setRepeatMode(Playlist.RepeatMode.ALL_TRACKS);
		send(service.getPlayAction(), 3);
		trackEnds();
		assertEquals(0, playlist.getCurrentIndex());
		assertTrue(service.isPlaying());
	}

	@Test
	public void shuffledTracksEachPlayOnceThenPlayStops() {
		// Shuffling from index 2 with 4 tracks; four track ends must visit all four indexes once,
		// after which playback stops.
		playlist.setCurrentIndex(2);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		playlist.shuffle();
		send(service.getPlayAction(), 2);
		Set<Integer> played = new HashSet<>();
		for (int i = 0; i < 4; i++) {
			assertTrue(service.isPlaying());
			played.add(playlist.getCurrentIndex());
			trackEnds();
		}
		assertEquals(4, played.size());
		assertTrue(service.isStopped());
	}

	@Test
	public void anUnplayableTrackIsReportedAsError() {
		// The shadow player throws the IOException when this URL is set as the data source.
		ShadowMediaPlayer.addException(DataSource.toDataSource(playlist.getItem(0).url), new IOException("bad"));
		send(service.getPlayAction(), 0);
		assertEquals(List.of("Unable to play T0"), take("ERROR", "ERROR_MESSAGE"));
		assertTrue(service.isStopped());
	}

	@Test
	public void playOfAnotherPlaylistSendsItsLoadIntentAndPlaysWhenLoaded() throws Exception {
		Playlist other = list("Other/queued", 3);
		// A PLAY for a playlist the service does not have, carrying a PendingIntent that starts
		// Audio455292_PlaylistManager loading queued.json.
		Intent play = new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
				.putExtra(X + "extra.TRACK_INDEX", 2).putExtra(X + "extra.PLAYLIST_ID", other.id)
				.putExtra(X + "extra.PLAYLIST_MANAGER_PREFIX", Audio455292_PlaylistManager.getActionBase())
				.putExtra(X + "extra.TITLE", "T2").putExtra(X + "extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(app, 1,
						Audio455292_PlaylistManager.createLoadIntent(app, "queued.json"), PendingIntent.FLAG_IMMUTABLE));
		// On the first attempt queued.json does not exist, so the load fails; on the second the
		// file has been written, and the load succeeds and playback starts.
		for (int attempt = 0; attempt < 2; attempt++) {
			if (attempt == 1)
				new Playlist.PlaylistLoader(other).writeFile(app, "queued.json");
			service.onStartCommand(play, 0, ++startId);
			Intent load = shadowOf(app).getNextStartedService();
			assertEquals(X + "Audio455292.PlaylistManager.action.LOAD", load.getAction());
			// handleIntent runs the load synchronously; the idle then delivers its broadcast to
			// the service.
			Robolectric.buildIntentService(Audio455292_PlaylistManager.class, load).create().handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
		}
		// Only the first attempt reports an error.
		assertEquals(List.of("Unable to load the playlist of T2"), take("ERROR", "ERROR_MESSAGE"));
		assertEquals(other.id, service.getPlaylist().id);
		assertEquals("T2", service.getCurrentItem().title);
		assertTrue(service.isPlaying());
	}
}
