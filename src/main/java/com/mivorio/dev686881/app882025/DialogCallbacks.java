/*
 * One instance serves one request. doInBackground stores the URL and a failure code in fields that
 * onPostExecute then reads. The callback always ends with onTrackDataLoaded, preceded by onFailure
 * whenever nothing was parsed.
 */
package com.mivorio.dev686881.app882025;

import android.content.DialogInterface;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * The live-stream info task: fetches the Shoutcast status page "/7.html" at the stream URL's host
 * and port off the main thread and hands the TrackData to the callback. A failure is reported
 * with onFailure(url, code), then onTrackDataLoaded(TrackData.empty()) so that the dialog still
 * opens with the item's own fields. The codes are the dialog button values the callbacks test:
 * NEUTRAL (-3) when the server answers with an error or the URL is unusable, POSITIVE (-1) when
 * the page is not a status (both mark the URL as bad), NEGATIVE (-2) when the network fails.
 */
public class DialogCallbacks extends TrackInfoTask {

	public interface Callback {
		void onTrackDataLoaded(TrackData trackData);

		void onFailure(String url, int code);
	}

	static final int TIMEOUT_MILLIS = 15000;
	/** A status page is short; a server that answers with its audio stream is read no further. */
	static final int MAX_PAGE_CHARS = 8192;

	private final Callback callback;
	private String url;
	private int failure;

	public DialogCallbacks(Callback callback) {
		this.callback = callback;
	}

	@Override
	protected Object doInBackground(Object... params) {
		url = (String) params[0];
		HttpURLConnection connection = null;
		try {
			URL stream = new URL(url);
			// Only the protocol, host and port are kept. A stream URL without a port gives -1,
			// which makes the status URL use the protocol's default port.
			URL status = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(), "/7.html");
			connection = (HttpURLConnection) status.openConnection();
			connection.setConnectTimeout(TIMEOUT_MILLIS);
			connection.setReadTimeout(TIMEOUT_MILLIS);
			// Shoutcast servers send the status page to browsers and the stream to anything else.
			connection.setRequestProperty("User-Agent", "Mozilla/5.0");
			// Any code other than 200 counts as a server error here, not as a bad page.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				failure = DialogInterface.BUTTON_NEUTRAL;
				return null;
			}
			TrackData data = TrackData.parse(readPage(connection.getInputStream()));
			// data is still returned when parse gives null, so onPostExecute sees null and reports
			// the POSITIVE code set here.
			if (data == null)
				failure = DialogInterface.BUTTON_POSITIVE;
			return data;
		} catch (MalformedURLException | ClassCastException e) {
			failure = DialogInterface.BUTTON_NEUTRAL;
		} catch (IOException e) {
			failure = DialogInterface.BUTTON_NEGATIVE;
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		return null;
	}

	private static String readPage(InputStream in) throws IOException {
		try (Reader reader = new InputStreamReader(in, "UTF-8")) {
			StringBuilder page = new StringBuilder();
			char[] buffer = new char[1024];
			int count;
			// The length is checked before each read, so the page can reach 8192 + 1023 = 9215
			// chars before the loop stops.
			while (page.length() < MAX_PAGE_CHARS && (count = reader.read(buffer)) != -1)
				page.append(buffer, 0, count);
			return page.toString();
		}
	}

	@Override
	protected void onPostExecute(Object result) {
		if (result == null) {
			callback.onFailure(url, failure);
			result = TrackData.empty();
		}
		callback.onTrackDataLoaded((TrackData) result);
	}
}
