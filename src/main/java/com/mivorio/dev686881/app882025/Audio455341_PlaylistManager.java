/*
 * Runs playlist work on the IntentService worker thread. A load intent reads a playlist file and
 * keeps it only if it is fresh enough. An expand intent rebuilds the current playlist with tracks
 * taken from string-array resources, and a save intent writes the current playlist to a file. Each
 * step records a PlaylistStatus through setStatus, which also commits it to shared preferences, so
 * static helpers such as isExpanding can query it from any ContextWrapper. Results go out as local
 * broadcasts carrying the filename, playlist id or status name, and a cancel intent is caught on
 * the main thread in onStartCommand.
 */
package com.mivorio.dev686881.app882025;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio455341_PlaylistManager extends IntentService {

    /**
     * Every action and broadcast string below is built by appending a suffix to this prefix.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev686881.app882025.Audio455341.PlaylistManager.";
    }

    // Actions
    private static final String ACTION_LOAD = getActionPrefix() + "action.LOAD";
    private static final String ACTION_SAVE = getActionPrefix() + "action.SAVE";
    private static final String ACTION_EXPAND = getActionPrefix() + "action.EXPAND";
    private static final String ACTION_CANCEL = getActionPrefix() + "action.CANCEL";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED = getActionPrefix() + "broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_PLAYLIST_NOT_LOADED = getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_PLAYLIST_EXPANDED = getActionPrefix() + "broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_PLAYLIST_SAVED = getActionPrefix() + "broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ERROR = getActionPrefix() + "broadcast.ERROR";

    // Extra data keys
    private static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882025.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    /**
     * Carries a PlaylistStatus name() on error and not-loaded broadcasts, so receivers can turn it
     * back into the enum with PlaylistStatus.valueOf.
     */
    public static final String EXTRA_STATUS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS";

    // Shared preferences file and the key of the status stored in it
    private static final String PREFS_NAME = "com.mivorio.dev686881.app882025.Audio455341.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    /**
     * Last status passed to setStatus; volatile because onHandleIntent writes it on the worker
     * thread while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * The loader and builder of the job in progress are kept in fields so onStartCommand and
     * onDestroy can cancel them from the main thread while the worker is busy.
     */
    private volatile Playlist.PlaylistLoader playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * Set by a cancel intent and never reset, so every later load or expand handled by this
     * instance reports cancellation.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcaster;


    /**
     * Static, so the playlist outlives each service instance; a load or expand sets it, and expand
     * and save read it.
     */
    private static Playlist currentPlaylist = null;


    /**
     * Builds an explicit intent targeting this class; when delivered, onHandleIntent runs its load
     * branch with this filename.
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(Audio455341_PlaylistManager.ACTION_LOAD, null, context, Audio455341_PlaylistManager.class);
        intent.putExtra(Audio455341_PlaylistManager.EXTRA_FILENAME, filename);
        // A maxAge of 0 disables the freshness check in loadPlaylist
        intent.putExtra(Audio455341_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }



    /**
     * Returns the parsed playlist, or null when reading was cancelled or failed, or the file is
     * stale, missing or unreadable. Example: with maxAge 86400000 and a file modified 2 hours ago,
     * age is 7200000 and the file is parsed. A file modified 25 hours ago gives 90000000 and the
     * status becomes STALE. A negative age, from a modification time in the future, also counts as
     * stale unless maxAge is 0 or less.
     */
    private Playlist loadPlaylist(String file, long maxAgeMillisecs) {

        Playlist playlist = null;

        playlistFile = new Playlist.PlaylistLoader();
        if (playlistFile != null) {

            try {
                // The time is taken before reading, so a slow read does not add to the computed
                // age.
                long now = System.currentTimeMillis();
                playlistFile.readFile(this, file);

                // Bail out at this point if the loading has been cancelled or stopped
                if (playlistFile.isCancelled() || playlistFile.hasFailed()) {
                    // Returns null without changing the status, which stays LOADING; the caller
                    // then chooses between the cancelled and the not-loaded broadcasts.
                    return playlist;
                }

                // Decide what to do based on results
                long age = now - playlistFile.lastModified;
                if (maxAgeMillisecs <= 0 || (age >= 0 && age <= maxAgeMillisecs)) {

                    // Load file and parse to get the playlist object --- this could take a while
                    playlist = playlistFile.toPlaylist(this);

                    setStatus(PlaylistStatus.FRESH);

                    // AudioService learns of the playlist here, before onHandleIntent stores it in
                    // currentPlaylist and broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);

                // Not fresh enough
                } else {
                    setStatus(PlaylistStatus.STALE);
                }
            } catch (FileNotFoundException e) {
                // A missing file sets NOT_FOUND without a stack trace; the caller then broadcasts
                // PLAYLIST_NOT_LOADED with this status.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }


    /**
     * Reflects the last setStatus call of any instance and returns UNKNOWN when nothing is stored.
     * valueOf throws IllegalArgumentException if the stored string is not a PlaylistStatus name.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus playlistStatus = PlaylistStatus.UNKNOWN;

        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null && preferences.contains(PREF_STATUS))
            playlistStatus = PlaylistStatus.valueOf(preferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));

        return playlistStatus;
    }






    public Audio455341_PlaylistManager() {
        super("Audio455341_PlaylistManager");
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * On success it sets SAVED and broadcasts PLAYLIST_SAVED with the filename. A null playlist, a
     * null or empty filename, or an IOException all lead to ERROR_SAVING and an error broadcast,
     * so callers need no error handling of their own.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing playlistFile makes this writer the one onDestroy sees, and onDestroy
            // leaves it alone while the status is SAVING.
            playlistFile = new Playlist.PlaylistLoader(playlist);
            if (playlistFile == null)
                return;

            try {
                playlistFile.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the playlist was saved
                Intent messageIntent = new Intent();
                messageIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                messageIntent.putExtra(EXTRA_FILENAME, filename);
                broadcaster.sendBroadcast(messageIntent);
                // Returns so that the success path does not reach the error status below.
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field and synchronously commits the name to shared preferences, so a readStatus
     * call right after sees the new value.
     */
    private void setStatus(PlaylistStatus playlistStatus) {
        status = playlistStatus;

        // Persist the status so that it can be read with readStatus()
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, status.name());
                editor.commit();
            }
        }
    }

    /**
     * The current status name is always attached so receivers can tell which step failed, for
     * example ERROR_SAVING versus CANCELLED_LOADING; the filename and id are added only when
     * non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null)
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null)
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);

        broadcaster.sendBroadcast(messageIntent);
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }


    /**
     * These checks read the persisted status rather than the field, so they need no service
     * instance.
     */
    static boolean isExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = readStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be set before any intent is handled, because every broadcast path uses it.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // A save in progress is left to finish; otherwise a pending or running loader is marked
        // CANCELLED, and the builder is cancelled below.
        if (status != PlaylistStatus.SAVING) {
            if (playlistFile != null && (playlistFile.isPending() || playlistFile.isRunning())) {

                playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

            }
        }

        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isPending()) {
                playlistBuilder.cancel();
            }
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent)
    {
        if (intent != null) {
            final String action = intent.getAction();

            // Load the specified stream
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first, so isLoadingOrExpanding reports true while the file
                // is read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is absent the default is one day, 24*60*60*1000 = 86400000 ms;
                // createLoadIntent always sets 0 instead.
                final long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000);

                if (filename != null && !"".equals(filename)) {
                    Playlist newPlaylist = loadPlaylist(filename, maxAgeMillisecs);
                    // Cancellation is checked before the result, so a cancel that arrives during
                    // the load wins even if a playlist was returned; playlistBuilder may be left
                    // over from an earlier expand.
                    if (cancelled || playlistFile != null && playlistFile.isCancelled() || playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;

                    } else if (newPlaylist != null) {
                        // Read the playlist -----------------------------------------------------
                        if (newPlaylist != null) {
                            // Broadcast the playlist
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The loaded playlist becomes the one that later expand and save
                            // intents use.
                            currentPlaylist = newPlaylist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcaster.sendBroadcast(messageIntent);
                        }
                        return;
                    } else {
                        // Broadcast not-loaded playlist
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The status here is STALE, NOT_FOUND or ERROR_LOADING as set by
                        // loadPlaylist, or still LOADING if the loader failed without throwing.
                        messageIntent.putExtra(EXTRA_STATUS, status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcaster.sendBroadcast(messageIntent);
                        return;
                    }
                }
                // Reached only for a null or empty filename.
                setStatus(PlaylistStatus.ERROR_LOADING);
                broadcastError(filename, null);
                return;
            }


            // Expand the specified playlist
            if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy is used, so the whole expansion works on one playlist even if
                // setCurrentPlaylist is called meanwhile.
                Playlist existingPlaylist = currentPlaylist;
                if (existingPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }
                String existingId = existingPlaylist.id;
                // All four resource ids must be supplied, because the default of 0 is not a valid
                // id and getStringArray throws Resources.NotFoundException for it.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Saving needs both a non-empty filename and the flag. A null filename still
                // passes this test and is then rejected by savePlaylist with an error broadcast.
                boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                Playlist newPlaylist = null;
                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                } else if (existingPlaylist != null) {
                    // Read the playlist -----------------------------------------------------
                    Resources res = getResources();
                    if (res != null) {
                        // The builder keeps the existing id and name, so the expanded playlist has
                        // the same id that error broadcasts report; artist, description, album and
                        // source are copied next.
                        playlistBuilder = new Playlist.PlaylistBuilder(existingPlaylist.id, existingPlaylist.name);
                        if (playlistBuilder != null) {

                            String audioFiles[] = res.getStringArray(filesResId);
                            String trackTitles[] = res.getStringArray(titlesResId);
                            String descriptions[] = res.getStringArray(descriptionsResId);
                            String trackTypes[] = res.getStringArray(trackTypesResId);

                            playlistBuilder.artist = existingPlaylist.artist;
                            playlistBuilder.description = existingPlaylist.description;
                            playlistBuilder.album = existingPlaylist.album;
                            playlistBuilder.source = existingPlaylist.source;

                            newPlaylist = playlistBuilder.addTracks(audioFiles, trackTitles, descriptions, trackTypes).build();
                        }
                    }
                }

                // If the expansion has been cancelled, broadcast a cancellation error
                if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, existingId);
                    return;
                }

                // An expanded playlist was successfully created; broadcast it
                else if (newPlaylist != null) {
                    // The status becomes EXPANDED, then AudioService is notified, then the
                    // playlist is stored and broadcast, and only after that is it saved if asked,
                    // so a save failure never undoes the expansion.
                    setStatus(PlaylistStatus.EXPANDED);

                    // Notify the audio service about the expansion
                    AudioService.onPlaylistExpanded(newPlaylist);

                    // Broadcast the playlist
                    if (newPlaylist != null) {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        currentPlaylist = newPlaylist;
                        messageIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcaster.sendBroadcast(messageIntent);
                    }

                    if (saveAfterExpanding) {
                        // Runs on the same worker thread, so the status moves from EXPANDED
                        // through SAVING to SAVED or ERROR_SAVING.
                        savePlaylist(newPlaylist, filename);
                    }
                }

                // The expansion has not been cancelled and no error is specified, but there is no playlist
                else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, existingId);
                }
                return;
            }


            // Save the specified playlist
            if (ACTION_SAVE.equals(action)) {
                // Saves currentPlaylist, which is null until a load, expand or setCurrentPlaylist
                // has set it; in that case savePlaylist reports ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // savePlaylist broadcasts an error if anything goes wrong
                savePlaylist(currentPlaylist, filename);
                return;
            }


            // CANCEL is handled in onStartCommand
            if (ACTION_CANCEL.equals(action)) {
            }
        }
    }

    /**
     * Runs on the main thread for each intent before it is queued, which lets a cancel reach the
     * worker's loader and builder while a job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;

                if (playlistFile != null) {

                    playlistFile.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;

                }

                if (playlistBuilder != null) {
                    playlistBuilder.cancel();

                }

                // stopSelf leads to onDestroy, which cancels a pending or running loader or
                // builder again unless a save is in progress.
                stopSelf();
                // falls "through"
            }
        }

        // The cancel intent is still passed on and queued, and onHandleIntent takes no action for
        // it.
        return super.onStartCommand(intent, flags, startId);
    }
}
