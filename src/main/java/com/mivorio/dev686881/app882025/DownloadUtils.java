/*
 * download() is a single blocking call. It checks the status and the content type before creating
 * the file, then streams the body in 8 KB chunks. A finally block deletes the file unless the read
 * loop ran to its end.
 */
package com.mivorio.dev686881.app882025;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collection;
import java.util.Locale;

/** Downloads a URL into a file over HttpURLConnection, reporting progress to a listener. */
public final class DownloadUtils {

	/** Told the content length, then the bytes done every getProgressInterval() bytes. */
	public interface ProgressListener {
		int getProgressInterval();

		/** Returns true to stop the download. */
		boolean onProgress(long completedBytes);

		void setTotalBytes(long totalBytes);
	}

	private DownloadUtils() {
	}

	/**
	 * Sends acceptHeader as the Accept header (when given) and refuses, with an IOException, an
	 * answer that is not 2xx or whose MIME type is in unacceptableMimeTypes. A download stopped by
	 * the listener or broken off leaves no partial file behind.
	 */
	public static void download(String fromUrl, File toFile, String acceptHeader,
								Collection<String> unacceptableMimeTypes, ProgressListener listener) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) new URL(fromUrl).openConnection();
		try {
			if (acceptHeader != null && acceptHeader.length() > 0)
				connection.setRequestProperty("Accept", acceptHeader);
			int code = connection.getResponseCode();
			if (code < 200 || code > 299)
				throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUrl);
			String contentType = connection.getContentType();
			if (contentType != null && unacceptableMimeTypes != null) {
				// Only the part before any ';' is compared, lower-cased. For example, "Audio/MPEG;
				// charset=x" becomes "audio/mpeg", so the set must hold lower-case names.
				String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.US);
				if (unacceptableMimeTypes.contains(mimeType))
					throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUrl);
			}
			if (listener != null)
				listener.setTotalBytes(Math.max(connection.getContentLength(), 0));
			boolean complete = false;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(toFile)) {
				byte[] buffer = new byte[8192];
				long done = 0;
				// With no listener the threshold is never reached, so the listener calls below
				// never run on null.
				long nextReport = listener != null ? listener.getProgressInterval() : Long.MAX_VALUE;
				int count;
				while ((count = in.read(buffer)) != -1) {
					out.write(buffer, 0, count);
					done += count;
					// For example, with an interval of 65536, the first report comes at the first
					// chunk that brings done to at least 65536, say 65540. The next report comes
					// at 131076 or later.
					if (done >= nextReport) {
						if (listener.onProgress(done))
							return;
						nextReport = done + listener.getProgressInterval();
					}
				}
				complete = true;
			} finally {
				if (!complete)
					toFile.delete();
			}
		} finally {
			connection.disconnect();
		}
	}
}
