/*
 * Checks DialogCallbacks, which reads a stream's status page, and AssetTrackInfoTask, which reads
 * a file's tags. A JDK HttpServer on a free loopback port serves whatever page holds at /7.html,
 * and metadata added to ShadowMediaMetadataRetriever stands for tagged files. Each run executes a
 * task, waits up to 20 seconds for its background work, then idles the main looper so the
 * callbacks land in events in order. The tests then read those events.
 */
package com.mivorio.dev686881.app882025;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.res.AssetFileDescriptor;
import android.media.MediaMetadataRetriever;
import android.os.Looper;
import android.os.ParcelFileDescriptor;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/** The track-info tasks run as the screen runs them, their callbacks delivered on the main looper. */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTaskTest {
	private HttpServer server;
	/**
	 * volatile because the server's handler thread reads the page that the test thread sets.
	 */
	private volatile String page;
	/**
	 * On a failure the task logs the URL, then the code, then the data it delivers afterwards.
	 */
	private final List<Object> events = new ArrayList<>();

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system choose a free port, which the tests read back from getAddress.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// Only /7.html is served, so the task must turn the "/;stream.mp3" URL into a fetch of
		// this path on the same host.
		server.createContext("/7.html", exchange -> {
			byte[] body = page.getBytes(StandardCharsets.UTF_8);
			// The body length is declared up front, so the response is sent with a fixed length.
			exchange.sendResponseHeaders(200, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	private void runStreamInfo(String url) throws Exception {
		DialogCallbacks task = new DialogCallbacks(new DialogCallbacks.Callback() {
			@Override
			public void onTrackDataLoaded(TrackData trackData) {
				events.add(trackData);
			}

			@Override
			public void onFailure(String failedUrl, int code) {
				events.add(failedUrl);
				events.add(code);
			}
		});
		task.execute(url);
		// get only waits for the background part; the result callbacks are posted to the main
		// looper, hence the idle below.
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}

	private String streamUrl(int port) {
		return "http://127.0.0.1:" + port + "/;stream.mp3";
	}

	@Test
	public void streamStatusPageGivesListenersBitrateAndSong() throws Exception {
		// The fields in order are current 12, status 1, peak 30, max 100, unique 9 and bitrate
		// 128. Everything after the sixth comma stays whole as the title, inner comma included.
		page = "<html><body>12,1,30,100,9,128,Artist - Song, Part 2</body></html>";
		runStreamInfo(streamUrl(server.getAddress().getPort()));
		assertEquals(1, events.size());
		TrackData data = (TrackData) events.get(0);
		assertEquals(12, data.currentListeners);
		assertEquals(1, data.serverStatus);
		assertEquals(30, data.peakListeners);
		assertEquals(100, data.maxListeners);
		assertEquals(9, data.uniqueListeners);
		assertEquals(128, data.bitrate);
		assertEquals("Artist - Song, Part 2", data.getSongTitle());
	}

	@Test
	public void failuresReportTheirCodeThenEmptyData() throws Exception {
		String url = streamUrl(server.getAddress().getPort());
		// A page without the comma fields is expected to fail with code -1.
		page = "<html><body>Not a status page</body></html>";
		runStreamInfo(url);
		assertEquals(url, events.get(0));
		assertEquals(-1, events.get(1));
		assertSame(TrackData.empty(), events.get(2));

		events.clear();
		int closedPort;
		// The port is bound and then freed, so nothing listens on it and the connection is
		// refused, which gives code -2.
		try (ServerSocket socket = new ServerSocket(0)) {
			closedPort = socket.getLocalPort();
		}
		runStreamInfo(streamUrl(closedPort));
		assertEquals(-2, events.get(1));
		assertSame(TrackData.empty(), events.get(2));
	}

	@Test
	public void assetTagsReachTheCallback() throws Exception {
		File file = File.createTempFile("tone", ".ogg");
		file.deleteOnExit();
		// The content is 64 zero bytes and does not matter, since the shadow returns tags by data
		// source, not by reading the file.
		Files.write(file.toPath(), new byte[64]);
		AssetFileDescriptor tagged = open(file);
		// The source is keyed by this descriptor with offset 0 and the file's length, so only the
		// tagged descriptor matches.
		DataSource source = DataSource.toDataSource(tagged.getFileDescriptor(), 0, file.length());
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Band");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Record");
		ShadowMediaMetadataRetriever.addMetadata(source, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
		runAssetInfo(tagged);
		// A second open yields a new descriptor with no registered metadata, and it stands for an
		// untagged file.
		runAssetInfo(open(file));
		TrackInfo info = (TrackInfo) events.get(0);
		assertEquals("Band", info.artist);
		assertEquals("Record", info.album);
		assertEquals("1999", info.year);
		// For an untagged file the callback is expected to receive null rather than an empty
		// TrackInfo.
		assertNull("untagged file", events.get(1));
	}

	private static AssetFileDescriptor open(File file) throws Exception {
		return new AssetFileDescriptor(ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY), 0, file.length());
	}

	private void runAssetInfo(AssetFileDescriptor descriptor) throws Exception {
		// The callback appends straight to events, so its results keep the order of the runs.
		AssetTrackInfoTask task = new AssetTrackInfoTask(events::add);
		task.execute(descriptor);
		task.get(20, TimeUnit.SECONDS);
		shadowOf(Looper.getMainLooper()).idle();
	}
}
