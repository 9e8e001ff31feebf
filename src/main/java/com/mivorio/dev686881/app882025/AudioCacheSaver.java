/*
 * Saves an audio cache map to a named file on the service's worker thread and reports the result
 * through local broadcasts. onStartCommand runs on the main thread: on Android O and later it puts
 * the service in the foreground, and it handles cancel requests before handing every intent to the
 * queue. onHandleIntent then takes one request at a time. It looks up the map by filename, saves
 * it under a fresh cancellation flag, and broadcasts SAVED, CANCELLED or ERROR. The cancelable
 * field is the shared link that lets the main thread stop the save now running.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

public class AudioCacheSaver extends IntentService {

    // Cancellation flag, set on the worker and cancelled from the main thread
    private volatile Cancelable cancelable;

    /**
     * The same id is used for every start, so each start replaces the one saving notification
     * instead of adding another.
     */
    private static int notificationId = R.id.audio_cache_save_notification;
    private static String channelId = "audio_cache";

    /**
     * Read by onHandleIntent and onDestroy so they call stopForeground only after onStartCommand
     * has called startForeground.
     */
    private boolean foreground;

    private LocalBroadcastManager broadcastManager;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);

        // Notification channel
        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O. Low importance, no badge, lights or vibration, and
        // secret lock-screen visibility keep the saving notice quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel notificationChannel = new NotificationChannel(channelId,
                    getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            notificationChannel.setShowBadge(false);
            notificationChannel.enableLights(false);
            notificationChannel.enableVibration(false);
            notificationManager.createNotificationChannel(notificationChannel);
        }

    }

    @Override
    public void onDestroy() {

        // A save still running when the service is destroyed is cancelled. The worker keeps its
        // own reference to the flag, so clearing the field here does not break its isCancelled
        // check.
        if (cancelable != null) {
            cancelable.cancel();
            cancelable = null;
        }
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A cancel was acted on in onStartCommand; its queued copy is no save request.
        if ("com.mivorio.dev686881.app882025.AudioCacheSaver.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        // Filename
        final String intentFilename = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.FILENAME");

        // Find map
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(intentFilename);
        // A cached map and a non-empty filename are both needed. Otherwise an ERROR broadcast is
        // sent with the request's extras.
        if (cacheMap != null && intentFilename != null && intentFilename.length() > 0) {

            // Each request gets a new flag, so a cancel reaches only the save now running. The
            // local copy stays readable after onDestroy clears the field.
            Cancelable requestFlag = cancelable = new CancellationFlag();

            // Try and save the cache to a file
            try {
                cacheMap.save(this, intentFilename, requestFlag);

                // If cancelled
                if (requestFlag.isCancelled()) {
                    // Each broadcast copies the request's extras, so receivers can match the
                    // result to the filename they asked for.
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.CANCELLED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.SAVED");
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    if (intent != null) {
                        broadcastIntent.putExtras(intent.getExtras());
                    }
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } catch (IOException e) {
                e.printStackTrace();
                Intent broadcastIntent = new Intent();
                broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.ERROR");
                broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                if (intent != null) {
                    broadcastIntent.putExtras(intent.getExtras());
                }
                broadcastManager.sendBroadcast(broadcastIntent);
            }

        } else {

            // Error
            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.mivorio.dev686881.app882025.AudioCacheSaver.broadcast.ERROR");
            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
            if (intent != null) {
                broadcastIntent.putExtras(intent.getExtras());
            }
            broadcastManager.sendBroadcast(broadcastIntent);

        }

        // The notification is removed after each request. The next start posts it again.
        if (foreground) {
            stopForeground(true);
            foreground = false;
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {

            // On Android O and later, every start posts the foreground notification first,
            // including a cancel start, which removes it again a few lines below.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                Notification notification = new NotificationCompat.Builder(getApplicationContext(), channelId)
                        .setContentTitle(getString(R.string.audio_notification_saving))
                        .setContentText("")
                        .setCategory(Notification.CATEGORY_SERVICE)
                        .setSmallIcon(R.drawable.ic_save_white_24dp)
                        .setShowWhen(false)
                        .build();
                foreground = true;
                startForeground(notificationId, notification);
            }

            // Action cancel
            String intentAction = intent.getAction();
            if (intentAction != null) {
                // A cancel is handled here on the main thread because the worker may be blocked
                // inside save. stopSelf asks the whole service to stop, which leads to onDestroy.
                if (intentAction.equals("com.mivorio.dev686881.app882025.AudioCacheSaver.action.CANCEL")) {
                    if (cancelable != null) {
                        cancelable.cancel();
                    }
                    stopForeground(true);
                    foreground = false;
                    stopSelf();
                }
            }

        }

        // The superclass queues the intent, cancel included, for onHandleIntent and supplies the
        // restart mode.
        return super.onStartCommand(intent, flags, startId);
    }
}
