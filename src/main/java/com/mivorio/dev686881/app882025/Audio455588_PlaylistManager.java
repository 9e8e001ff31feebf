/*
 * Loads, expands and saves playlists on the IntentService worker thread. Results go out as local
 * broadcasts, and a status enum is persisted to SharedPreferences so other components can query
 * progress without the service instance. LOAD reads a file through PlaylistLoader and rejects it
 * if too old. EXPAND builds a new playlist from the static currentPlaylist plus four string-array
 * resources through PlaylistBuilder, then may save it. SAVE writes currentPlaylist to a file.
 * CANCEL is caught in onStartCommand on the main thread, which flags volatile fields that the
 * worker checks after loading or building.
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

@SuppressWarnings("UnusedDeclaration")
public class Audio455588_PlaylistManager extends IntentService {
	/**
	 * One day: 1000 * 60 * 60 * 24 = 86,400,000 ms, used when a LOAD intent carries no max-age
	 * extra.
	 */
	private static final long DEFAULT_MAX_AGE_MILLISECS = 1000 * 60 * 60 * 24;

    /**
     * Private preferences file whose only key is PREF_STATUS, holding a PlaylistStatus name.
     */
    private static final String PREFS_NAME = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";

    public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILENAME = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev686881.app882025.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev686881.app882025.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_STATUS = "com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS";

	public static final String ACTION_LOAD = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.action.LOAD";
	public static final String ACTION_CANCEL = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.action.CANCEL";
	public static final String ACTION_EXPAND = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.action.EXPAND";
	public static final String ACTION_SAVE = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.action.SAVE";

    public static final String BROADCAST_EXPANDED = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_LOADED = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_NOT_LOADED = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ERROR = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.broadcast.ERROR";
    public static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.broadcast.PLAYLIST_SAVED";

    /**
     * Written on the main thread by onStartCommand and read on the worker thread; volatile makes
     * the write visible there.
     */
    private volatile boolean cancelled;
	private volatile Playlist.PlaylistBuilder builder;
	private volatile Playlist.PlaylistLoader loader;
    /**
     * In-memory mirror of the last status written by setStatus; broadcasts read it from here
     * rather than from preferences.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static so a playlist produced by one intent, or by one service instance, is still there for
	 * later EXPAND or SAVE intents.
	 */
	private static Playlist currentPlaylist;
	private LocalBroadcastManager localBroadcastManager;

	/**
	 * Returns a playlist only if the read finished without cancellation or failure and the file's
	 * age is accepted; otherwise returns null with the reason left in status.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
		PlaylistStatus failureStatus = null;
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
                // Age is measured from before the read starts. The test reads as maxAge <= 0 OR (0
                // <= age <= maxAge). With maxAge 86,400,000 and a file modified two days earlier,
                // age is 172,800,000, so the result is STALE and null.
                final long startTimestamp = System.currentTimeMillis();
                loader.readFile(this, filename);
                // A cancelled or failed read sets no status here, so status stays LOADING as set
                // by onHandleIntent.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    final long playlistAgeMillis = startTimestamp - loader.lastModified;
                    if (maxAgeMillis <= 0 || playlistAgeMillis >= 0 && playlistAgeMillis <= maxAgeMillis) {
                        playlist = loader.toPlaylist(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told about the playlist before onHandleIntent checks for
                        // cancellation or stores it in currentPlaylist.
                        AudioService.onPlaylistLoaded(playlist);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
			} catch (FileNotFoundException e) {
				// FileNotFoundException must be caught before IOException, its superclass, or Java
				// rejects the second catch as unreachable.
				failureStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				failureStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (failureStatus != null) {
                setStatus(failureStatus);
			}
		}
		return playlist;
	}

	/**
	 * A null playlist, a null or empty filename, or a write IOException all end in ERROR_SAVING
	 * plus an error broadcast. Only a successful write returns early with SAVED.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);
			if (loader == null) {
				return;
			}
			try {
				loader.writeFile(this, filename);
                setStatus(PlaylistStatus.SAVED);
				Intent intent = new Intent();
				intent.setAction(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				localBroadcastManager.sendBroadcast(intent);
				return;
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
	}

    /**
     * Convenience method to set and save a new status.
     *
     * @param newStatus The new status to set.
     */
    private void setStatus(PlaylistStatus newStatus) {
        // The field is set before the write so a following broadcastError reports this status.
        // commit() writes synchronously, so getStatus callers see the new value once this returns.
        status = newStatus;
        final SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts an error intent.
     *
     * @param filename The filename of the playlist (if applicable).
     * @param playlistId The id of the playlist (if known) - otherwise use null.
     */
    private void broadcastError(String filename, String playlistId) {
        final Intent intent = new Intent();
        // Prefix plus "broadcast.ERROR" gives the same string as BROADCAST_ERROR.
        intent.setAction(getActionPrefix() + "broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Callers set the failure status before calling, so receivers get the reason, such as
        // NOT_FOUND or CANCELLED_LOADING.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Matches the start of the ACTION_ and BROADCAST_ constants but not the EXTRA_ keys, which
     * lack the "Audio455588." segment.
     */
    public static String getActionPrefix() {
        return "com.mivorio.dev686881.app882025.Audio455588.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Retrieves the stored playlist status.
     *
     * @param context The context wrapper used to access the shared preferences.
     * @return The playlist status retrieved from the shared preferences.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        // Reads preferences instead of the field, so it works from any ContextWrapper; gives
        // UNKNOWN when nothing has been stored. valueOf throws if the stored string is not an enum
        // name.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
            result = PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    static boolean isExpanding(ContextWrapper context) {
        return getStatus(context) == PlaylistStatus.EXPANDING;
    }

    /**
     * Generates an intent to load a playlist.
     *
     * @param context The context to use to create the intent.
     * @param filename The name of the playlist file to load.
     * @return The intent for loading the playlist.
     */
    static Intent createLoadIntent(Context context, String filename) {
        final Intent result = new Intent(ACTION_LOAD, null, context, Audio455588_PlaylistManager.class);
        result.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the age check in loadPlaylist, so a file of any age is accepted.
        result.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return result;
    }

    static boolean isLoading(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        // EXPANDING counts as loading as well.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Indicates whether the Playlist Manager is currently saving or expanding a playlist.
     *
     * @param context The context wrapper used to access the shared preferences.
     * @return True if the playlist manager is saving or expanding, false otherwise.
     */
    static boolean isSavingOrExpanding(ContextWrapper context) {
        final PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Lets other code supply the playlist that EXPAND and SAVE work on.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	public Audio455588_PlaylistManager() {
		super("Audio455588_PlaylistManager");
	}

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the manager is set before any broadcast
        // is sent.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand runs on the main thread as soon as the intent arrives, while
        // onHandleIntent may be busy on the worker thread. Flagging the loader and builder here is
        // how a running job learns of the cancel. The cancel intent is still passed to super and
        // later reaches onHandleIntent, where it does nothing.
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (builder != null) {
                builder.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
	public void onDestroy() {
        // A loader is not marked cancelled while status is SAVING, leaving a write in progress
        // unflagged.
        if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
            loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
		if (builder != null && (builder.isPending() || builder.isRunning())) {
			builder.cancel();
		}
		super.onDestroy();
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Falls back to one day when the extra is absent; createLoadIntent always sends 0
				// instead.
				final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					Playlist playlist = loadPlaylist(filename, maxAgeMillis);
					// Cancellation is checked after loadPlaylist returns and wins even if a
					// playlist was built. In that case currentPlaylist is not replaced, though
					// AudioService was already notified.
					if (cancelled || (loader != null && loader.isCancelled()) || (builder != null && builder.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
					} else {
						if (playlist != null) {
							if (playlist != null) {
								Intent broadcastIntent = new Intent();
								broadcastIntent.setAction(BROADCAST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                                // currentPlaylist is replaced only on a successful, uncancelled
                                // load.
                                currentPlaylist = playlist;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								localBroadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							Intent broadcastIntent = new Intent();
							broadcastIntent.setAction(BROADCAST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status here is STALE, NOT_FOUND or ERROR_LOADING, or still
                            // LOADING when the loader failed without throwing.
                            broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}
					}
				} else {
                    // Reached for a missing or empty filename.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
				// A local copy keeps the whole expansion on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				final Playlist sourcePlaylist = currentPlaylist;
				if (sourcePlaylist != null) {
                    final String sourcePlaylistId = sourcePlaylist.id;
					// A missing extra gives 0, which is not a valid resource id for getStringArray
					// below.
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes the empty-string test, so shouldSave can be true.
					// savePlaylist then reports ERROR_SAVING.
					final boolean shouldSave = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist targetPlaylist = null;
                    // Checks for a cancel that arrived before building starts. The early return
                    // leaves currentPlaylist unchanged.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    } else {
                        if (sourcePlaylist != null) {
                            final Resources resources = getResources();
                            if (resources != null) {
                                // Stored in the field rather than a local so onStartCommand and
                                // onDestroy can cancel it during addTracks or build. Name, id and
                                // the metadata copied below come from the source playlist.
                                builder = new Playlist.PlaylistBuilder(sourcePlaylist.id, sourcePlaylist.name);
                                if (builder != null) {
                                    final String[] files = resources.getStringArray(filesResId);
                                    final String[] titles = resources.getStringArray(titlesResId);
                                    final String[] descriptions = resources.getStringArray(descriptionsResId);
                                    final String[] trackTypes = resources.getStringArray(trackTypesResId);

                                    builder.source = sourcePlaylist.source;
                                    builder.description = sourcePlaylist.description;
                                    builder.album = sourcePlaylist.album;
                                    builder.artist = sourcePlaylist.artist;
                                    targetPlaylist = builder
                                            .addTracks(files, titles, descriptions, trackTypes).build();
                                }
                            }
                        }
                    }

                    // A cancel during building discards targetPlaylist, even if one was built.
                    if (builder != null && builder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                        return;
                    }

                    if (targetPlaylist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        final Intent broadcastIntent = new Intent();

                        // AudioService gets the expanded playlist before currentPlaylist is
                        // replaced and BROADCAST_EXPANDED is sent.
                        AudioService.onPlaylistExpanded(targetPlaylist);

                        if (targetPlaylist != null) {
							broadcastIntent.setAction(BROADCAST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = targetPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, targetPlaylist.id);
							localBroadcastManager.sendBroadcast(broadcastIntent);
						}

						// Saving follows the EXPANDED broadcast, so status moves EXPANDED, SAVING,
						// then SAVED or ERROR_SAVING.
						if (shouldSave) {
                            savePlaylist(targetPlaylist, filename);
						}
					} else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, sourcePlaylistId);
                    }
				} else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
			} else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again. A null currentPlaylist or missing filename ends
                // in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
				final Playlist sourcePlaylist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(sourcePlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// Cancellation is handled in onStartCommand.
			}
		}
	}
}
