/*
 * Tests the audio cache pipeline under Robolectric against a loopback HttpServer that serves a
 * 20000-byte body. Each test drives AudioCacheService through onStartCommand intents and direct
 * calls, then runs the IntentServices it started (FileDownloader, AudioCacheLoader,
 * AudioCacheSaver, AudioCacheUpdater) one at a time, popped from Robolectric's started-service
 * queue in the order the code started them. Local broadcasts land in received, and last and count
 * inspect them. The static cache-map registry is shared across tests and is cleared per filename
 * in tearDown. The reached and release latches let the /slow handler stop partway through the body
 * so a test can cancel mid-download.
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
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.bumptech.glide.GlideBuilder;
import com.bumptech.glide.load.DecodeFormat;
import com.bumptech.glide.module.GlideModule;
import com.bumptech.glide.module.ManifestParser;
import com.sun.net.httpserver.HttpExchange;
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

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

/** The download and cache services, driven by the intents and calls the app uses, against a local HTTP server. */
@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
	/**
	 * Prefix of every action and extra name the services use; each name is built by appending to
	 * it.
	 */
	private static final String X = "com.mivorio.dev686881.app882025.";
	/**
	 * Filled in setUp with the byte value of each index, wrapping every 256, so a byte-by-byte
	 * comparison catches lost or reordered chunks.
	 */
	private static final byte[] AUDIO = new byte[20000];

	private Application app;
	private HttpServer server;
	/**
	 * Every controller made by newService, kept so tearDown can destroy each one and no service
	 * outlives its test.
	 */
	private final List<ServiceController<AudioCacheService>> services = new ArrayList<>();
	/**
	 * Copy-on-write, so last and count iterate over a snapshot and an add during their loop cannot
	 * throw ConcurrentModificationException.
	 */
	private final List<Intent> received = new CopyOnWriteArrayList<>();
	private final BroadcastReceiver receiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			received.add(intent);
		}
	};
	/**
	 * The test thread assigns these and the server's pool threads read them, hence volatile; the
	 * cancel test makes a fresh pair for each round.
	 */
	private volatile CountDownLatch reached, release;
	/**
	 * Written by the server thread on every request; the download test asserts the value the
	 * downloader sent.
	 */
	private volatile String acceptHeader;

	@Before
	public void setUp() throws IOException {
		app = RuntimeEnvironment.getApplication();
		for (int i = 0; i < AUDIO.length; i++)
			AUDIO[i] = (byte) i;
		// Port 0 lets the system pick a free port; url() reads back the one actually bound.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A cached pool keeps a handler blocked on /slow from stalling any other request.
		server.setExecutor(Executors.newCachedThreadPool());
		server.createContext("/a.mp3", ex -> serve(ex, "audio/mpeg", false));
		server.createContext("/page.mp3", ex -> serve(ex, "text/html; charset=utf-8", false));
		// HttpServer matches contexts by path prefix, so /slow/false.mp3 and /slow/true.mp3 both
		// reach this blocking handler.
		server.createContext("/slow", ex -> serve(ex, "audio/mpeg", true));
		server.start();
		IntentFilter filter = new IntentFilter();
		// Every broadcast action any test looks for must be listed here, or last and count never
		// see it.
		for (String action : new String[] {"AudioCache.broadcast.DOWNLOADED", "AudioCache.broadcast.DELETED",
				"AudioCache.broadcast.ERROR", "AudioCache.broadcast.LOADED", "AudioCache.broadcast.SAVED",
				"AudioCache.broadcast.ALREADY_IN_CACHE", "FileDownloader.broadcast.ERROR",
				"FileDownloader.broadcast.CANCELLED", "AudioCacheSaver.broadcast.ERROR", "AudioCacheSaver.broadcast.CANCELLED"})
			filter.addAction(X + action);
		// An IntentFilter matches only when it holds every category the intent carries, so DEFAULT
		// is added for intents sent with that category.
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app).registerReceiver(receiver, filter);
	}

	@After
	public void tearDown() {
		for (ServiceController<AudioCacheService> controller : services)
			controller.destroy();
		LocalBroadcastManager.getInstance(app).unregisterReceiver(receiver);
		// Clears the static registry for each filename the tests use, so a map registered in one
		// test is not found by the next.
		for (String name : new String[] {"t.dat", "audio_cache.dat", "old.dat"})
			AudioCacheService.registerCacheMap(name, null);
		// release is set only by the cancel test; counting it down frees any handler still parked
		// on it before the server stops.
		if (release != null)
			release.countDown();
		server.stop(0);
	}

	/**
	 * Declares the full 20000-byte length, then sends and flushes the first 100 bytes so the
	 * client holds data before a blocking handler stops; it signals reached, waits up to 10 s on
	 * release, and writes the remaining 19900 bytes.
	 */
	private void serve(HttpExchange exchange, String type, boolean block) throws IOException {
		acceptHeader = exchange.getRequestHeaders().getFirst("Accept");
		exchange.getResponseHeaders().set("Content-Type", type);
		exchange.sendResponseHeaders(200, AUDIO.length);
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(AUDIO, 0, 100);
			out.flush();
			if (block) {
				reached.countDown();
				release.await(10, TimeUnit.SECONDS);
			}
			out.write(AUDIO, 100, AUDIO.length - 100);
		} catch (InterruptedException e) {
			// The handler may only throw IOException, so an interrupted wait is wrapped in one.
			throw new IOException(e);
		}
	}

	private String url(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	private AudioCacheService newService() {
		// Only create() runs; the tests deliver commands themselves through onStartCommand.
		ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class).create();
		services.add(controller);
		return controller.get();
	}

	/**
	 * Sends one command with action prefix + "AudioCache.action." + action and one string extra;
	 * the startId is always 1.
	 */
	private void start(AudioCacheService service, String action, String extra, String value) {
		service.onStartCommand(new Intent(X + "AudioCache.action." + action, null, app, AudioCacheService.class)
				.putExtra(X + "extra." + extra, value), 0, 1);
	}

	/** The next service the code started, checked to be of the given class. */
	private Intent started(Class<?> cls) {
		// Pops the queue, so every assertion on a started service consumes it; a queue left empty
		// fails here with the expected class named.
		Intent intent = shadowOf(app).getNextStartedService();
		assertNotNull("nothing started, expected " + cls.getSimpleName(), intent);
		assertEquals(cls.getName(), intent.getComponent().getClassName());
		return intent;
	}

	/** Runs an IntentService on the intent as the system would, then delivers the local broadcasts. */
	private void run(Class<? extends IntentService> cls, Intent intent) {
		// handleIntent runs onHandleIntent synchronously on the test thread; the idle afterwards
		// is needed because LocalBroadcastManager.sendBroadcast delivers through the main looper.
		Robolectric.buildIntentService(cls, intent).create().handleIntent().destroy();
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Polls for up to 10 s in 10 ms steps, idling the main looper on each pass so broadcasts sent
	 * from worker threads reach the receiver.
	 */
	private void idleUntil(BooleanSupplier condition) throws InterruptedException {
		long deadline = System.currentTimeMillis() + 10000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (condition.getAsBoolean())
				return;
			assertTrue("timed out", System.currentTimeMillis() < deadline);
			Thread.sleep(10);
		}
	}

	/**
	 * The newest received intent with this action, or null when none has arrived.
	 */
	private Intent last(String action) {
		Intent found = null;
		for (Intent intent : received)
			if ((X + action).equals(intent.getAction()))
				found = intent;
		return found;
	}

	private int count(String action) {
		int n = 0;
		for (Intent intent : received)
			if ((X + action).equals(intent.getAction()))
				n++;
		return n;
	}

	@Test
	public void downloadAction_storesFileInCacheDirectory_andDeleteRemovesIt() throws Exception {
		AudioCacheService service = newService();
		String url = url("/a.mp3");
		start(service, "DOWNLOAD", "FROM_URI", url);
		// Before FileDownloader runs, the item is already recorded as QUEUED.
		assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);
		run(FileDownloader.class, started(FileDownloader.class));

		File file = new File(service.getCachePath(url));
		// The cache path lies directly under the app cache dir's "audio" folder.
		assertEquals(new File(app.getCacheDir(), "audio").getAbsoluteFile(), file.getParentFile());
		assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
		assertEquals("audio/*", acceptHeader);
		CacheItem item = service.getCacheItem(url);
		assertEquals(CacheItem.CacheState.DOWNLOADED, item.state);
		assertTrue(item.downloaded);
		Intent downloaded = last("AudioCache.broadcast.DOWNLOADED");
		assertEquals(url, downloaded.getStringExtra(X + "extra.FROM_URI"));
		assertEquals(file.getAbsolutePath(), downloaded.getStringExtra(X + "extra.TO_PATH"));

		// A cached file with its file present is not fetched again, nor counted as a download.
		assertTrue(service.downloadFile(url));
		// The second downloadFile starts no downloader yet still returns true.
		assertNull(shadowOf(app).getNextStartedService());
		assertTrue(shadowOf(service).isForegroundStopped());
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
		// ALREADY_IN_CACHE only arrives once the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertNotNull(last("AudioCache.broadcast.ALREADY_IN_CACHE"));

		// Into a folder, the file takes its name from the URL.
		File folder = new File(app.getCacheDir(), "into");
		folder.mkdirs();
		// With TO_PATH naming an existing directory, the file is named from the URL's last
		// segment, "a.mp3".
		run(FileDownloader.class, new Intent(app, FileDownloader.class).putExtra(X + "extra.FROM_URI", url)
				.putExtra(X + "extra.TO_PATH", folder.getPath()));
		assertTrue(new File(folder, "a.mp3").exists());

		start(service, "DELETE", "FROM_URI", url);
		// DELETE finishes asynchronously, so the test polls until its DELETED broadcast arrives.
		idleUntil(() -> last("AudioCache.broadcast.DELETED") != null);
		assertFalse(file.exists());
		assertFalse(service.isCached(url));
		// After the delete the item remains, reset to READY but no longer cached.
		assertEquals(CacheItem.CacheState.READY, service.getCacheItem(url).state);
	}

	@Test
	public void cancelWhileQueuedOrDownloading_endsCancelled() throws Exception {
		AudioCacheService service = newService();
		Intent cancel = null;
		// The false round cancels before the main looper is idled, while the item is still QUEUED;
		// the true round first idles until the service has moved it to DOWNLOADING.
		for (boolean downloading : new boolean[] {false, true}) {
			reached = new CountDownLatch(1);
			release = new CountDownLatch(1);
			// A different URL for each round keeps the two items apart.
			String url = url("/slow/" + downloading + ".mp3");
			// received keeps the previous round's broadcasts, so this round counts from a
			// baseline.
			int cancels = count("FileDownloader.broadcast.CANCELLED");
			service.downloadFile(url);
			IntentServiceController<FileDownloader> downloader =
					Robolectric.buildIntentService(FileDownloader.class, null).create();
			downloader.get().onStartCommand(started(FileDownloader.class), 0, 1); // runs on the service's worker thread
			// Waits until the handler has sent its first 100 bytes and is blocked, so the worker
			// is inside the download.
			assertTrue(reached.await(10, TimeUnit.SECONDS));
			if (downloading)
				idleUntil(() -> service.getCacheItem(url).state == CacheItem.CacheState.DOWNLOADING);
			else
				assertEquals(CacheItem.CacheState.QUEUED, service.getCacheItem(url).state);

			// cancelDownload starts a FileDownloader cancel intent, which goes to the same
			// downloader instance as a second command.
			service.cancelDownload(url);
			cancel = started(FileDownloader.class);
			downloader.get().onStartCommand(cancel, 0, 2);
			downloader.destroy(); // as the system does after the downloader's stopSelf()
			// Freeing the server lets the worker's download call return, which produces the second
			// CANCELLED.
			release.countDown();
			// One reply from the cancel, one from the worker when the download returns.
			idleUntil(() -> count("FileDownloader.broadcast.CANCELLED") == cancels + 2);
			assertEquals(CacheItem.CacheState.CANCELLED, service.getCacheItem(url).state);
			assertFalse(service.isCached(url));
		}
		run(FileDownloader.class, cancel); // the cancel's queued copy, once the worker reaches it
		// The leftover cancel finds nothing to cancel and sends no error.
		assertNull(last("FileDownloader.broadcast.ERROR"));
	}

	@Test
	public void downloader_refusesHtml_withErrorBroadcast() {
		AudioCacheService service = newService();
		String url = url("/page.mp3");
		service.downloadFile(url);
		// The server answers with text/html, so the downloader refuses the body.
		run(FileDownloader.class, started(FileDownloader.class));

		Intent error = last("FileDownloader.broadcast.ERROR");
		assertEquals(url, error.getStringExtra(X + "extra.FROM_URI"));
		// The error message names the refused content type.
		assertTrue(error.getStringExtra(X + "extra.ERROR_MESSAGE").contains("text/html"));
		assertEquals(CacheItem.CacheState.ERROR, service.getCacheItem(url).state);
		// No file is left at the cache path after the refusal.
		assertFalse(new File(service.getCachePath(url)).exists());
		assertNotNull(last("AudioCache.broadcast.ERROR"));
	}

	@Test
	public void saveCache_thenLoadInFreshService_givesBackEntries() throws Exception {
		AudioCacheService service = newService();
		service.selectFile("t.dat");
		// selectFile starts a loader; with no t.dat yet the load finds nothing, and the items
		// below are set on the empty map.
		run(AudioCacheLoader.class, started(AudioCacheLoader.class)); // no file yet
		service.setItemStatus("http://host/a.mp3", CacheItem.CacheState.STOPPED);
		service.setItemProgress("http://host/a.mp3", 1234);
		service.setItemSaved("http://host/b.mp3", true);
		start(service, "SAVE_CACHE", "FILENAME", "t.dat");
		// onHandleIntent is called directly, so the save completes on the test thread while its
		// SAVED reply waits on the main looper.
		Robolectric.buildIntentService(AudioCacheSaver.class, null).create().get().onHandleIntent(started(AudioCacheSaver.class));
		// A change made while the SAVED reply is on its way is still unsaved after it.
		Thread.sleep(5);
		service.setItemStatus("http://host/c.mp3", CacheItem.CacheState.PAUSED);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("t.dat", last("AudioCache.broadcast.SAVED").getStringExtra(X + "extra.FILENAME"));
		// Because c.mp3 changed after the save, an ONLY_IF_CHANGED save still starts a saver,
		// which started() checks.
		service.onStartCommand(new Intent(X + "AudioCache.action.SAVE_CACHE", null, app, AudioCacheService.class)
				.putExtra(X + "extra.ONLY_IF_CHANGED", true), 0, 2);
		started(AudioCacheSaver.class);

		// A new process: no map registered, a fresh service selects the file the app uses.
		AudioCacheService.registerCacheMap("t.dat", null);
		AudioCacheService fresh = newService();
		// This status is set before selectFile, yet it survives the load, as the PAUSED assertion
		// for d.mp3 shows.
		fresh.setItemStatus("http://host/d.mp3", CacheItem.CacheState.PAUSED); // before any file is selected
		fresh.selectFile("t.dat");
		run(AudioCacheLoader.class, started(AudioCacheLoader.class));
		assertEquals("t.dat", last("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
		CacheItem item = fresh.getCacheItem("http://host/a.mp3");
		assertEquals(CacheItem.CacheState.STOPPED, item.state);
		assertEquals(1234, item.progress);
		assertTrue(fresh.isCached("http://host/b.mp3"));
		assertEquals(CacheItem.CacheState.PAUSED, fresh.getCacheItem("http://host/d.mp3").state);
	}

	@Test
	public void loadAndMerge_mergesOlderFile_deletesIt_andSkipsItAfterwards() throws Exception {
		// Builds an older cache file directly through AudioCacheMap, with one PAUSED item.
		AudioCacheMap old = new AudioCacheMap(null);
		old.setStatus("http://host/old.mp3", CacheItem.CacheState.PAUSED);
		old.save(app, "old.dat", null);
		AudioCacheService service = newService();
		service.selectFile("audio_cache.dat");
		run(AudioCacheLoader.class, started(AudioCacheLoader.class));
		service.setItemStatus("http://host/new.mp3", CacheItem.CacheState.STOPPED);

		// loadAndMerge starts a loader flagged to merge the file's entries and then delete the
		// file.
		service.loadAndMerge("old.dat");
		Intent load = started(AudioCacheLoader.class);
		assertTrue(load.getBooleanExtra(X + "extra.MERGE_AND_DELETE", false));
		run(AudioCacheLoader.class, load);
		assertEquals("old.dat", last("AudioCache.broadcast.LOADED").getStringExtra(X + "extra.FILENAME"));
		assertEquals(CacheItem.CacheState.PAUSED, service.getCacheItem("http://host/old.mp3").state);
		// The merge keeps the item already in the service's map alongside the one from old.dat.
		assertEquals(CacheItem.CacheState.STOPPED, service.getCacheItem("http://host/new.mp3").state);
		// The file is deleted asynchronously, so the test polls until it is gone.
		idleUntil(() -> !app.getFileStreamPath("old.dat").exists());

		// With old.dat gone, a second call starts no loader.
		service.loadAndMerge("old.dat");
		assertNull(shadowOf(app).getNextStartedService());
	}

	@Test
	public void downloadFinishingAfterFileSwitch_isRecordedInItsOwnCacheFile() throws Exception {
		AudioCacheService service = newService();
		service.selectFile("t.dat");
		started(AudioCacheLoader.class);
		String url = url("/a.mp3");
		service.downloadFile(url);
		Intent download = started(FileDownloader.class);
		// Switching files saves t.dat and loads audio_cache.dat while the t.dat download is still
		// pending.
		service.selectFile("audio_cache.dat");
		started(AudioCacheSaver.class);
		started(AudioCacheLoader.class);

		run(FileDownloader.class, download);
		Intent update = started(AudioCacheUpdater.class);
		// The updater is told to record the result in t.dat, the file that was selected when the
		// download began.
		assertEquals("t.dat", update.getStringExtra(X + "extra.AUDIO_CACHE_FILENAME"));
		run(AudioCacheUpdater.class, update);
		assertEquals(url, last("AudioCache.broadcast.DOWNLOADED").getStringExtra(X + "extra.FROM_URI"));
		// The live service, now on audio_cache.dat, has no entry for the URL.
		assertFalse(service.hasItem(url));
		// With no map registered for t.dat, as in a new process, the assertions below rest on what
		// AudioCacheMap.load returns for t.dat.
		AudioCacheService.registerCacheMap("t.dat", null);
		AudioCacheMap saved = AudioCacheMap.load(app, "t.dat", null);
		assertTrue(saved.isCached(url));
		assertTrue(new File(saved.getPath(url)).exists());
	}

	@Test
	public void saverWithoutRegisteredMap_sendsError() {
		AudioCacheService service = newService();
		service.selectFile("t.dat");
		started(AudioCacheLoader.class);
		start(service, "SAVE_CACHE", "FILENAME", "t.dat");
		Intent save = started(AudioCacheSaver.class);
		// The map is unregistered after the save was requested but before the saver runs, so the
		// saver finds none.
		AudioCacheService.registerCacheMap("t.dat", null);
		run(AudioCacheSaver.class, save);

		assertEquals("t.dat", last("AudioCacheSaver.broadcast.ERROR").getStringExtra(X + "extra.FILENAME"));
		assertNotNull(last("AudioCache.broadcast.ERROR"));
		// The failed save writes no file.
		assertFalse(app.getFileStreamPath("t.dat").exists());
	}

	@Test
	public void saverDestroyedMidSave_repliesCancelled_andIgnoresAQueuedCancel() {
		Intent save = new Intent(app, AudioCacheSaver.class).putExtra(X + "extra.FILENAME", "t.dat");
		IntentServiceController<AudioCacheSaver> saver = Robolectric.buildIntentService(AudioCacheSaver.class, save).create();
		// Registered after the saver is created but before it handles the intent; the override
		// destroys the saver before the real save runs.
		AudioCacheService.registerCacheMap("t.dat", new AudioCacheMap(null) {
			@Override
			public void save(Context context, String filename, Cancelable cancelable) throws IOException {
				saver.get().onDestroy(); // as the system does after a CANCEL's stopSelf()
				super.save(context, filename, cancelable);
			}
		});
		saver.handleIntent();
		// A CANCEL that arrives after the save has already ended.
		run(AudioCacheSaver.class, new Intent(X + "AudioCacheSaver.action.CANCEL", null, app, AudioCacheSaver.class));

		assertEquals("t.dat", last("AudioCacheSaver.broadcast.CANCELLED").getStringExtra(X + "extra.FILENAME"));
		// The late CANCEL produces no error broadcast.
		assertNull(last("AudioCacheSaver.broadcast.ERROR"));
	}

	@Test
	public void download_stopsWhenListenerAsks_andLeavesNoPartialFile() throws Exception {
		File file = new File(app.getCacheDir(), "part.mp3");
		int[] calls = {0};
		// Progress is reported every 1000 bytes; the listener's second onProgress call returns
		// true, which stops the download.
		DownloadUtils.download(url("/a.mp3"), file, null, null, new DownloadUtils.ProgressListener() {
			public int getProgressInterval() {
				return 1000;
			}

			public boolean onProgress(long completedBytes) {
				assertTrue(completedBytes >= 1000);
				// ++calls[0] makes the first call return false and the second true.
				return ++calls[0] == 2;
			}

			public void setTotalBytes(long totalBytes) {
				// The total comes from the 20000-byte Content-Length the server declares.
				assertEquals(AUDIO.length, totalBytes);
			}
		});
		// Exactly two calls: no progress is reported after the listener asks to stop.
		assertEquals(2, calls[0]);
		// Stopping leaves no partial file behind.
		assertFalse(file.exists());
	}

	@Test
	public void glideConfiguration_foundByGlideInTheManifest_setsArgb8888() throws Exception {
		// ManifestParser reads the GlideModule entries from the merged manifest's meta-data;
		// exactly one must be declared.
		List<GlideModule> modules = new ManifestParser(app).parse();
		assertEquals(1, modules.size());
		GlideBuilder builder = new GlideBuilder(app);
		modules.get(0).applyOptions(app, builder);
		// The chosen format is read by reflection from GlideBuilder's private decodeFormat field.
		Field decodeFormat = GlideBuilder.class.getDeclaredField("decodeFormat");
		decodeFormat.setAccessible(true);
		assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(builder));
	}
}
