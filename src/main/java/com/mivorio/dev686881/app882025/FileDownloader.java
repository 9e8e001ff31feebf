/*
 * Downloads one URL to a file per queued request and reports the outcome through local broadcasts.
 * onHandleIntent runs each request on the IntentService worker thread: downloadFile sends
 * DOWNLOADING, holds a Wi-Fi lock and runs DownloadUtils.download. During the transfer,
 * DownloadProgressListener sends PROGRESS. Afterwards onHandleIntent sends CANCELLED or
 * DOWNLOADED, while I/O failures and bad parameters send ERROR. Cancel requests arrive through
 * onStartCommand on the main thread, so the volatile cancelled, fromUri and timestamp fields, plus
 * the listener's own flag, carry state between the two threads. Every broadcast copies the
 * request's extras, so receivers can match it to their request.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.URLUtil;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;

public class FileDownloader extends IntentService {
    /**
     * Floor for the progress interval: 2 MiB, or 2,097,152 bytes.
     */
    private static final int MIN_PROGRESS_INTERVAL_BYTES = 2*1024*1024;
    private static final String EXTRA_FROM_URI = "com.mivorio.dev686881.app882025.extra.FROM_URI";
    private static final String EXTRA_TIMESTAMP = "com.mivorio.dev686881.app882025.extra.TIMESTAMP";
    private static final String EXTRA_TO_PATH = "com.mivorio.dev686881.app882025.extra.TO_PATH";
    private static final String EXTRA_ACCEPT_HEADER = "com.mivorio.dev686881.app882025.extra.ACCEPT_HEADER";
    private static final String EXTRA_UNACCEPTABLE_MIME_TYPES = "com.mivorio.dev686881.app882025.extra.UNACCEPTABLE_MIME_TYPES";
    private static final String EXTRA_OVERWRITE = "com.mivorio.dev686881.app882025.extra.OVERWRITE";
    // Broadcast messages
    private static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev686881.app882025.extra.ERROR_MESSAGE";
    private static final String EXTRA_PROGRESS_BYTES = "com.mivorio.dev686881.app882025.extra.PROGRESS_BYTES";
    private static final String EXTRA_TOTAL_BYTES = "com.mivorio.dev686881.app882025.extra.TOTAL_BYTES";
    private static final String ACTION_BROADCAST_DOWNLOADING = "com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADING";
    private static final String ACTION_BROADCAST_CANCELLED = "com.mivorio.dev686881.app882025.FileDownloader.broadcast.CANCELLED";
    private static final String ACTION_BROADCAST_ERROR = "com.mivorio.dev686881.app882025.FileDownloader.broadcast.ERROR";
    private static final String ACTION_BROADCAST_PROGRESS = "com.mivorio.dev686881.app882025.FileDownloader.broadcast.PROGRESS";
    private static final String ACTION_BROADCAST_DOWNLOADED = "com.mivorio.dev686881.app882025.FileDownloader.broadcast.DOWNLOADED";
    /**
     * Written on the main thread by onStartCommand and onDestroy, read on the worker thread after
     * the download returns.
     */
    private volatile boolean cancelled;
    /**
     * Assigned in onCreate, which runs before any intent reaches onStartCommand or onHandleIntent.
     */
    LocalBroadcastManager broadcastManager;
    /**
     * Replaced for each download, so a cancel arriving mid-transfer reaches the listener of the
     * running download.
     */
    DownloadProgressListener listener;
    /**
     * URI and timestamp of the download most recently started, used by onStartCommand to decide
     * whether a cancel applies to it.
     */
    private volatile String fromUri;
    private volatile long timestamp;

    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * Returns the destination file after a download, or the existing file when overwriting is off.
     * Returns null for null arguments or after an IOException, which is reported as ERROR. Throws
     * IllegalArgumentException when a directory destination gets no guessed filename.
     */
    private File downloadFile(String srcUri, String dstPath, String acceptHeader, Collection<String> unacceptableMimeTypes, boolean overwriteExisting, Intent originalIntent) {
        if (srcUri == null || dstPath == null)
            return null;

        File dstFile = new File(dstPath);
        // If the destination is a directory, the file is created inside it under a name guessed
        // from the source URL.
        if (dstFile.isDirectory()) {
            String filename = URLUtil.guessFileName(srcUri, null, null);
            if (filename != null) {
                dstFile = new File(dstFile, filename);
            } else {
                throw new IllegalArgumentException(getString(R.string.unable_to_determine_filename));
            }
        }
        // An existing file is returned untouched, with no DOWNLOADING broadcast, yet
        // onHandleIntent still reports it as DOWNLOADED.
        if (!overwriteExisting && dstFile.exists()) {
            return dstFile;
        }

        WifiManager wm = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // The lock keeps Wi-Fi active for the transfer. Because it is not reference counted, one
        // release frees it however often it was acquired.
        WifiManager.WifiLock lock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL, "Mivorio-FileDownloader");
        try {
            if (lock != null) {
                lock.setReferenceCounted(false);
                try {
                    // If acquiring is unsupported, the download goes ahead without the lock.
                    lock.acquire();
                } catch (UnsupportedOperationException e) {
                    // Ignore
                    e.printStackTrace();
                }
            }
            String absolutePath = dstFile.getAbsolutePath();
            // Send initial broadcast
            Intent intent = new Intent();
            intent.setAction(ACTION_BROADCAST_DOWNLOADING);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            // The caller's extras come first, so the FROM_URI and TO_PATH set below win over any
            // same-named caller extras. TO_PATH becomes the resolved absolute file, which differs
            // from the request when it named a directory.
            if (originalIntent != null)
                intent.putExtras(originalIntent.getExtras());
            intent.putExtra(EXTRA_FROM_URI, srcUri);
            intent.putExtra(EXTRA_TO_PATH, absolutePath);
            broadcastManager.sendBroadcast(intent);
            // Attempt download
            listener = new DownloadProgressListener(srcUri, new Intent(originalIntent));
            DownloadUtils.download(srcUri, dstFile, acceptHeader, unacceptableMimeTypes, listener);
            return dstFile;
        } catch (IOException e) {
            e.printStackTrace();
            broadcastError(srcUri, e.getMessage(), originalIntent);
        } finally {
            // Released only if held, since acquire may have failed above.
            if (lock != null && lock.isHeld())
                lock.release();
        }
        return null;
    }

    private void broadcastCancelled(String fromUri, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_CANCELLED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        broadcastManager.sendBroadcast(intent);
    }

    private void broadcastError(String fromUri, String errorMessage, Intent originalIntent) {
        Intent intent = new Intent();
        intent.setAction(ACTION_BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        if (originalIntent != null)
            intent.putExtras(originalIntent.getExtras());
        intent.putExtra(EXTRA_FROM_URI, fromUri);
        intent.putExtra(EXTRA_ERROR_MESSAGE, errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Flags both the service and the running listener, so an ongoing transfer sees the cancel
        // at its next progress callback.
        cancelled = true;
        if (listener != null)
            listener.cancelled = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent workIntent) {
        // A cancel was acted on in onStartCommand; its queued copy is no download request.
        if ("com.mivorio.dev686881.app882025.FileDownloader.action.CANCEL".equals(workIntent.getAction()))
            return;
        // The URI is also stored in fromUri so that cancel requests can be matched against the
        // running download. A missing timestamp becomes 0, which onStartCommand treats as matching
        // any cancel.
        String srcUri = fromUri = workIntent.getStringExtra(EXTRA_FROM_URI);
        timestamp = workIntent.getLongExtra(EXTRA_TIMESTAMP, 0);
        String dstPath = workIntent.getStringExtra(EXTRA_TO_PATH);
        String acceptHeader = workIntent.getStringExtra(EXTRA_ACCEPT_HEADER);
        ArrayList<String> mimeTypes = workIntent.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
        // Without the extra, existing files are overwritten.
        boolean overwrite = workIntent.getBooleanExtra(EXTRA_OVERWRITE, true);

        if (srcUri != null && dstPath != null) {
            File downloadedFile = downloadFile(srcUri, dstPath, acceptHeader, mimeTypes, overwrite, workIntent);
            // Check if we were cancelled
            if (cancelled) {
                broadcastCancelled(srcUri, workIntent);
                return;
            }
            // Send broadcast with result
            if (downloadedFile != null) {
                String absolutePath = downloadedFile.getAbsolutePath();
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_DOWNLOADED);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (workIntent != null)
                    intent.putExtras(workIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, srcUri);
                intent.putExtra(EXTRA_TO_PATH, absolutePath);
                broadcastManager.sendBroadcast(intent);
            }
        } else {
            // Missing source or destination gives an ERROR broadcast carrying the just-read
            // fromUri, which may be null.
            broadcastError(fromUri, getString(R.string.error_invalid_parameters), workIntent);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // This runs on the main thread before super.onStartCommand queues the intent, so a cancel
        // takes effect even while the worker is busy with a download.
        if (intent != null) {
            final String action = intent.getAction();
            if ("com.mivorio.dev686881.app882025.FileDownloader.action.CANCEL".equals(action)) {
                String cancelUri = intent.getStringExtra(EXTRA_FROM_URI);
                // Check that the given download was started after the currently running download.
                long cancelTimestamp = intent.getLongExtra(EXTRA_TIMESTAMP, 0);
                // Example: for a running download stamped 1000, a cancel stamped 900 is ignored,
                // while one stamped 1000 or 1200 applies. A 0 on either side always applies.
                boolean isNewer = cancelTimestamp == 0 || timestamp == 0 || cancelTimestamp >= timestamp;

                // Since && binds tighter than ||, a cancel with no URI applies regardless of
                // timestamp. An empty URI never matches, and any other URI must equal the running
                // download's URI and pass the timestamp check.
                if (cancelUri == null || ((cancelUri.length() > 0) && cancelUri.equals(fromUri)) && isNewer) {
                    cancelled = true;
                    if (listener != null)
                        listener.cancelled = true;
                    broadcastCancelled(fromUri, intent);
                    // Stopping the service leads to onDestroy, which sets the same cancel flags
                    // again.
                    stopSelf();
                }
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Inner class that reaches the service's broadcastManager, with a cancel flag separate from
     * the service's flag that onStartCommand and onDestroy set directly.
     */
    private final class DownloadProgressListener implements DownloadUtils.ProgressListener {
        private String fromUri;
        private Intent originalIntent;
        private long totalBytes;
        boolean cancelled;

        DownloadProgressListener(String fromUri, Intent intent) {
            this.fromUri = fromUri;
            originalIntent = intent;
        }

        @Override
        public final int getProgressInterval() {
            // Five percent of the total, but at least 2 MiB. For 100,000,000 bytes that gives
            // 5,000,000. For 10,000,000 bytes the 500,000 is raised to 2,097,152, and an unknown
            // total of 0 also gives the floor.
            return Math.max((int) (totalBytes * 0.05), MIN_PROGRESS_INTERVAL_BYTES);
        }

        @Override
        public final boolean onProgress(long completedBytes) {
            if (!cancelled) {
                Intent intent = new Intent();
                intent.setAction(ACTION_BROADCAST_PROGRESS);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                if (originalIntent != null)
                    intent.putExtras(originalIntent.getExtras());
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_PROGRESS_BYTES, completedBytes);
                intent.putExtra(EXTRA_TOTAL_BYTES, totalBytes);
                broadcastManager.sendBroadcast(intent);

            }
            // Once cancelled, no PROGRESS is sent and true is returned to DownloadUtils.
            return cancelled;
        }

        @Override
        public final void setTotalBytes(long totalBytes) {
            // Until this is called, totalBytes stays 0, so PROGRESS reports a total of 0 and the
            // interval is the 2 MiB floor.
            this.totalBytes = totalBytes;
        }
    }
}
