/*
 * Runs playlist loading, expansion and saving as queued background work, keeping a status value
 * both in a field and in private shared preferences so that static helpers can read it from any
 * context. Each request is an intent whose action onHandleIntent dispatches on: it either calls
 * loadPlaylist or savePlaylist, or builds an expanded playlist from string-array resources. Every
 * outcome is reported through local broadcasts carrying the filename, playlist id or status name.
 * The last playlist that was loaded or expanded sits in a static field shared by all requests, so
 * expand and save act on whichever of those last succeeded. Cancel intents are caught in
 * onStartCommand, which sets a flag and cancels any loader or builder still in progress.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455336_PlaylistManager extends IntentService {
    /**
     * Action strings matched in onHandleIntent; CANCEL is also matched earlier in onStartCommand.
     */
    private static final String ACTION_LOAD = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager.action.SAVE";
    private static final String ACTION_CANCEL = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager.action.CANCEL";
    /**
     * Extra keys are spelled without the Audio455336 segment, so unlike the broadcast actions they
     * do not start with PREFIX.
     */
    private static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882025.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID";

    /**
     * Prefix for the broadcast action names below, returned by getPrefix so receivers can build
     * matching filters.
     */
    private static final String PREFIX = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager.";
    private static final String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";
    /**
     * Preferences file that holds the persisted status under PREFS_KEY_STATUS.
     */
    private static final String PREFS_NAME = "com.mivorio.dev686881.app882025.Audio455336.PlaylistManager";
    private static final String PREFS_KEY_STATUS = "STATUS";

    /**
     * Volatile because the worker thread writes these fields while onStartCommand and onDestroy
     * read or change them on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistLoader playlistStore;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set only by a cancel intent and tested by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the current playlist outlives a single service instance and is shared by every
     * request and by the static accessors.
     */
    private static Playlist loadedPlaylist;
    private LocalBroadcastManager broadcastManager;

    public Audio455336_PlaylistManager() {
        super("Audio455336_PlaylistManager");
    }

    /**
     * A max age of 0 makes loadPlaylist accept the file however old it is, whereas an intent
     * lacking the extra gets a one-day limit in onHandleIntent.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio455336_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null on cancellation, loader failure, a stale file or an I/O error, leaving the
     * reason in status; only a fresh file yields a playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        playlistStore = new Playlist.PlaylistLoader();
        Playlist playlist = null;
        PlaylistStatus failureStatus = null;
        if (playlistStore != null) {
            try {
                // Captured before the read, so time spent reading is not counted in the file's
                // age.
                long now = System.currentTimeMillis();
                playlistStore.readFile(Audio455336_PlaylistManager.this, filename);
                // On this early return status is left as the LOADING value set by the caller,
                // since neither branch below runs.
                if (playlistStore.isCancelled() || playlistStore.hasFailed())
                    return playlist;

                long age = now - playlistStore.lastModified;
                // Example: maxAge of one day is 86,400,000 ms; a file modified two hours ago has
                // age 7,200,000, within the limit, so it is FRESH. A negative age (timestamp ahead
                // of now) counts as STALE unless maxAge is 0 or less.
                if (maxAge <= 0 || (age >= 0 && age <= maxAge)) {
                    playlist = playlistStore
                            .toPlaylist(Audio455336_PlaylistManager.this);
                    setStatus(PlaylistStatus.FRESH);

                    // AudioService receives the playlist here, before the caller stores it and
                    // broadcasts PLAYLIST_LOADED.
                    AudioService.onPlaylistLoaded(playlist);
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                failureStatus = PlaylistStatus.NOT_FOUND;
            } catch (IOException e) {
                e.printStackTrace();
                failureStatus = PlaylistStatus.ERROR_LOADING;
            } finally {
                if (failureStatus != null) {
                    setStatus(failureStatus);
                }
            }
        }

        return playlist;
    }

    /**
     * Reads the persisted value rather than the field, so callers see the last setStatus from any
     * service instance; Enum.valueOf throws IllegalArgumentException if the stored string matches
     * no constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PREFS_KEY_STATUS)) {
                result = PlaylistStatus.valueOf(prefs.getString(PREFS_KEY_STATUS,
                        PlaylistStatus.UNKNOWN.name()));
            }
        }
        return result;
    }

    public static String getPrefix() {
        return PREFIX;
    }

    static void setLoadedPlaylist(Playlist newPlaylist) {
        loadedPlaylist = newPlaylist;
    }

    /**
     * A null playlist or a null or empty filename goes straight to ERROR_SAVING plus an error
     * broadcast without touching the loader.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        PlaylistStatus failureStatus = null;
        if (playlist == null || filename == null || "".equals(filename)) {
            // Nothing to save
            failureStatus = PlaylistStatus.ERROR_SAVING;
        } else {
            setStatus(PlaylistStatus.SAVING);
            playlistStore = new Playlist.PlaylistLoader(playlist);
            if (playlistStore == null) {
                return;
            } else {
                try {
                    // The SAVED status and broadcast happen only if writeFile returns without an
                    // IOException.
                    playlistStore.writeFile(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    Intent intent = new Intent();
                    intent.setAction(BROADCAST_PLAYLIST_SAVED);
                    intent.addCategory(Intent.CATEGORY_DEFAULT);
                    intent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(intent);
                } catch (IOException e) {
                    e.printStackTrace();
                    failureStatus = PlaylistStatus.ERROR_SAVING;
                }
            }
        }

        // setStatus must run first because broadcastError reads the status field into the intent.
        if (failureStatus != null) {
            setStatus(failureStatus);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates the field and the preferences together; commit writes synchronously, so a static
     * reader sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus newStatus) {
        status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME,
                Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor edit = prefs.edit();
            if (edit != null) {
                edit.putString(PREFS_KEY_STATUS, newStatus.name());
                edit.commit();
            }
        }
    }

    /**
     * Carries the current status name plus whichever of filename and playlist id are non-null, so
     * receivers can tell which request failed.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * EXPANDING also counts as loading and as saving in the two helpers below, because an expand
     * request replaces the shared playlist and may save it.
     */
    static boolean isExpanding(ContextWrapper context) {
        return readStatus(context) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * A loader that is saving is left alone so a write in progress is not marked cancelled; a
     * pending or running builder is cancelled either way.
     */
    @Override
    public void onDestroy() {
        if (status != PlaylistStatus.SAVING && playlistStore != null
                && (playlistStore.isPending() || playlistStore.isRunning())) {
            playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (playlistBuilder != null
                && (playlistBuilder.isPending() || playlistBuilder.isRunning())) {
            playlistBuilder.cancel();
        }

        super.onDestroy();
    }

    /**
     * IntentService calls this on one worker thread, one intent at a time in arrival order.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day when the intent lacks the extra; createLoadIntent always
                // supplies 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,
                        DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                // Loading. Handle a cancel broadcast
                Playlist playlist = loadPlaylist(filename, maxAge);
                // Checked after the load returns; the builder can only be non-null here if an
                // earlier expand ran in this service instance.
                if ((cancelled)
                        || ((playlistStore != null) && playlistStore.isCancelled())
                        || ((playlistBuilder != null)
                                && playlistBuilder.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                if (playlist != null) {
                    if (playlist != null) {
                        Intent broadcast = new Intent();
                        broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                        // Stored before the broadcast so receivers calling getLoadedPlaylist get
                        // this playlist.
                        loadedPlaylist = playlist;
                        broadcast.putExtra(EXTRA_FILENAME, filename);
                        broadcast.putExtra(EXTRA_PLAYLIST_ID,
                                playlist.id);
                        broadcastManager.sendBroadcast(broadcast);
                    }
                } else {
                    Intent broadcast = new Intent();
                    broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                    // The status name tells receivers why nothing loaded: STALE, NOT_FOUND,
                    // ERROR_LOADING, or still LOADING when the loader failed or was cancelled
                    // without throwing.
                    broadcast.putExtra(EXTRA_STATUS, status.name());
                    broadcast.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcast);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Snapshot of the shared playlist, so the rest of this branch works on one object
                // even if the static field changes.
                final Playlist requestedPlaylist = loadedPlaylist;
                Playlist expandedPlaylist = null;
                final String playlistId = ((requestedPlaylist == null) ? null
                        : requestedPlaylist.id);
                if (requestedPlaylist != null) {
                    // Each id must name a string-array resource; getStringArray throws
                    // Resources.NotFoundException for an id such as the default 0 that names none.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID,
                            0);
                    int descriptionsResId = intent.getIntExtra(
                            EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(
                            EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename passes this test; savePlaylist then rejects it and reports
                    // ERROR_SAVING after the expand succeeds.
                    boolean saveAfterExpanding = ((!"".equals(filename)) && (intent
                            .getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false)));

                    // Expanding
                    if ((cancelled)) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, requestedPlaylist.id);
                        return;
                    } else if (requestedPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            // The new builder keeps the requested playlist's id and name; the
                            // lines below copy the rest of its metadata before the resource tracks
                            // are added.
                            playlistBuilder = new Playlist.PlaylistBuilder(
                                    requestedPlaylist.id,
                                    requestedPlaylist.name);
                            if (playlistBuilder != null) {
                                final String[] files = res
                                        .getStringArray(filesResId);
                                final String[] titles = res
                                        .getStringArray(titlesResId);
                                final String[] descriptions = res
                                        .getStringArray(descriptionsResId);
                                final String[] trackTypes = res
                                        .getStringArray(trackTypesResId);

                                playlistBuilder.description = requestedPlaylist.description;
                                playlistBuilder.album = requestedPlaylist.album;
                                playlistBuilder.artist = requestedPlaylist.artist;
                                playlistBuilder.source = requestedPlaylist.source;
                                expandedPlaylist = playlistBuilder.addTracks(files, titles, descriptions, trackTypes).build();
                            }
                        }
                    }

                    // Cancellation of the builder is tested after build, so a cancel that arrives
                    // during building still ends as CANCELLED_EXPANDING.
                    if ((playlistBuilder != null) && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    if (expandedPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);

                        // AudioService gets the expanded playlist before it replaces the shared
                        // one and before the broadcast.
                        AudioService.onPlaylistExpanded(expandedPlaylist);

                        if (expandedPlaylist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast
                                    .addCategory(Intent.CATEGORY_DEFAULT);
                            loadedPlaylist = expandedPlaylist;
                            broadcast.putExtra(
                                    EXTRA_PLAYLIST_ID,
                                    expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        }

                        if (saveAfterExpanding) {
                            // Saving afterwards overwrites the EXPANDED status with SAVING and
                            // then SAVED or ERROR_SAVING.
                            savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // No playlist had been loaded or expanded, so the error broadcast carries
                    // neither filename nor id.
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves whatever playlist was last loaded or expanded; savePlaylist reports an
                // error if there is none.
                Playlist playlist = loadedPlaylist;
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(playlist, filename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Not implemented
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier request.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Need to handle cancel intents in this method, since intents are
        // queued.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistStore != null) {
                    playlistStore.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                // stopSelf with no start id asks to stop even while other intents are queued; the
                // cancel intent itself is still passed to the superclass below.
                stopSelf();
            }
        }

        return super.onStartCommand(intent, flags, startId);
    }
}
