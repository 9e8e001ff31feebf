/*
 * Commands arrive as start intents, dispatched by onStartCommand, or as calls through the binder.
 * play resolves the playlist, playTrack picks a track and either resumes or restarts it, and
 * startCurrent builds a fresh MediaPlayer and prepares it asynchronously. The MediaPlayer
 * callbacks then start playback, advance the playlist or report errors, and each ignores a player
 * that has already been replaced. setState copies every state into the playlist and broadcasts it,
 * while the static loadedPlaylists map and instance link playlist managers on other threads to the
 * running service.
 */
package com.mivorio.dev686881.app882025;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * Plays the current item of its playlist with MediaPlayer: an asset from the playlist's folder, a
 * file that the audio cache holds, else the URL streamed. Bound by the screen (ServiceBinder) and
 * started with the PLAY, PAUSE, STOP, PREVIOUS and NEXT actions; its state, track, position,
 * now-playing text and errors go out as local broadcasts. At a track's end it moves on by the
 * playlist's repeat and shuffle modes. A PLAY naming another playlist takes it from the loaded
 * ones the playlist managers hand over, or sends the request's load intent and plays on arrival.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
		MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

	public enum State {
		Preparing, Playing, Paused, Stopped
	}

	private static final String ACTION = "com.mivorio.dev686881.app882025.audio.action.";
	private static final String ACTION_START = ACTION + "START";
	private static final String ACTION_PLAY = ACTION + "PLAY";
	private static final String ACTION_PAUSE = ACTION + "PAUSE";
	private static final String ACTION_STOP = ACTION + "STOP";
	private static final String ACTION_PREVIOUS = ACTION + "PREVIOUS";
	private static final String ACTION_NEXT = ACTION + "NEXT";
	private static final String EXTRA = "com.mivorio.dev686881.app882025.extra.";
	private static final String BROADCAST = "com.mivorio.dev686881.app882025.broadcast.";
	/** The cache file whose downloads are played instead of their URLs (the one the screen selects). */
	private static final String CACHE_FILE = "audio_cache.dat";

	/** Playlists the managers loaded, by id. */
	private static final Map<String, Playlist> loadedPlaylists = new HashMap<>();
	/**
	 * Set in onCreate and cleared in onDestroy only if it still points here, so a posted arrival
	 * finds no service once this one is gone.
	 */
	private static AudioService instance;

	/** Where the next prepared track starts (ms) when auto-resume is on; 0 from the start. */
	public int trackState;

	private final ServiceBinder<AudioService> binder = new ServiceBinder<>(this);
	private LocalBroadcastManager broadcaster;
	private MediaPlayer player;
	private Playlist playlist;
	private AudioItem currentItem;
	private State state = State.Stopped;
	/**
	 * Read only while no playlist is set; setRepeatMode writes it and the current playlist's mode
	 * together.
	 */
	private Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
	private boolean autoResume;
	private boolean streaming;
	/**
	 * Taken from the PLAYER_TYPE extra of each bind or start intent, keeping the last value when
	 * the extra is absent, and echoed in every STATE_CHANGED broadcast.
	 */
	private int playerType;
	/**
	 * A non-null id means a PLAY is waiting for that playlist; stopWaiting clears it.
	 */
	private String pendingPlaylistId;
	private int pendingIndex;
	private String pendingTitle;
	private BroadcastReceiver managerReceiver;

	/** A manager loaded a playlist (on its worker thread): kept for PLAYs that name it. */
	public static void onPlaylistLoaded(final Playlist loaded) {
		if (loaded == null)
			return;
		// The map is locked because managers call this method from their worker threads.
		synchronized (loadedPlaylists) {
			loadedPlaylists.put(loaded.id, loaded);
		}
		// playlistArrived changes player state, so it is posted to the main thread; with no
		// running service, the playlist is only stored.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (instance != null)
					instance.playlistArrived(loaded);
			}
		});
	}

	/** A manager expanded a playlist: the expanded one, under the same id, replaces the loaded copy. */
	public static void onPlaylistExpanded(Playlist expanded) {
		if (expanded == null)
			return;
		synchronized (loadedPlaylists) {
			loadedPlaylists.put(expanded.id, expanded);
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcaster = LocalBroadcastManager.getInstance(this);
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this)
			instance = null;
		stopWaiting();
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		return binder;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A restarted service can receive a null intent, which matches no action and simply
		// returns START_NOT_STICKY.
		String action = intent != null ? intent.getAction() : null;
		if (intent != null)
			playerType = intent.getIntExtra(EXTRA + "PLAYER_TYPE", playerType);
		if (ACTION_START.equals(action))
			sendState();
		else if (ACTION_PLAY.equals(action))
			play(intent);
		else if (ACTION_PAUSE.equals(action))
			pause();
		else if (ACTION_STOP.equals(action))
			stop();
		else if (ACTION_PREVIOUS.equals(action) || ACTION_NEXT.equals(action)) {
			if (playlist == null || playlist.size() == 0) {
				sendError(getString(R.string.play_error_no_playlist));
			} else {
				// Only the index moves here; startCurrent then loads the new current item from its
				// start, whatever the state was.
				if (ACTION_NEXT.equals(action))
					playlist.next(Playlist.AdvanceReason.MANUAL);
				else
					playlist.previous();
				startCurrent();
			}
		}
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
	}

	/** The item last loaded into the player. */
	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public State getState() {
		return state;
	}

	public boolean isPlaying() {
		return state == State.Playing;
	}

	public boolean isPaused() {
		return state == State.Paused;
	}

	public boolean isStopped() {
		return state == State.Stopped;
	}

	/** Playing from a URL rather than an asset or a cached file. */
	public boolean isStreaming() {
		return streaming && player != null;
	}

	/** A track is prepared in the player (playing or paused). */
	public boolean isTrackLoaded() {
		return state == State.Playing || state == State.Paused;
	}

	public String getNowPlayingText() {
		if (currentItem == null)
			return "";
		return TextUtils.isEmpty(currentItem.title) ? currentItem.url : currentItem.title;
	}

	/** Position in ms, -1 without a loaded track. */
	public int getCurrentPosition() {
		// Guarded because player is null when stopped and not yet prepared while Preparing.
		return isTrackLoaded() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 without a loaded track. */
	public int getDuration() {
		return isTrackLoaded() ? player.getDuration() : -1;
	}

	public void seekTo(int position) {
		if (isTrackLoaded()) {
			player.seekTo(position);
			send(new Intent(BROADCAST + "POSITION_CHANGED").putExtra(EXTRA + "SEEK_POSITION", position));
		}
	}

	public Playlist.RepeatMode getRepeatMode() {
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(Playlist.RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null)
			playlist.repeatMode = mode;
	}

	public Playlist.ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : Playlist.ShuffleMode.SEQUENTIAL;
	}

	/** On: the next prepared track starts at trackState instead of its beginning. */
	public void setAutoResume(boolean autoResume) {
		this.autoResume = autoResume;
	}

	private void play(Intent intent) {
		// A missing TRACK_INDEX gives -1, which playTrack replaces with the current or the first
		// index.
		int index = intent.getIntExtra(EXTRA + "TRACK_INDEX", -1);
		String playlistId = intent.getStringExtra(EXTRA + "PLAYLIST_ID");
		// Example: with playlist "a" current, a PLAY naming "b" takes "b" from loadedPlaylists or,
		// if it is absent, waits for it. A PLAY naming "a", or naming no playlist, keeps "a".
		if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
			Playlist loaded;
			synchronized (loadedPlaylists) {
				loaded = loadedPlaylists.get(playlistId);
			}
			if (loaded == null) {
				waitForPlaylist(intent, playlistId, index);
				return;
			}
			playlist = loaded;
		}
		playTrack(index);
	}

	private void playTrack(int index) {
		if (playlist == null || playlist.size() == 0) {
			sendError(getString(R.string.play_error_no_playlist));
			return;
		}
		if (!playlist.isValidIndex(index))
			index = playlist.isValidIndex(playlist.getCurrentIndex()) ? playlist.getCurrentIndex() : 0;
		// Resuming a paused track of the same item keeps its position instead of rebuilding the
		// player.
		if (state == State.Paused && playlist.isCurrentIndex(index)
			&& AudioItem.sameItem(currentItem, playlist.getItem(index))) {
			player.start();
			setState(State.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		startCurrent();
	}

	/** Asks the request's playlist manager for the playlist and plays the track once it is loaded. */
	private void waitForPlaylist(Intent intent, String playlistId, int index) {
		// Only one wait exists at a time, so a new PLAY for an unloaded playlist cancels the
		// earlier wait.
		stopWaiting();
		pendingPlaylistId = playlistId;
		pendingIndex = index;
		pendingTitle = intent.getStringExtra(EXTRA + "TITLE");
		String prefix = intent.getStringExtra(EXTRA + "PLAYLIST_MANAGER_PREFIX");
		// Without a manager prefix there is no failure receiver, so only an arrival, a new wait or
		// a stop ends the wait.
		if (prefix != null) {
			managerReceiver = new BroadcastReceiver() {
				@Override
				public void onReceive(Context context, Intent failure) {
					stopWaiting();
					sendError(getString(R.string.play_error_playlist_not_loaded,
										pendingTitle != null ? pendingTitle : ""));
				}
			};
			IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction(prefix + "broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			broadcaster.registerReceiver(managerReceiver, filter);
		}
		PendingIntent load = intent.getParcelableExtra(EXTRA + "PLAYLIST_LOAD_INTENT");
		try {
			// A missing load intent is handled like a cancelled one: the wait ends at once with an
			// error.
			if (load == null)
				throw new PendingIntent.CanceledException("no load intent");
			load.send();
		} catch (PendingIntent.CanceledException e) {
			stopWaiting();
			sendError(getString(R.string.play_error_playlist_not_loaded, pendingTitle != null ? pendingTitle : ""));
		}
	}

	private void playlistArrived(Playlist loaded) {
		// Arrivals for other ids are only kept in loadedPlaylists.
		if (loaded.id != null && loaded.id.equals(pendingPlaylistId)) {
			stopWaiting();
			playlist = loaded;
			// stopWaiting leaves pendingIndex as it was, so it still holds the requested track
			// here.
			playTrack(pendingIndex);
		}
	}

	private void stopWaiting() {
		pendingPlaylistId = null;
		if (managerReceiver != null) {
			broadcaster.unregisterReceiver(managerReceiver);
			managerReceiver = null;
		}
	}

	private void startCurrent() {
		AudioItem item = playlist.getCurrentItem();
		// Releasing first means callbacks from the old player no longer match player and are
		// ignored.
		releasePlayer();
		currentItem = item;
		// A null current item stops playback before any TRACK_CHANGED is sent.
		if (item == null) {
			setState(State.Stopped);
			return;
		}
		// Sent before the data source is set, so screens learn of the new track even if loading it
		// fails.
		send(new Intent(BROADCAST + "TRACK_CHANGED").putExtra(EXTRA + "TRACK_INDEX", playlist.getCurrentIndex()));
		MediaPlayer mediaPlayer = new MediaPlayer();
		mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnCompletionListener(this);
		mediaPlayer.setOnErrorListener(this);
		streaming = false;
		try {
			if (item.isAsset()) {
				// Asset URLs are relative to the playlist folder: folder "music" and URL "a.mp3"
				// open "music/a.mp3", and with no folder the URL itself is the asset path.
				String path = TextUtils.isEmpty(playlist.folder) ? item.url : playlist.folder + "/" + item.url;
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					mediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
											  descriptor.getLength());
				} finally {
					// MediaPlayer allows the descriptor to be closed once setDataSource returns,
					// and closing it in finally also covers a failed call.
					descriptor.close();
				}
			} else {
				String cached = getCachedFile(item.url);
				// A cached file wins over the URL, and streaming is true only when the URL itself
				// is used.
				streaming = cached == null;
				mediaPlayer.setDataSource(cached != null ? cached : item.url);
			}
			// player is assigned only after the data source is set, so a failure above leaves it
			// null.
			player = mediaPlayer;
			setState(State.Preparing);
			send(new Intent(BROADCAST + "NOW_PLAYING_TEXT_CHANGED").putExtra(EXTRA + "NOW_PLAYING_TEXT",
																			   getNowPlayingText()));
			mediaPlayer.prepareAsync();
		} catch (IOException | RuntimeException e) {
			// This covers failures both before and after player was assigned, since both the new
			// player and the field are reset.
			mediaPlayer.release();
			player = null;
			setState(State.Stopped);
			sendError(getString(R.string.play_error_track, getNowPlayingText()));
		}
	}

	/** The downloaded file of the URL in the app's audio cache, or null. */
	private static String getCachedFile(String url) {
		// Only the registered map is consulted and no cache file is read here, so until a map is
		// registered every non-asset track streams.
		AudioCacheMap cache = AudioCacheService.getCacheMap(CACHE_FILE);
		if (cache == null || !cache.isCached(url))
			return null;
		String path = cache.getPath(url);
		// An entry marked downloaded whose file is gone from disk also falls back to streaming.
		return path.length() > 0 && new File(path).isFile() ? path : null;
	}

	@Override
	public void onPrepared(MediaPlayer mediaPlayer) {
		// Discards callbacks from a player that has since been replaced or released.
		if (mediaPlayer != player)
			return;
		if (autoResume && trackState > 0)
			mediaPlayer.seekTo(trackState);
		// Cleared even when no seek happens, so a saved position applies to one prepared track
		// only.
		trackState = 0;
		mediaPlayer.start();
		setState(State.Playing);
	}

	@Override
	public void onCompletion(MediaPlayer mediaPlayer) {
		if (mediaPlayer != player)
			return;
		// next reports whether the repeat and shuffle modes allow another track; otherwise
		// playback stops and the service stops itself.
		if (playlist != null && playlist.next(Playlist.AdvanceReason.TRACK_ENDED))
			startCurrent();
		else
			stop();
	}

	@Override
	public boolean onError(MediaPlayer mediaPlayer, int what, int extra) {
		if (mediaPlayer == player) {
			releasePlayer();
			setState(State.Stopped);
			sendError(getString(R.string.play_error_track, getNowPlayingText()));
		}
		// Returning true marks the error as handled, so MediaPlayer does not also call
		// onCompletion.
		return true;
	}

	private void pause() {
		if (state == State.Playing) {
			player.pause();
			setState(State.Paused);
		}
	}

	private void stop() {
		stopWaiting();
		releasePlayer();
		setState(State.Stopped);
		// stopSelf does not end the service while a client is still bound to it.
		stopSelf();
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
	}

	private void setState(State newState) {
		state = newState;
		if (playlist != null)
			playlist.playerState = newState;
		sendState();
	}

	private void sendState() {
		send(new Intent(BROADCAST + "STATE_CHANGED").putExtra(EXTRA + "STATE", state.name())
				.putExtra(EXTRA + "PLAYER_TYPE", playerType));
	}

	private void sendError(String message) {
		send(new Intent(BROADCAST + "ERROR").putExtra(EXTRA + "ERROR_MESSAGE", message));
	}

	private void send(Intent broadcast) {
		// Receivers' filters must include CATEGORY_DEFAULT for these broadcasts to match.
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcaster.sendBroadcast(broadcast);
	}
}
