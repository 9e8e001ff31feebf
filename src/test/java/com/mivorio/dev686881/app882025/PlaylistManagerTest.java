/*
 * Tests four playlist managers (Audio455292, Audio455336, Audio455341 and Audio455588
 * _PlaylistManager) run as IntentServices under Robolectric. A loopback server serves one M3U with
 * a live entry and a relative file entry; a request carrying a query string blocks until release,
 * so a CANCEL can arrive mid-fetch. Managers keep their playlist in static fields that the tests
 * set and read through each manager's setter and getter, and report through local broadcasts
 * gathered in received. setUp rebuilds the track arrays each time, so a test may alter them
 * freely.
 */
package com.mivorio.dev686881.app882025;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Resources;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.IntentServiceController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;
import java.util.function.Supplier;

/** The playlist managers run by the intents the screen sends, with M3U playlists from a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
	private static final String X = "com.mivorio.dev686881.app882025.";
	/**
	 * Action and broadcast prefixes for each manager; a manager's broadcasts carry only its own
	 * prefix.
	 */
	private static final String M292 = X + "Audio455292.PlaylistManager.", M588 = X + "Audio455588.PlaylistManager.";
	private static final String M336 = X + "Audio455336.PlaylistManager.", M341 = X + "Audio455341.PlaylistManager.";
	/**
	 * Prefix of the extras all managers share.
	 */
	private static final String E = X + "PlaylistManager.extra.";
	private static final String FILE = "Audio455292_playlist.json";
	/** The four track arrays a manager reads: ids 1 files, 2 titles, 3 descriptions, 4 types. */
	static String[][] arrays;

	private Application app;
	private HttpServer server;
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	/**
	 * fetching is counted down when a blocking request arrives; release lets it finish, and
	 * tearDown counts it down so no handler stays parked.
	 */
	private final CountDownLatch fetching = new CountDownLatch(1), release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		app = RuntimeEnvironment.getApplication();
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/radio/list.m3u", ex -> {
			// Only a URL with a query string blocks; the same playlist without one is served at
			// once.
			if (ex.getRequestURI().getQuery() != null) {
				fetching.countDown();
				try {
					release.await(10, TimeUnit.SECONDS);
				} catch (InterruptedException ignored) {
				}
			}
			// The first entry has an absolute URL and duration -1; "song2.mp3" is relative and is
			// expected to resolve to /radio/song2.mp3.
			byte[] body = "#EXTM3U\n#EXTINF:-1,Live One\nhttp://127.0.0.1:1/live\n#EXTINF:61,Song Two\nsong2.mp3\n".getBytes();
			ex.sendResponseHeaders(200, body.length);
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		// Index 0 is null because the EXPAND extras use resource ids 1 to 4; track 0 is the M3U of
		// type "playlist", track 1 the asset "tone.ogg".
		arrays = new String[][] {null, {url("/radio/list.m3u"), "tone.ogg"}, {"Radio", "Tone"},
				{"From the radio", "A tone"}, {"playlist", "asset"}};
		IntentFilter filter = new IntentFilter();
		for (String m : new String[] {M292, M336, M341, M588})
			for (String b : new String[] {"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"})
				filter.addAction(m + "broadcast." + b);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, filter);
		// Resets two managers' static playlists; the others are reset by the test that sets them.
		Audio455292_PlaylistManager.setSharedPlaylist(null);
		Audio455588_PlaylistManager.setCurrentPlaylist(null);
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	/** The managers' resources with the test's track arrays, since their URLs name the server's port. */
	static Resources withArrays(Resources res) {
		// Any id is looked up as arrays[id], so only ids 1 to 4 give an array; larger ids throw
		// ArrayIndexOutOfBoundsException.
		return new Resources(res.getAssets(), res.getDisplayMetrics(), res.getConfiguration()) {
			@Override
			public String[] getStringArray(int id) {
				return arrays[id];
			}
		};
	}

	/**
	 * Used only to swap in these resources; the intents still name the base manager class.
	 */
	public static class Manager292 extends Audio455292_PlaylistManager {
		@Override
		public Resources getResources() {
			return withArrays(super.getResources());
		}
	}

	public static class Manager588 extends Audio455588_PlaylistManager {
		@Override
		public Resources getResources() {
			return withArrays(super.getResources());
		}
	}

	/**
	 * The controller is returned undestroyed, so handleIntent can be run on it again.
	 */
	private <T extends IntentService> IntentServiceController<T> run(Class<T> cls, Intent intent) {
		IntentServiceController<T> controller = Robolectric.buildIntentService(cls, intent).create().handleIntent();
		shadowOf(Looper.getMainLooper()).idle();
		return controller;
	}

	/** The EXPAND intent the screen's expandPlaylist sends, after it sets the shared playlist. */
	private Intent expand(String prefix, Class<?> cls) {
		// Index 0 of the name table is never used; ids 1 to 4 match the rows of arrays, and
		// SAVE_AFTER_EXPANDING makes a PLAYLIST_SAVED broadcast follow the expansion.
		Intent intent = new Intent(prefix + "action.EXPAND", null, app, cls);
		for (int i = 1; i <= 4; i++)
			intent.putExtra(E + new String[] {"", "FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", i);
		return intent.putExtra(E + "FILENAME", FILE).putExtra(E + "SAVE_AFTER_EXPANDING", true);
	}

	/**
	 * maxAge is the greatest age, in milliseconds, of a file that load accepts.
	 */
	private Intent load(long maxAge) {
		return new Intent(M292 + "action.LOAD", null, app, Audio455292_PlaylistManager.class)
				.putExtra(E + "FILENAME", FILE).putExtra(E + "MAX_AGE_MILLISECS", maxAge);
	}

	private Playlist screenPlaylist() {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(app);
		builder.playlistPath = "Audio455292/playlist_882025_686881_455292";
		builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
		return builder.build();
	}

	/**
	 * Scans from the end, so the newest broadcast with this action wins.
	 */
	private Intent last(String action) {
		for (int i = received.size() - 1; i >= 0; i--)
			if (received.get(i).getAction().equals(action))
				return received.get(i);
		return null;
	}

	@Test
	public void expandFetchesTheM3uSavesItAndLoadReadsItBack() {
		Audio455292_PlaylistManager.setSharedPlaylist(screenPlaylist());
		run(Manager292.class, expand(M292, Audio455292_PlaylistManager.class));
		assertNotNull(last(M292 + "broadcast.PLAYLIST_EXPANDED"));
		assertNotNull(last(M292 + "broadcast.PLAYLIST_SAVED"));
		Playlist expanded = Audio455292_PlaylistManager.getSharedPlaylist();
		// Two entries from the M3U plus the asset track give 3 items.
		assertEquals(3, expanded.size());
		AudioItem live = expanded.getItem(0), song = expanded.getItem(1);
		assertEquals("Live One", live.title);
		assertTrue(live.type.isLiveStream());
		assertEquals(AudioItem.Type.FILE, song.type);
		assertEquals(url("/radio/song2.mp3"), song.url);
		assertEquals("From the radio", song.description);
		assertTrue(expanded.getItem(2).isAsset());
		// The folder is taken from the playlist path's first segment.
		assertEquals("Audio455292", expanded.folder);

		Audio455292_PlaylistManager.setSharedPlaylist(null);
		// 86400000 ms is 24 h, so the file just written is fresh.
		run(Audio455292_PlaylistManager.class, load(86400000L));
		assertEquals(expanded.id, last(M292 + "broadcast.PLAYLIST_LOADED").getStringExtra(E + "PLAYLIST_ID"));
		assertTrue(Audio455292_PlaylistManager.getSharedPlaylist().isIdenticalTo(expanded));
		assertEquals(PlaylistStatus.FRESH, Audio455292_PlaylistManager.readStatus(app));
	}

	@Test
	public void loadRejectsAStaleOrMissingFileAndSaveWithoutPlaylistFails() throws Exception {
		run(Audio455292_PlaylistManager.class, load(86400000L));
		assertEquals("NOT_FOUND", last(M292 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));

		new Playlist.PlaylistLoader(screenPlaylist()).writeFile(app, FILE);
		// Backdating by 25 h puts the file past the 24 h limit, so it loads as STALE.
		new File(app.getFilesDir(), FILE).setLastModified(System.currentTimeMillis() - 25 * 3600 * 1000L);
		received.clear();
		run(Audio455292_PlaylistManager.class, load(86400000L));
		assertEquals("STALE", last(M292 + "broadcast.PLAYLIST_NOT_LOADED").getStringExtra(E + "STATUS"));
		assertNull(Audio455292_PlaylistManager.getSharedPlaylist());

		// A SAVE with no shared playlist fails with ERROR_SAVING.
		run(Audio455292_PlaylistManager.class, new Intent(M292 + "action.SAVE", null, app, Audio455292_PlaylistManager.class)
				.putExtra(E + "FILENAME", FILE));
		assertEquals("ERROR_SAVING", last(M292 + "broadcast.ERROR").getStringExtra(E + "STATUS"));
	}

	@Test
	public void aPlaylistThatCannotBeFetchedIsAnExpandError() {
		// No context serves /missing.m3u, so the fetch fails.
		arrays[1][0] = url("/missing.m3u");
		Playlist original = screenPlaylist();
		Audio455292_PlaylistManager.setSharedPlaylist(original);
		run(Manager292.class, expand(M292, Audio455292_PlaylistManager.class));
		assertEquals("ERROR_EXPANDING", last(M292 + "broadcast.ERROR").getStringExtra(E + "STATUS"));
		// A failed expand leaves the shared playlist the same object.
		assertSame(original, Audio455292_PlaylistManager.getSharedPlaylist());
	}

	@Test
	public void cancelStopsAnExpandWhileTheM3uIsFetched() throws Exception {
		arrays[1][0] = url("/radio/list.m3u?slow");
		Playlist original = screenPlaylist();
		Audio455292_PlaylistManager.setSharedPlaylist(original);
		Intent intent = expand(M292, Audio455292_PlaylistManager.class);
		Manager292 manager = Robolectric.buildIntentService(Manager292.class, intent).create().get();
		// onHandleIntent runs on its own thread so the test thread can deliver a CANCEL while the
		// fetch blocks.
		Thread worker = new Thread(() -> manager.onHandleIntent(intent));
		worker.start();
		assertTrue(fetching.await(10, TimeUnit.SECONDS));
		// The CANCEL goes to the same instance through onStartCommand while it is inside
		// onHandleIntent.
		manager.onStartCommand(new Intent(M292 + "action.CANCEL", null, app, Audio455292_PlaylistManager.class), 0, 2);
		release.countDown();
		worker.join(10000);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("CANCELLED_EXPANDING", last(M292 + "broadcast.ERROR").getStringExtra(E + "STATUS"));
		assertNull(last(M292 + "broadcast.PLAYLIST_EXPANDED"));
		// A cancelled expand sends no PLAYLIST_EXPANDED and keeps the original playlist.
		assertSame(original, Audio455292_PlaylistManager.getSharedPlaylist());
	}

	@Test
	@SuppressWarnings("unchecked")
	public void everyManagerHandsItsExpandedPlaylistToAudioServiceAndEndsAnExpandAfterACancelCancelled() {
		// AudioService is started below, so the shadow player needs media info.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		String[] prefixes = {M292, M336, M341, M588};
		Class<? extends IntentService>[] classes = new Class[] {Audio455292_PlaylistManager.class,
				Audio455336_PlaylistManager.class, Audio455341_PlaylistManager.class, Audio455588_PlaylistManager.class};
		List<Consumer<Playlist>> setters = Arrays.asList(Audio455292_PlaylistManager::setSharedPlaylist,
				Audio455336_PlaylistManager::setLoadedPlaylist, Audio455341_PlaylistManager::setCurrentPlaylist,
				Audio455588_PlaylistManager::setCurrentPlaylist);
		List<Supplier<Playlist>> getters = Arrays.asList(Audio455292_PlaylistManager::getSharedPlaylist,
				Audio455336_PlaylistManager::getLoadedPlaylist, Audio455341_PlaylistManager::getCurrentPlaylist,
				Audio455588_PlaylistManager::getCurrentPlaylist);
		for (int m = 0; m < 4; m++) {
			Intent expand = new Intent(prefixes[m] + "action.EXPAND", null, app, classes[m]);
			// No subclass is used here, so these are the app's own R.array ids read from its
			// resources, not the test arrays.
			int[] ids = {R.array.Audio455292_track_files, R.array.Audio455292_track_titles,
					R.array.Audio455292_track_descriptions, R.array.Audio455292_track_types};
			for (int i = 0; i < 4; i++)
				expand.putExtra(E + new String[] {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"}[i] + "_RES_ID", ids[i]);
			setters.get(m).accept(screenPlaylist());

			// A CANCEL that comes first: the EXPAND ends cancelled, with one error broadcast.
			received.clear();
			IntentServiceController<? extends IntentService> cancelled = Robolectric.buildIntentService(classes[m], expand).create();
			// The CANCEL reaches the instance before its EXPAND is handled, so that expand ends
			// cancelled.
			cancelled.get().onStartCommand(new Intent(prefixes[m] + "action.CANCEL", null, app, classes[m]), 0, 1);
			cancelled.handleIntent();
			shadowOf(Looper.getMainLooper()).idle();
			assertEquals(prefixes[m], 1, received.size());
			assertEquals("CANCELLED_EXPANDING", received.get(0).getStringExtra(E + "STATUS"));

			// AudioService plays a PLAY that names the playlist from the expanded one.
			run(classes[m], expand);
			Playlist expanded = getters.get(m).get();
			assertEquals(3, expanded.size());
			// This PLAY names only the playlist id and index and carries no load intent, so the
			// service must take the manager's playlist object directly.
			ServiceController<AudioService> audio = Robolectric.buildService(AudioService.class,
					new Intent(X + "audio.action.PLAY", null, app, AudioService.class)
							.putExtra(X + "extra.PLAYLIST_ID", expanded.id).putExtra(X + "extra.TRACK_INDEX", 2))
					.create().startCommand(0, 1);
			assertSame(prefixes[m], expanded.getItem(2), audio.get().getCurrentItem());
			audio.destroy();
			// Clears the static playlist before the next manager's round.
			setters.get(m).accept(null);
		}
	}

	@Test
	public void otherManagerExpandsAndLoadsOnItsOwnPrefix() {
		Audio455588_PlaylistManager.setCurrentPlaylist(screenPlaylist());
		run(Manager588.class, expand(M588, Audio455588_PlaylistManager.class));
		Playlist expanded = Audio455588_PlaylistManager.getCurrentPlaylist();
		// The expanded playlist's id comes back on this manager's own prefix.
		assertEquals(expanded.id, last(M588 + "broadcast.PLAYLIST_EXPANDED").getStringExtra(E + "PLAYLIST_ID"));
		assertEquals(3, expanded.size());
		Audio455588_PlaylistManager.setCurrentPlaylist(null);
		run(Audio455588_PlaylistManager.class, Audio455588_PlaylistManager.createLoadIntent(app, FILE));
		assertNotNull(last(M588 + "broadcast.PLAYLIST_LOADED"));
		assertTrue(Audio455588_PlaylistManager.getCurrentPlaylist().isIdenticalTo(expanded));
		// Nothing arrives on the Audio455292 prefix while the other manager loads.
		assertNull(last(M292 + "broadcast.PLAYLIST_LOADED"));
	}

	@Test
	public void writtenPlaylistReadsBackWithItsItemsOrderAndModes() throws Exception {
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("Music/list", "List");
		builder.repeatMode = Playlist.RepeatMode.ONE_TRACK;
		builder.source = "web";
		Playlist playlist = builder.addTracks(new String[] {"a.ogg", "http://h/b.mp3", "http://h/c.mp3"},
				new String[] {"A", "B", "C"}, new String[] {"a", "b", "c"}, new String[] {"asset", "file", "stream"}).build();
		playlist.getItem(1).artist = "Band";
		playlist.setCurrentIndex(1);
		playlist.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
		// Shuffling after setting index 1, so the written file must carry both the shuffled order
		// and the current index.
		playlist.shuffle();
		new Playlist.PlaylistLoader(playlist).writeFile(app, "x.json");
		Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
		loader.readFile(app, "x.json");
		Playlist copy = loader.toPlaylist(app);
		assertTrue(copy.isIdenticalTo(playlist));
		// The copy keeps the shuffled play order.
		assertTrue(copy.sharesOrderWith(playlist));
		assertEquals("Band", copy.getItem(1).artist);
		assertEquals(1, copy.getCurrentIndex());
		assertEquals(Playlist.ShuffleMode.SHUFFLE, copy.shuffleMode);
		assertEquals(Playlist.RepeatMode.ONE_TRACK, copy.repeatMode);
		assertEquals("web", copy.source);
		// The folder comes from the id "Music/list", up to its slash.
		assertEquals("Music", copy.folder);
	}
}
