/*
 * Shows an audio playlist with player controls and per-track actions: ringtone, notification or
 * alarm sound, sharing, track info and cached downloads. onStart binds the player and cache
 * services and registers three local broadcast receivers; onStop undoes each of these. Commands
 * reach the player as started-service intents, and its state comes back through broadcasts that
 * drive the seek bar, buttons and title. The playlist is built from resource arrays in onCreate
 * or, when expandable, loaded or expanded by the playlist manager service and handed over through
 * its shared playlist. Shuffle and repeat modes persist in a named preference file and are copied
 * onto playlists as they are built or loaded.
 */
package com.mivorio.dev686881.app882025;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

public class Audio455292 extends MivorioActivity
		implements View.OnClickListener, TrackListAdapter.OnItemClickListener, TrackListAdapter.OnItemContextMenuListener {

	private static boolean initialized = true;
	/**
	 * Shared by every instance; isParentReachable asks it whether the parent screen for the
	 * "material" key can be reached.
	 */
	private static MivorioActivity.ParentFinder activityHelper = new MivorioActivity.ParentFinder();

	/**
	 * Named preference file reached through getPrefs. It holds just the shuffle and repeat mode
	 * keys; the list index, player state and current track keys are stored in the activity's own
	 * getPreferences file.
	 */
	private final static String PREFS_NAME = "com.mivorio.dev686881.app882025.AudioActivity";
	/**
	 * Written by savePreferences; refreshList reads the list index back to restore the scroll
	 * position.
	 */
	private final static String PREFS_LIST_INDEX = "listIndex";
	private final static String PREFS_PLAYER_STATE = "playerState";
	/**
	 * Each stores an enum name(); getShuffleMode and getRepeatMode parse it back with valueOf, so
	 * renaming an enum constant strands values already saved on a device.
	 */
	private final static String PREFS_PLAYLIST_MODE = "PLAYLIST_MODE";
	private final static String PREFS_REPEAT_MODE = "REPEAT_MODE";
	private final static String PREFS_CURRENT_TRACK = "currentTrack";
	/**
	 * File name given to the playlist manager for LOAD, SAVE and EXPAND requests, so all three
	 * work on the same stored playlist.
	 */
	private final static String PLAYLIST_FILE = "Audio455292_playlist.json";
	/**
	 * Merged into the cache service's state when it connects, after the service has selected its
	 * own data file.
	 */
	private final static String CACHE_FILE = "Audio455292_cache.dat";

	/**
	 * Actions SetRingtoneReceiver is registered for in onStart.
	 */
	@SuppressWarnings("HardCodedStringLiteral")
	private final static String RINGTONE_SET_BROADCAST = "com.mivorio.dev686881.app882025.SetRingtoneService.RINGTONE_SET";
	@SuppressWarnings("HardCodedStringLiteral")
	private final static String ERROR_BROADCAST = "com.mivorio.dev686881.app882025.SetRingtoneService.ERROR";

	/**
	 * -1 marks the app-name resource as unresolved; onCreate resolves it, and the share actions
	 * use it for the fallback text when a track yields no description.
	 */
	int appLabelRes = -1;
	/**
	 * Sound type waiting on a permission (1 ringtone, 2 notification, 3 alarm) and the track it
	 * applies to. Both survive the trip to the permission prompt or the system settings screen and
	 * are reset to -1 together when the request ends or is declined.
	 */
	private int pendingPermissionRequest = -1;
	private int pendingTrackIndex = -1;
	// -------------------------------------------------------------------------------
	// music player declarations
	// -------------------------------------------------------------------------------
	// music player handling
	private AudioService audioService;
	/**
	 * Set from the binders by the two ServiceConnections and null until the services connect;
	 * onStop clears cacheService and onDestroy clears audioService.
	 */
	private AudioCacheService cacheService;
	private Playlist playlist;
	/**
	 * Refreshed from PodcastPreferences in each onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	/**
	 * serviceBinding is set when bindService is called and cleared by onStop; with serviceBound it
	 * keeps onStart from binding twice and tells onStop that an unbind is due.
	 */
	private boolean serviceBinding = false;
	private boolean serviceBound = false;
	/**
	 * One Toast reused by showToast, so a new message replaces the text of the toast already
	 * created rather than stacking another.
	 */
	private Toast toast = null;

	/**
	 * Placeholder colours until applyToolbarTheme, called at the end of onCreate, replaces them;
	 * primary marks the controls and an active indicator, secondary an inactive one.
	 */
	private int primaryColor = 0xDFFFFFFF;
	private int secondaryColor = 0xDFFFFFFF;
	/**
	 * Last toolbar swatch, painted behind the music controls by onToolbarSwatchReady.
	 */
	private int toolbarColor;

	/**
	 * Feature switches checked both when building the track context menu and when handling its
	 * selections; shareMenuEnabled decides whether the toolbar share action stays in the options
	 * menu.
	 */
	private boolean ringtoneEnabled = true;
	private boolean notificationEnabled = true;
	private boolean alarmEnabled = true;
	private boolean shareEnabled = true;
	private boolean shareMenuEnabled = true;

	// -------------------------------------------------------------------------------
	// track info handling
	// -------------------------------------------------------------------------------
	String infoTitle;
	/**
	 * Text shown in the track info dialog; kept in fields and in saved instance state so
	 * onPrepareDialog can refill the dialog after the activity is recreated.
	 */
	String infoAlbum;
	String infoArtist;
	String infoYear;
	String infoShoutcast;
	String infoDescription;

	/**
	 * Track whose info is being fetched: set before the progress dialog is shown, read by
	 * onPrepareDialog to start the fetch, cleared when results arrive or the fetch is cancelled. A
	 * non-null value in saved state marks a fetch still pending.
	 */
	AudioItem trackInfoItem;
	/**
	 * Running info fetch; the progress dialog's cancel and onDestroy cancel it.
	 */
	TrackInfoTask infoTask;
	/**
	 * URL compared by isNewHtml; a live stream whose URL equals it is not fetched again and gets
	 * empty info instead. Saved under the LastBad7Html key across recreation.
	 */
	volatile String lastBadHtml;
	/**
	 * True while the info dialog is showing; its OK button and its cancel clear it, and
	 * onPrepareDialog fills the views only while it is set.
	 */
	boolean showingTrackInfo;
	/**
	 * Vertical scroll offset of the info dialog, captured in onSaveInstanceState and re-applied by
	 * onPrepareDialog after layout.
	 */
	int infoScrollY;
	private View trackInfoView;
	/**
	 * Created on the thread that builds the activity, so runnables posted from fetch callbacks run
	 * on the UI thread.
	 */
	private final Handler handler = new Handler();
	// -------------------------------------------------------------------------------
	// list declarations
	// -------------------------------------------------------------------------------
	private boolean playFirstPending;
	/**
	 * playFirstPending, when set, makes the player connection or refreshList start track 0 if no
	 * autoplay track is queued; onCreate resets it. playlistExpandable is true when the manager
	 * service supplies the playlist, and decides whether onStop saves it and onRestart reloads it.
	 */
	private boolean playlistExpandable;
	/**
	 * Set in onRetainCustomNonConfigurationInstance, cleared in onPause.
	 */
	private boolean retainingInstance;
	/**
	 * Display rotation read in onCreate; -1 until then.
	 */
	private int lastRotation = -1;
	/**
	 * Track index from the launching intent's AutoPlayTrack extra; -1 means none, and it goes back
	 * to -1 once used.
	 */
	private int autoPlayTrack = -1;
	protected RecyclerView recycler;
	protected LinearLayoutManager layoutManager;
	// -------------------------------------------------------------------------------
	// action bar declarations
	// -------------------------------------------------------------------------------
	private MenuItem refreshItem;
	/**
	 * refreshItem is the refresh menu item, null when onCreateOptionsMenu removed it or has not
	 * run. progressPending records an animation asked for before that item existed, so the menu
	 * can start it later; refreshPending decides whether the item is kept at all.
	 */
	private boolean progressPending;
	private boolean refreshPending;
	/**
	 * Last text given to setTrackTitle, compared with the no_track string to tell whether a real
	 * title is shown; saved across recreation.
	 */
	private String statusText;
	// -------------------------------------------------------------------------------
	// Broadcast Receiver declarations
	// -------------------------------------------------------------------------------
	private AudioServiceReceiver audioReceiver;
	/**
	 * Created and registered in onStart only when null; onStop unregisters and nulls them, so each
	 * start registers one fresh instance of each.
	 */
	private SetRingtoneReceiver ringtoneReceiver;
	private PlaylistManagerReceiver playlistReceiver;
	/**
	 * Local broadcasts stay inside this app; the instance is fetched in onCreate, before any
	 * receiver is registered.
	 */
	private LocalBroadcastManager broadcastManager;
	// --------------------------------------------------------------------------------
	// cache service declarations
	// --------------------------------------------------------------------------------
	private boolean cacheBound;
	/**
	 * cacheBound takes bindService's return value in onStart and is set again when the connection
	 * arrives. cacheStateTask is started each time the cache service connects and cancelled in
	 * onStop.
	 */
	private CacheController pendingLoader;
	private CacheRefreshTask cacheStateTask;
	private ServiceConnection cacheConnection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// The ServiceBinder carries a reference to the service instance, read here directly.
			cacheService = (AudioCacheService) ((ServiceBinder) service).reference.get();
			cacheBound = true;
			// Order matters: the service selects its data file and merges CACHE_FILE before the
			// refresh task starts, so the task reconciles the merged entries.
			cacheService.selectFile("audio_cache.dat");
			cacheService.loadAndMerge(CACHE_FILE);
			cacheStateTask = new CacheRefreshTask();
			cacheStateTask.execute();
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// Only the flags are reset here; cacheService keeps its value until onStop unbinds and
			// clears it.
			cacheBound = false;
			pendingLoader = null;
		}
	};
	// --------------------------------------------------------------------------------
	// pause/play button declarations
	// --------------------------------------------------------------------------------
	private ImageButton playButton;
	/**
	 * Looked up lazily and cached; updatePlayPauseButtons shows exactly one of the two.
	 */
	private ImageButton pauseButton;
	// -------------------------------------------------------------------------------
	// seek bar declarations
	// -------------------------------------------------------------------------------
	private SeekBar seekBar;
	/**
	 * Cached view lookups; onStop drops seekBar and titleView so the next start finds them again,
	 * and updateControls looks up the seek bar on each call.
	 */
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView titleView;
	/**
	 * Flipped on each blink tick, so the visibility applied is the one chosen on the previous
	 * tick.
	 */
	private boolean blinkVisible = false;

	// toggles the current time between visible and invisible
	private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
		@Override
		public void run() {
			// The time view is looked up lazily by setCurrentTime, so a tick before that lookup
			// does nothing.
			if (currentTimeView != null) {
				if (blinkVisible)
					currentTimeView.setVisibility(View.VISIBLE);
				else
					currentTimeView.setVisibility(View.INVISIBLE);
				blinkVisible = !blinkVisible;
			}
		}
	});

	// updates the seek bar once a second while playing
	private Runnable seekUpdater = new Runnable() {
		@Override
		public void run() {
			if (audioService != null) {
				if (seekBar != null) {
					int position = audioService.getCurrentPosition();
					// getCurrentPosition gives -1 when there is no position; that -1 goes to
					// setProgress, which the bar clamps to its minimum, while the label shows
					// 0:00.
					if (position != -1) {
						seekBar.setProgress(position);
						setCurrentTime(TimeFormatter.format(position));
					} else {
						seekBar.setProgress(position);
						setCurrentTime("0:00");
					}
					// Reschedules itself one second later only while the service reports playing,
					// so a pause or stop ends the loop; updateControls starts it again.
					if (audioService.isPlaying())
						seekBar.postDelayed(Audio455292.this.seekUpdater, 1000L);
				}
			}
		}
	};

	/**
	 * Example: title "Song", artist "Band", year "1999", no album gives "Song (Band, 1999)", and a
	 * shareable URL is appended after a space. Without a title the URL alone is used. The label is
	 * wrapped in the listening_to text; with neither, the result is empty.
	 */
	private String describeItem(AudioItem item) {

		// Starts empty so a null item, or one with neither title nor URL, yields an empty result
		// that callers replace with the app-name message.
		String label = "";
		if (item != null) {
			String title = item.title;
			if (title != null && title.length() > 0) {
				String artist = item.artist;
				String album = item.album;
				String year = item.year;
				boolean hasArtist = artist != null && artist.length() > 0;
				boolean hasAlbum = album != null && album.length() > 0;
				boolean hasYear = year != null && year.length() > 0;
				// Present parts join in the order artist, album, year, comma separated: album "LP"
				// and year "2001" with no artist give "Song (LP, 2001)".
				if (hasArtist || hasAlbum || hasYear) {
					title += " (";
					if (hasArtist) {
						title += artist;
						if (hasAlbum)
							title += ", " + album;
						if (hasYear)
							title += ", " + year;
					} else if (hasAlbum) {
						title += album;
						if (hasYear)
							title += ", " + year;
					} else if (hasYear)
						title += year;
					title += ")";
				}
				// The URL is added only when the item reports it shareable; the title is non-empty
				// here, so the separating space is always added.
				if (item.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += item.url;
				}
				label = title;
			} else if (item.url != null && item.url.length() > 0) {
				label = item.url;
			}
		}
		// An empty label skips the listening_to wrapper, so callers can test length() == 0.
		return label.length() == 0 ? "" : getString(R.string.listening_to, label);
	}

	private void setSoundWithPermission(int type, int trackIndex) {
		// Type 1, 2 or 3 selects ringtone, notification or alarm, and the same number is the
		// permission request code, matching RINGTONE_REQUEST, NOTIFICATION_REQUEST and
		// ALARM_REQUEST. With storage write already granted the sound is set at once and the
		// pending values cleared; otherwise they stay for onRequestPermissionsResult.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;

		if (ContextCompat.checkSelfPermission(this,
				Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
			// After an earlier denial the reason is shown first; OK asks again with the pending
			// type as request code, while the negative button or a cancel drops the pending
			// request.
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
				showConfirmDialog(getString(R.string.file_save_permission_request)
								  ,
								  new DialogInterface.OnClickListener() {
									  @Override
									  public void onClick(DialogInterface dialog, int which) {
										  switch (which) {
											  case DialogInterface.BUTTON_POSITIVE:
												  ActivityCompat.requestPermissions(
														  Audio455292.this,
														  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
														  pendingPermissionRequest
												  );
												  break;
											  default:
												  pendingPermissionRequest = -1;
												  pendingTrackIndex = -1;
												  break;
										  }
									  }
								  }
						, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
			} else {
				// No rationale to show: ask directly, with the type as request code.
				ActivityCompat.requestPermissions(this,
												  new String[] { Manifest.permission.WRITE_EXTERNAL_STORAGE },
												  type);
			}
		} else {
			// A type other than 1 to 3 sets nothing but still clears the pending values.
			switch (type) {
				case 1:
					setRingtone(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				case 2:
					setRingtone(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				case 3:
					setRingtone(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
			}
			pendingPermissionRequest = -1;
			pendingTrackIndex = -1;
		}
	}

	private void setRingtone(int index, int type) {
		// Checks run in order: external storage mounted, a playlist present, a valid index, not a
		// live stream, and a phone when the type is ringtone. Each failure shows its own toast and
		// returns; otherwise SetRingtoneService does the work, given the item, the playlist folder
		// and the RingtoneManager type.
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			if (playlist != null) {
				AudioItem item = null;
				// An invalid index leaves item null and ends at the could-not-get-item toast.
				if (playlist.isValidIndex(index))
					item = playlist.getItem(index);
				if (item != null) {
					// getSoundTypeName throws for anything but the three RingtoneManager types,
					// which are the ones setSoundWithPermission and onRequestPermissionsResult
					// pass in.
					if (item.type.isLiveStream()) {
						Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(type)),
									   Toast.LENGTH_LONG).show();
						return;
					}
					// A ringtone needs telephony; notification and alarm sounds are allowed
					// without it.
					if (!hasPhone() && type == RingtoneManager.TYPE_RINGTONE) {
						Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
						return;
					}
					Intent msgIntent = new Intent(this, SetRingtoneService.class);
					msgIntent.putExtra("com.mivorio.dev686881.app882025.SetRingtoneService.AUDIO_ITEM", item);
					msgIntent.putExtra("com.mivorio.dev686881.app882025.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
					msgIntent.putExtra("com.mivorio.dev686881.app882025.SetRingtoneService.RINGTONE_TYPE", type);
					startService(msgIntent);
					return;
				}
				Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
				return;
			}
			Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
			return;
		}
		Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(type)),
					   Toast.LENGTH_LONG).show();
	}

	private void loadPlaylist(long maxAgeMillis) {
		// Asks the manager service to read PLAYLIST_FILE, accepting a stored copy no older than
		// maxAgeMillis; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
		// broadcast, and the latter triggers expandPlaylist.
		Intent msgIntent = new Intent("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.LOAD", null,
									  Audio455292.this, Audio455292_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
		startService(msgIntent);
	}

	void showTrackInfo(final AudioItem item, final TrackData result) {
		// Fetch state is cleared at once on the calling thread; the dialog work is posted to the
		// handler so it runs on the UI thread.
		infoTask = null;
		trackInfoItem = null;
		if (handler != null) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					removeDialog(DIALOG_TRACK_INFO_PROGRESS);

					String status = "";
					// TrackData.empty() is compared by reference, so only that shared instance
					// counts as no data. With data, title "Radio" and song "Tune" give "Radio", a
					// blank line, then "Tune", and the status holds five lines: online or offline,
					// current and unique listeners, peak, maximum and bitrate.
					if (result != null && result != TrackData.empty()) {
						String lineSeparator = System.getProperty("line.separator");
						if (result.getSongTitle().length() > 0)
							infoTitle = item.title + lineSeparator + lineSeparator + result.getSongTitle();
						else
							infoTitle = item.title;

						// A non-zero serverStatus selects the online text.
						status = getString(result.serverStatus != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline);
						status += lineSeparator;
						status += getString(R.string.metadata_current_listeners, result.currentListeners, result.uniqueListeners);
						status += lineSeparator;
						status += getString(R.string.metadata_peak_listeners, result.peakListeners);
						status += lineSeparator;
						status += getString(R.string.metadata_max_listeners, result.maxListeners);
						status += lineSeparator;
						status += getString(R.string.metadata_bitrate, result.bitrate);
					} else
						infoTitle = item.title;

					infoShoutcast = status;
					// Artist, album and year are blanked, so those dialog sections hide; the
					// title, status and the item's description remain.
					infoArtist = "";
					infoAlbum = "";
					infoYear = "";
					infoDescription = item.description;
					// New results start scrolled to the top.
					infoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO);
					isNewHtml(item.url);
				}
			});
		}
	}

	// Steps of the track-info helpers: forget the fetch, rebuild the info dialog, scroll it to the top.
	static void clearTrackState(Audio455292 activity) {
		activity.infoTask = null;
		activity.trackInfoItem = null;
	}

	static void refreshTrackViews(Audio455292 activity) {
		activity.removeDialog(DIALOG_TRACK_INFO);
	}

	static void prepareTrackDialog(Audio455292 activity) {
		activity.infoScrollY = 0;
	}

	private void setShuffleMode(Playlist.ShuffleMode mode, String message) {
		// The local playlist and the service's playlist can be separate objects, so the mode is
		// written to each.
		Playlist activePlaylist = null;
		if (playlist != null) {
			playlist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE)
				playlist.shuffle();
		}
		if (audioService != null)
			activePlaylist = audioService.getPlaylist();
		if (activePlaylist != null) {
			activePlaylist.shuffleMode = mode;
			if (mode == Playlist.ShuffleMode.SHUFFLE) {
				// The service's list is shuffled only when there is no local list or
				// sharesOrderWith returns false, so a list sharing its order with the
				// just-shuffled local one is not reshuffled.
				if (playlist == null || !activePlaylist.sharesOrderWith(playlist))
					activePlaylist.shuffle();
			}
		}
		// update indicator
		updateShuffleIndicator(mode);
		// update preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREFS_PLAYLIST_MODE, mode.name());
				// getShuffleMode reads this preference before the playlists, so storing it keeps
				// later reads in step with the new mode.
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0) {
			showToast(message);
		}
	}

	private void updateShuffleIndicator(Playlist.ShuffleMode mode) {
		int color;
		ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null) {
			// SHUFFLE keeps the current drawable and paints it primary; SEQUENTIAL and any other
			// mode reset the drawable and paint it secondary.
			switch (mode) {
				case SEQUENTIAL:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					color = secondaryColor;
					break;
				case SHUFFLE:
					color = primaryColor;
					break;
				default:
					button.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					button.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void updateRepeatIndicator(Playlist.RepeatMode mode) {
		int color;
		ImageView view = (ImageView) findViewById(R.id.indicator_repeat);
		if (view != null) {
			// OFF is painted secondary; ONE_TRACK and ALL_TRACKS are painted primary with their
			// own drawables.
			switch (mode) {
				case OFF:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					break;
				case ALL_TRACKS:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					// This theme colour filter is replaced by the SRC_IN filter applied after the
					// switch.
					view.setColorFilter(ThemeUtils.resolveColor(Audio455292.this, R.attr.colorPrimary));
					color = primaryColor;
					break;
				case ONE_TRACK:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					break;
				default:
					view.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					view.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
					return;
			}
			view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
		}
	}

	private void setRepeatMode(Playlist.RepeatMode mode, String message) {
		// update playlists
		if (audioService != null)
			audioService.setRepeatMode(mode);
		// The service is updated first, then the local list; the preference is written too, since
		// getRepeatMode reads it before either list.
		if (playlist != null)
			playlist.repeatMode = mode;
		// update indicator
		updateRepeatIndicator(mode);
		// update preferences
		SharedPreferences prefs = getPrefs();
		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();
			if (prefEditor != null) {
				prefEditor.putString(PREFS_REPEAT_MODE, mode.name());
				prefEditor.commit();
			}
		}
		if (message != null && message.length() > 0)
			showToast(message);
	}

	private void showConfirmDialog(String message, DialogInterface.OnClickListener listener, DialogInterface.OnCancelListener cancelListener) {
		// Both buttons share one listener, so callers tell them apart by the which argument; back
		// or an outside touch goes to cancelListener instead.
		new AlertDialog.Builder(this)
				.setMessage(message)
				.setPositiveButton(android.R.string.ok, listener)
				.setNegativeButton(android.R.string.cancel, listener)
				.setOnCancelListener(cancelListener)
				.create()
				.show();
	}

	private void updatePlayPauseButtons(boolean playing) {
		// A playing service counts only when it holds this activity's playlist, so another list
		// playing leaves the play button showing.
		playing = playing && isPlaylistActive();
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			if (playing)
				playButton.setVisibility(View.GONE);
			else
				playButton.setVisibility(View.VISIBLE);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			if (playing)
				pauseButton.setVisibility(View.VISIBLE);
			else
				pauseButton.setVisibility(View.GONE);
		}
	}

	private boolean isCachedFileAvailable(String path) {
		// False without a bound cache service or with an empty path; otherwise the cache service
		// maps the path to a local file whose existence decides. The background refresh task calls
		// this.
		return cacheService != null && path != null && path.length() > 0
			   && new File(cacheService.getLocalPath(path)).exists();
	}

	private boolean isNewHtml(String url) {
		// A null URL counts as not new.
		if (url != null && !url.equals(lastBadHtml)) {
			return true;
		} else
			return false;
	}

	private void requestWriteSettingsPermission(int type, int trackIndex) {
		// Records the pending sound, then on OK opens the system screen where this package can be
		// allowed to change system settings; onActivityResult picks up under
		// REQUEST_WRITE_SETTINGS.
		pendingPermissionRequest = type;
		pendingTrackIndex = trackIndex;
		showConfirmDialog(getString(R.string.write_settings_permission_request),
						  new DialogInterface.OnClickListener() {
							  @Override
							  public void onClick(DialogInterface dialog, int which) {
								  switch (which) {
									  case DialogInterface.BUTTON_POSITIVE:
										  Intent intent = new Intent(
												  Settings.ACTION_MANAGE_WRITE_SETTINGS);
										  intent.setData(Uri.parse("package:"
																   + "com.mivorio.dev686881.app882025"));
										  startActivityForResult(intent,
																 REQUEST_WRITE_SETTINGS);
										  break;
									  default:
										  pendingPermissionRequest = -1;
										  pendingTrackIndex = -1;
										  break;
								  }
							  }
						  }
				, new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						pendingPermissionRequest = -1;
						pendingTrackIndex = -1;
					}
				});
	}

	private void showToast(String message) {
		// Null or empty messages are ignored, so callers pass null for a silent mode change.
		if (message != null && message.length() > 0) {
			if (toast == null) {
				toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (toast != null) {
				toast.setText(message);
				toast.show();
			}
		}
	}

	// --------------------------------------------------------------------------------
	// seek bar helper methods
	// --------------------------------------------------------------------------------
	private void setTotalTime(String totalTime) {
		if (totalTimeView == null)
			totalTimeView = (TextView) findViewById(R.id.time_total);
		if (totalTimeView != null)
			totalTimeView.setText(totalTime);
	}

	private void updateControls() {
		// Looked up on each call because onStop drops the cached seek bar.
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null) {
			// Active means the player is bound and holds this activity's playlist; anything else
			// disables the bar, resets times, buttons and title, stops the blink and redraws the
			// list.
			if (audioService != null && isPlaylistActive()) {
				seekBar.setEnabled(true);
				// Without a loaded track only the progress is reset; the listener and button state
				// below are still applied.
				if (audioService.isTrackLoaded()) {
					seekBar.setMax(audioService.getDuration());
					// The title is refreshed from the service only when no title view is cached or
					// the no_track text is shown, so an error message set by a broadcast stays.
					if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
						setTrackTitle(audioService.getNowPlayingText());
					int position = audioService.getCurrentPosition();
					String time;
					if (position != -1) {
						seekBar.setProgress(position);
						time = TimeFormatter.format(position);
					} else {
						seekBar.setProgress(0);
						time = "0:00";
					}
					setCurrentTime(time);
					int duration = audioService.getDuration();
					setTotalTime(duration != -1 ? TimeFormatter.format(duration) : "0:00");
					// Restarts the once-a-second seek updater.
					if (audioService.isPlaying())
						seekBar.postDelayed(seekUpdater, 1000L);
				} else
					seekBar.setProgress(0);
				// Only user drags act; the service seeks only while the list is still active, but
				// the time label follows the thumb either way.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
					@Override
					public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
						if (fromUser && audioService != null) {
							if (isPlaylistActive())
								audioService.seekTo(progress);
							setCurrentTime(TimeFormatter.format(progress));
						}
					}

					@Override
					public void onStartTrackingTouch(SeekBar bar) {
					}

					@Override
					public void onStopTrackingTouch(SeekBar bar) {
					}
				});
				updatePlayPauseButtons(audioService.isPlaying());
				return;
			}
			seekBar.setEnabled(false);
			seekBar.setProgress(0);
			updatePlayPauseButtons(false);
			setCurrentTime("0:00");
			setTotalTime("0:00");
			setTrackTitle(getString(R.string.no_track));
			stopBlink();
			// recycler is set in onCreate, before onStart calls this.
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}

	// --------------------------------------------------------------------------------
	// must override methods going up...
	// --------------------------------------------------------------------------------

	@Override
	protected String getActivityTitleForAnalytics() {
		return getString(R.string.Audio455292_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics() {
		return "Audio";
	}

	@Override
	protected boolean getHandleCustomWindowColor() {
		return false;
	}

	@Override
	public String[] getParentClassNamesArray() {
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean isDetailActivity() {
		return false;
	}

	@Override
	protected boolean isParentReachable() {
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled() {
		return true;
	}

	// --------------------------------------------------------------------------------
	// must override method going down...
	// --------------------------------------------------------------------------------

	// --------------------------------------------------------------------------------
	// activity lifecycle overriden methods
	// --------------------------------------------------------------------------------
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// On return from the write-settings screen a pending sound is retried through
		// setSoundWithPermission, which may still ask for storage access; if the setting is still
		// off, the pending request is dropped.
		switch (requestCode) {
			case REQUEST_WRITE_SETTINGS:
				if (canWriteSettings()) {
					if (pendingPermissionRequest != -1 && pendingTrackIndex != -1)
						setSoundWithPermission(pendingPermissionRequest, pendingTrackIndex);
				} else {
					// user did not enable setting, so stop requesting for permission
					pendingPermissionRequest = -1;
					pendingTrackIndex = -1;
				}
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

	@Override
	public void onClick(View sender) {
		if (sender != null) {
			int id = sender.getId();
			// Play hands this activity's playlist to the service, making it the active list, and
			// starts at the local current index (0 without a playlist) with player type 0.
			if (id == R.id.play) {
				if (audioService != null) {
					audioService.setPlaylist(playlist);
					audioService.trackState = 0;
					Intent msgIntent
							= new Intent(audioService.getPlayAction(), null, Audio455292.this, audioService.getClass());
					msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.TRACK_INDEX",
									   (playlist != null ? playlist.getCurrentIndex() : 0));
					msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYER_TYPE", 0);
					startService(msgIntent);
					getEventName();
					getActivityTitleForAnalytics();
				}
			} else if (id == R.id.pause) {
				if (audioService != null) {
					Intent msgIntent = new Intent(audioService.getPauseAction(), null, Audio455292.this, audioService.getClass());
					startService(msgIntent);
				}
			} else if (id == R.id.stop) {
				if (audioService != null) {
					Intent msgIntent
							= new Intent(audioService.getStopAction(), null, Audio455292.this, audioService.getClass());
					startService(msgIntent);
				}
			} else if (id == R.id.prev) {
				// With this playlist active the service moves to the previous track; otherwise
				// only the local selection moves and the list is redrawn.
				if (isPlaylistActive()) {
					Intent msgIntent = new Intent(audioService.getPreviousAction(), null, Audio455292.this, audioService.getClass());
					startService(msgIntent);
				} else {
					if (playlist != null) {
						playlist.previous();
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio455292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
				}
			} else if (id == R.id.next) {
				// As for previous, with a MANUAL advance reason for the local move.
				if (isPlaylistActive()) {
					Intent msgIntent
							= new Intent(audioService.getNextAction(), null, Audio455292.this, audioService.getClass());
					startService(msgIntent);
				} else {
					if (playlist != null) {
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recycler.getAdapter();
						if (adapter != null) {
							adapter.notifyDataSetChanged();
						}
					} else {
						Toast.makeText(Audio455292.this, R.string.error_no_playlist, Toast.LENGTH_LONG)
								.show();
					}
				}
			} else if (id == R.id.indicator_shuffle) {
				// toggle shuffle mode
				Playlist.ShuffleMode mode = getShuffleMode();
				// Any mode other than SEQUENTIAL switches back to SEQUENTIAL.
				if (mode == Playlist.ShuffleMode.SEQUENTIAL) {
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
				} else {
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
				}
			} else if (id == R.id.indicator_repeat) {
				// toggle repeat mode
				Playlist.RepeatMode mode = getRepeatMode();
				// Cycles OFF, ONE_TRACK, ALL_TRACKS, then OFF again, with a toast for each step.
				switch (mode) {
					case OFF:
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
						break;
					case ONE_TRACK:
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
						break;
					case ALL_TRACKS:
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					default:
						break;
				}
			}
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// The item id carries the track position and the group id the action, matching how
		// onTrackContextMenu adds entries.
		int position = item.getItemId();
		boolean refresh = false;

		// An id of -1 is not a track entry and goes to the superclass.
		if (position != -1) {
			int group = item.getGroupId();
			switch (group) {
				case 1:
					if (ringtoneEnabled) {
						// Write-settings access is checked first; with it, setSoundWithPermission
						// goes on to storage access, and without it the user is sent to the
						// settings screen with the request kept pending.
						if (canWriteSettings()) {
							setSoundWithPermission(1, position);
						} else {
							requestWriteSettingsPermission(1, position);
						}
						return true;
					}
					break;
				case 2:
					if (notificationEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(2, position);
						} else {
							requestWriteSettingsPermission(2, position);
						}
						return true;
					}
					break;
				case 3:
					if (alarmEnabled) {
						if (canWriteSettings()) {
							setSoundWithPermission(3, position);
						} else {
							requestWriteSettingsPermission(3, position);
						}
						return true;
					}
					break;
				case 4:
					if (shareEnabled) {
						Intent msgIntent = null;
						if (playlist != null) {
							AudioItem audioItem = playlist.getItem(position);
							if (audioItem != null) {
								String message = describeItem(audioItem);
								// An item with nothing to describe is shared as the listening_to
								// text with the app name.
								if (message.length() == 0)
									message = getString(R.string.listening_to, AppLabels.getAppName(this, appLabelRes));
								msgIntent = new Intent(Intent.ACTION_SEND);
								msgIntent.setType("text/plain");
								msgIntent.putExtra(Intent.EXTRA_TEXT, message);
							} else
								Toast.makeText(Audio455292.this,
											   R.string.error_could_not_get_selected_item,
											   Toast.LENGTH_LONG).show();
						} else
							Toast.makeText(Audio455292.this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();

						if (msgIntent != null) {
							this.startActivity(msgIntent);
							return true;
						}
					}
					break;
				case 6:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// Storing the item and showing the progress dialog is all that happens
							// here; onPrepareDialog starts the fetch.
							trackInfoItem = audioItem;
							Audio455292.this.showDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
					return true;
				case 11:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						// Live streams and items that are not downloadable fall through to the
						// break.
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Request codes from IdGenerator keep the two PendingIntents built
							// here from matching each other or earlier ones.
							int requestCode = IdGenerator.next();
							Playlist list = playlist;
							String title = audioItem.title;
							// This intent plays the chosen position in AudioService and carries
							// the playlist id, the manager action prefix, the title and a
							// PendingIntent that reloads PLAYLIST_FILE; wrapped as a
							// PendingIntent, it goes to the cache service as the autoplay intent.
							Intent playIntent
									= new Intent("com.mivorio.dev686881.app882025.audio.action.PLAY",
												 null,
												 Audio455292.this,
												 AudioService.class);
							playIntent.putExtra("com.mivorio.dev686881.app882025.extra.TRACK_INDEX", position);
							playIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYER_TYPE", 0);
							if (list != null)
								playIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYLIST_ID", list.id);
							playIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYLIST_MANAGER_PREFIX",
												Audio455292_PlaylistManager.getActionBase());
							if (title != null && !title.isEmpty())
								playIntent.putExtra("com.mivorio.dev686881.app882025.extra.TITLE", title);
							Intent loadIntent
									= Audio455292_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE);
							playIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYLIST_LOAD_INTENT",
												PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
							PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
							if (autoplayIntent != null) {
								// With the cache service bound the download starts directly;
								// otherwise a DOWNLOAD intent starts the service with the same URL
								// and autoplay intent.
								if (cacheService != null)
									cacheService.startDownload(audioItem.url, false, true, autoplayIntent);
								else {
									Intent msgIntent
											=
											new Intent("com.mivorio.dev686881.app882025.AudioCache.action.DOWNLOAD",
													   null,
													   getApplicationContext(),
													   AudioCacheService.class);
									msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI",
													   audioItem.url);
									msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY",
													   true);
									msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY_INTENT",
													   autoplayIntent);
									startService(msgIntent);
								}
							} else {
								Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG)
										.show();
								return true;
							}
							getEventName();
							getActivityTitleForAnalytics();
							return true;
						}
					}
					break;
				case 12:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
							// Same routing as above, without autoplay.
							if (cacheService != null)
								cacheService.downloadFile(audioItem.url);
							else {
								Intent msgIntent
										=
										new Intent("com.mivorio.dev686881.app882025.AudioCache.action.DOWNLOAD",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);
								msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI",
												   audioItem.url);
								msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.AUTOPLAY",
												   false);
								startService(msgIntent);
							}
							return true;
						}
					}
					break;
				case 13:
					// Cancelling needs a bound cache service; there is no intent fallback.
					if (playlist != null && cacheService != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							cacheService.cancelDownload(audioItem.url);
							return true;
						}
					}
					break;
				case 14:
				case 15:
					// Both groups play the chosen track.
					playTrack(position);
					getEventName();
					getActivityTitleForAnalytics();
					return true;
				case 16:
					// Pause acts only when this playlist is the service's and the position is its
					// current track; auto-resume is turned off first.
					if (audioService != null && playlist != null) {
						boolean linkedPlaylistPlaying = playlist.isLinkedTo(audioService.getPlaylist());
						if (linkedPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.trackState = 0;
							audioService.setAutoResume(false);
							Intent msgIntent
									= new Intent(audioService.getPauseAction(), null, Audio455292.this, audioService.getClass());
							startService(msgIntent);
							return true;
						}
					}
					break;
				case 17:
					// Stop, under the same condition as pause.
					if (audioService != null && playlist != null) {
						boolean linkedPlaylistPlaying = playlist.isLinkedTo(audioService.getPlaylist());
						if (linkedPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.trackState = 0;
							audioService.setAutoResume(false);
							Intent msgIntent
									= new Intent(audioService.getStopAction(), null, Audio455292.this, audioService.getClass());
							startService(msgIntent);
							return true;
						}
					}
					break;
				case 18:
					// Rewind: on an active list the current track is sought to 0 and its stored
					// progress reset; for any other track only the stored progress is reset, which
					// needs the cache service.
					if (audioService != null && playlist != null) {
						boolean linkedPlaylistPlaying = playlist.isLinkedTo(audioService.getPlaylist());
						if (linkedPlaylistPlaying && playlist.isCurrentIndex(position)) {
							audioService.trackState = 0;
							audioService.setAutoResume(false);
							audioService.seekTo(0);
							if (cacheService != null)
								cacheService.setItemProgress(playlist.getLocation(
										position), 0);
							refresh = true;
						} else {
							if (cacheService != null) {
								cacheService.setItemProgress(playlist.getLocation(
										position), 0);
								refresh = true;
							}
						}
						if (refresh) {
							RecyclerView.Adapter adapter = recycler.getAdapter();
							if (adapter != null) {
								adapter.notifyDataSetChanged();
								return true;
							}
						}
					}
					break;
				case 19:
					if (playlist != null) {
						AudioItem audioItem = playlist.getItem(position);
						if (audioItem != null) {
							// With the cache service bound the file is deleted directly, otherwise
							// through a DELETE intent.
							if (cacheService != null)
								cacheService.deleteCachedFile(audioItem.url);
							else {
								Intent msgIntent
										=
										new Intent("com.mivorio.dev686881.app882025.AudioCache.action.DELETE",
												   null,
												   getApplicationContext(),
												   AudioCacheService.class);
								msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.FROM_URI",
												   audioItem.url);
								startService(msgIntent);
							}
							return true;
						}
					}
					break;
				default:
					return super.onContextItemSelected(item);
			}
		} else {
			return super.onContextItemSelected(item);
		}
		// Groups that break out, for a disabled feature or a missing item, still report the
		// selection as handled.
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		boolean gettingTrackInfo = false;

		// Fetched before anything can register a receiver.
		broadcastManager = LocalBroadcastManager.getInstance(this);
		setToolbarTitle(R.string.Audio455292_activity_title);

		// The control bar is inflated into the stub; a failed inflate hides the stub.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null) {
			stub.setLayoutResource(R.layout.music_controls);
			// With View.NO_ID the inflated layout keeps the id of its own root.
			stub.setInflatedId(View.NO_ID);
			if (stub.inflate() == null)
				stub.setVisibility(View.GONE);
		}
		if (playButton == null) {
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null) {
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null) {
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null) {
			pauseButton.setOnClickListener(this);
		}
		ImageButton button = (ImageButton) findViewById(R.id.prev);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.next);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (button != null)
			button.setOnClickListener(this);
		button = (ImageButton) findViewById(R.id.indicator_repeat);
		if (button != null)
			button.setOnClickListener(this);
		// Other methods call recycler.getAdapter() on this view directly, so the layout must
		// contain it.
		recycler = (RecyclerView) findViewById(R.id.recycler);
		recycler.setHasFixedSize(true);
		layoutManager = new LinearLayoutManager(this);
		recycler.setLayoutManager(layoutManager);
		if (appLabelRes == -1)
			appLabelRes = AppLabels.getAppNameRes(this);
		// get state when we we're last destroyed
		if (savedInstanceState != null) {
			// Restores the info dialog text, pending fetch, title text, refresh flags and
			// expandability from the previous instance.
			showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
			// gettingTrackInfo is true when the info dialog was showing or a fetch was pending.
			gettingTrackInfo = showingTrackInfo;
			lastBadHtml = savedInstanceState.getString("LastBad7Html");
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
			if (trackInfoItem != null)
				gettingTrackInfo = true;
			infoTitle = savedInstanceState.getString("TrackInfoTitle");
			infoAlbum = savedInstanceState.getString("TrackInfoAlbum");
			infoArtist = savedInstanceState.getString("TrackInfoArtist");
			infoYear = savedInstanceState.getString("TrackInfoYear");
			infoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
			infoDescription = savedInstanceState.getString("TrackInfoDescription");
			infoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
			statusText = savedInstanceState.getString("StatusText");
			if (statusText != null)
				setTrackTitle(statusText);

			progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
			refreshPending = savedInstanceState.getBoolean("NeedRefreshAction");
			playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
		}

		Intent intent = getIntent();
		if (intent != null) {
			// get any autoplay request
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
		}
		playFirstPending = false;

		// With the manager idle, an expandable playlist is requested asynchronously and a fixed
		// one is built from the resource arrays right away. While the manager is loading, only the
		// flags are set on a fresh start, and the refresh animation starts if it is expanding.
		if (!Audio455292_PlaylistManager.isLoading(this)) {
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio455292_track_types, R.array.Audio455292_track_files);
			if (playlistExpandable) {
				refreshPending = true;
				// With no track info dialog showing or pending, a cached playlist up to one day
				// old is accepted. Otherwise a max age of 0 is passed.
				loadPlaylist((!showingTrackInfo && !gettingTrackInfo) ? DateUtils.DAY_IN_MILLIS : 0L);
			} else {
				Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
				builder.playlistPath = "Audio455292/playlist_882025_686881_455292";
				Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this,
						  R.array.Audio455292_track_files,
						  R.array.Audio455292_track_titles,
						  R.array.Audio455292_track_descriptions,
						  R.array.Audio455292_track_types);
				resourceBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
				// The stored modes are applied to the built list.
				resourceBuilder.shuffleMode = getShuffleMode();
				resourceBuilder.repeatMode = getRepeatMode();
				resourceBuilder.ownerClass = getClass().getName();
				playlist = resourceBuilder.build();
				refreshList();
			}
		} else {
			// After recreation the restored flags are kept.
			if (savedInstanceState == null) {
				refreshPending = playlistExpandable
								 = Playlist.isExpandable(this, R.array.Audio455292_track_types, R.array.Audio455292_track_files);
			}
			if (Audio455292_PlaylistManager.isExpanding(this)) {
				startRefreshAnimation();
			}
		}
		// make sure volume is associated with audio player
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		// add a content ad
		AdManager.loadContentAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
		// get current screen rotation
		Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null) {
			lastRotation = display.getRotation();
		}
		// 0xffffffff is the sentinel meaning the colours come from the toolbar theme.
		applyToolbarTheme(0xffffffff);
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// Managed dialogs are created once and reused until removeDialog, which makes this run
		// again; the info dialog's view is kept in trackInfoView for onPrepareDialog to fill.
		switch (id) {
			case DIALOG_TRACK_INFO:
				LayoutInflater factory = LayoutInflater.from(this);
				trackInfoView = factory.inflate(R.layout.audio_track_info, null);

				return new AlertDialog.Builder(this)
						.setCancelable(true)
						.setView(trackInfoView)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								showingTrackInfo = false;
							}
						}).setOnCancelListener(new DialogInterface.OnCancelListener() {
							public void onCancel(DialogInterface dialog) {
								showingTrackInfo = false;
							}
						})
						.create();
			case DIALOG_TRACK_INFO_PROGRESS:
				// Cancelling this indeterminate dialog stops a running fetch and clears its state.
				ProgressDialog infoDialog = new ProgressDialog(this);
				infoDialog.setMessage(getString(R.string.getting_track_info));
				infoDialog.setIndeterminate(true);
				infoDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
					public void onCancel(DialogInterface dialog) {
						// Without a running task a cancel only dismisses the dialog.
						if (infoTask != null) {
							infoTask.cancel(true);
							infoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_TRACK_INFO_PROGRESS);
						}
					}
				});
				return infoDialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.audio_list_options_menu, menu);
		// Share is forced into the toolbar when enabled and removed otherwise.
		if (shareMenuEnabled) {
			MenuItem item = menu.findItem(R.id.share);
			if (item != null) {
				item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (item != null) {
					item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					item.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		} else
			menu.removeItem(R.id.share);
		// The refresh item stays only while refreshPending is set; an animation asked for before
		// the menu existed starts now.
		if (refreshPending) {
			refreshItem = menu.findItem(R.id.refresh);
			if (progressPending) {
				startRefreshAnimation();
			}
		} else {
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		// Superclass overload that also takes the inflater.
		return super.onCreateOptionsMenu(inflater, menu, false);
	}

	// -------------------------------------------------------------------------------
	// optional overrides
	// -------------------------------------------------------------------------------

	@Override
	public void onDelayedAdLoad() {
		super.onDelayedAdLoad();
		AdManager.loadContentAd(Audio455292.this,
					(LinearLayout) findViewById(R.id.contentAdLayout));
	}

	@Override
	protected void onDestroy() {
		// Cancels any info fetch and drops the player reference; the services were already unbound
		// by onStop.
		if (infoTask != null) {
			infoTask.cancel(true);
			infoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		int id = item.getItemId();
		boolean result = false;
		if (id == R.id.goto_current_track) {
			// Scrolls to the current track, or reports that there is none.
			if (playlist != null && playlist.isValidIndex(playlist.getCurrentIndex()))
				layoutManager.scrollToPosition(playlist.getCurrentIndex());
			else
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
			result = true;
		} else if (id == R.id.refresh) {
			// refresh
			savePreferences();
			// Refresh saves the list position, then asks the manager to rebuild and save the
			// playlist.
			expandPlaylist();
			getEventName();
			getActivityTitleForAnalytics();
			result = true;
		} else if (id == R.id.shuffle_mode_off) {
			// The shuffle entries leave result false, so the superclass also receives them.
			setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
		} else if (id == R.id.shuffle_mode_on) {
			setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
		} else if (id == R.id.repeat_mode_off) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.OFF, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_single) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
				result = true;
			}
		} else if (id == R.id.repeat_mode_all) {
			if (playlist != null) {
				setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
				result = true;
			}
		} else if (id == R.id.share) {
			String title = "";

			// Sharing prefers the service's now-playing text, skipped when it is no_track,
			// followed by the current item's URL when shareable.
			if (audioService != null && audioService.isTrackLoaded()) {
				String playTitle = audioService.getNowPlayingText();
				if (playTitle != null && playTitle.length() > 0 && !playTitle.equals(getString(R.string.no_track)))
					title = getString(R.string.listening_to, playTitle);
				AudioItem currentItem = audioService.getCurrentItem();
				if (currentItem != null && currentItem.hasShareableUrl()) {
					if (title.length() > 0)
						title += " ";
					title += currentItem.url;
				}
			} else if (playlist != null && playlist
					.getCurrentIndex() != -1) {
				// Otherwise the local current item is described; with neither, the app-name text
				// is shared.
				title = describeItem(playlist.getCurrentItem());
			}
			if (title.length() == 0)
				title = getString(R.string.listening_to, AppLabels.getAppName(this, appLabelRes));

			Intent msg = new Intent(Intent.ACTION_SEND);
			msg.setType("text/plain");
			msg.putExtra(Intent.EXTRA_TEXT, title);
			startActivity(msg);
			result = true;
		} else if (id == R.id.stop) {
			if (audioService != null) {
				Intent msgIntent
						= new Intent(audioService.getStopAction(), null, Audio455292.this, audioService.getClass());
				startService(msgIntent);
			}
			result = true;
		}
		// Unhandled ids go to the superclass.
		if (!result) {
			if (super.onOptionsItemSelected(item))
				return true;
		} else
			return true;

		return false;
	}

	@Override
	protected void onPause() {
		super.onPause();
		// save preferences while paused
		savePreferences();
		// Set again only by onRetainCustomNonConfigurationInstance.
		retainingInstance = false;
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		switch (id) {
			case DIALOG_TRACK_INFO:
				// Each section below, artist, album, year, stream status and description, shows
				// its heading, divider and text only when its field is non-empty and hides all
				// three otherwise.
				if (showingTrackInfo && trackInfoView != null) {
					// get the view objects
					TextView textLabel = (TextView) trackInfoView.findViewById(R.id.title_text);
					if (textLabel != null) {
						if (infoTitle != null && infoTitle.length() > 0) {
							textLabel.setText(infoTitle);
						} else {
							textLabel.setText(getString(R.string.track_has_no_title));
						}
					}
					{
						View heading =
								trackInfoView.findViewById(R.id.artist_heading);
						View headingLine =
								trackInfoView.findViewById(R.id.artist_line);
						textLabel = (TextView) trackInfoView.findViewById(R.id.artist_text);
						if (infoArtist != null
							&& infoArtist.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (headingLine != null)
								headingLine.setVisibility(View.VISIBLE);
							if (textLabel != null) {
								textLabel.setText(infoArtist);
								textLabel.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textLabel != null) {
								textLabel.setVisibility(View.GONE);
							}
						}
					}
					{
						View heading =
								trackInfoView.findViewById(R.id.album_heading);
						View headingLine =
								trackInfoView.findViewById(R.id.album_line);
						textLabel = (TextView) trackInfoView.findViewById(R.id.album_text);
						if (infoAlbum != null
							&& infoAlbum.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (headingLine != null)
								headingLine.setVisibility(View.VISIBLE);
							if (textLabel != null) {
								textLabel.setText(infoAlbum);
								textLabel.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textLabel != null) {
								textLabel.setVisibility(View.GONE);
							}
						}
					}
					{
						View heading =
								trackInfoView.findViewById(R.id.year_heading);
						View headingLine =
								trackInfoView.findViewById(R.id.year_line);
						textLabel = (TextView) trackInfoView.findViewById(R.id.year_text);
						if (infoYear != null
							&& infoYear.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (headingLine != null)
								headingLine.setVisibility(View.VISIBLE);
							if (textLabel != null) {
								textLabel.setText(infoYear);
								textLabel.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textLabel != null) {
								textLabel.setVisibility(View.GONE);
							}
						}
					}
					{
						View heading =
								trackInfoView.findViewById(R.id.shoutcast_heading);
						View headingLine =
								trackInfoView.findViewById(R.id.shoutcast_line);
						textLabel = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
						if (infoShoutcast != null
							&& infoShoutcast.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (headingLine != null)
								headingLine.setVisibility(View.VISIBLE);
							if (textLabel != null) {
								textLabel.setText(infoShoutcast);
								textLabel.setVisibility(View.VISIBLE);
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textLabel != null) {
								textLabel.setVisibility(View.GONE);
							}
						}
					}
					{
						View heading =
								trackInfoView.findViewById(R.id.description_heading);
						View headingLine =
								trackInfoView.findViewById(R.id.description_line);
						textLabel = (TextView) trackInfoView.findViewById(R.id.description_text);
						if (infoDescription != null
							&& infoDescription.length() > 0) {
							if (heading != null)
								heading.setVisibility(View.VISIBLE);
							if (headingLine != null)
								headingLine.setVisibility(View.VISIBLE);
							if (textLabel != null) {
								textLabel.setText(infoDescription);
								textLabel.setVisibility(View.VISIBLE);
								final ScrollView scroll =
										(ScrollView) trackInfoView.findViewById(R.id.scrollview);
								// request view scroll position
								if (scroll != null) {
									// Posted so the scroll runs after layout, when the content
									// height is known.
									scroll.post(new Runnable() {
										@Override
										public void run() {
											scroll.scrollTo(0, infoScrollY);
										}
									});
								}
							}
						} else {
							if (heading != null) {
								heading.setVisibility(View.GONE);
							}
							if (headingLine != null) {
								headingLine.setVisibility(View.GONE);
							}
							if (textLabel != null) {
								textLabel.setVisibility(View.GONE);
							}
						}
					}
				}
				break;
			case DIALOG_TRACK_INFO_PROGRESS:
				// Chooses the fetch by item kind: a live stream goes through UrlInfoCallback if
				// its URL is new, else empty info shows at once; an asset is opened from the app's
				// assets; any other item is read from its URL.
				final AudioItem item = trackInfoItem;
				if (item != null) {
					TrackInfoTask task;
					String url;
					String folder;

					if (item.type.isLiveStream()) {
						if (isNewHtml(item.url)) {
							trackInfoItem = item;
							task = new DialogCallbacks(
									new UrlInfoCallback(Audio455292.this, item));
							infoTask = task;
							task.execute(item.url);
						} else {
							showTrackInfo(item, TrackData.empty());
						}
					} else {
						trackInfoItem = item;
						ItemLoadCallback callback = new InfoCallback(Audio455292.this, item);
						if (item.isAsset()) {
							task = new AssetTrackInfoTask(callback);
							infoTask = task;
							try {
								// work with an asset resource file
								url = item.url;
								// Asset paths are relative to the playlist folder: folder "tracks"
								// and url "a.mp3" open "tracks/a.mp3"; a null or empty folder
								// leaves the URL as is.
								folder = playlist.folder;
								if (folder != null && !"".equals(folder))
									url = folder + "/" + url;
								task.execute(getAssets().openFd(url));
							} catch (IOException e) {
								// A missing asset clears the fetch state and reports the failure
								// on the UI thread.
								e.printStackTrace();
								infoTask = null;
								trackInfoItem = null;
								if (handler != null) {
									handler.post(new IoFailureRunnable(Audio455292.this, item));
								}
							}
						} else {
							task = new StreamTask(callback);
							infoTask = task;
							task.execute(item.url);
						}
					}
				} else {
					// No item to fetch: MissingTrackRunnable is posted instead.
					if (handler != null) {
						handler.post(new MissingTrackRunnable(Audio455292.this));
					}
				}
				break;
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu) {
		// Checks the submenu entry matching the stored mode; repeat defaults to the off entry.
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		// check the current shuffle mode
		if (shuffleItem != null) {
			SubMenu shuffleMenu = shuffleItem.getSubMenu();
			if (shuffleMenu != null) {
				Playlist.ShuffleMode shuffleMode = getShuffleMode();
				int id = (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on);
				MenuItem shuffleModeItem = shuffleMenu.findItem(id);
				if (shuffleModeItem != null)
					shuffleModeItem.setChecked(true);
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null) {
			SubMenu repeatMenu = repeatItem.getSubMenu();
			if (repeatMenu != null) {
				Playlist.RepeatMode repeatMode = getRepeatMode();
				int id = R.id.repeat_mode_off;
				switch (repeatMode) {
					case ONE_TRACK:
						id = R.id.repeat_mode_single;
						break;
					case ALL_TRACKS:
						id = R.id.repeat_mode_all;
						break;
				}
				MenuItem repeatModeItem = repeatMenu.findItem(id);
				if (repeatModeItem != null)
					repeatModeItem.setChecked(true);
			}
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
		// Request codes equal the sound types from setSoundWithPermission; a grant applies that
		// sound to the pending track.
		switch (requestCode) {
			case RINGTONE_REQUEST:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			case NOTIFICATION_REQUEST:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			case ALARM_REQUEST:
				if (grantResults.length > 0
					&& grantResults[0] == PackageManager.PERMISSION_GRANTED) {
					setRingtone(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			default:
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
		}
		// Pending values are cleared whatever the result, unrelated request codes included.
		pendingPermissionRequest = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		// Only expandable playlists react: an EXPANDED status from the manager triggers a fresh
		// expand, SAVED a load, and other statuses nothing.
		if (playlistExpandable) {
			AdManager.reset();
			PlaylistStatus status = Audio455292_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
				expandPlaylist();
			else {
				if (status == PlaylistStatus.SAVED) {
					// Same one-day limit as in onCreate.
					loadPlaylist(DateUtils.DAY_IN_MILLIS);
				}
			}
		}
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		super.onRestoreInstanceState(savedInstanceState);
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public Object onRetainCustomNonConfigurationInstance() {
		retainingInstance = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	@Override
	public void onSaveInstanceState(Bundle savedInstanceState) {
		super.onSaveInstanceState(savedInstanceState);
		// Stored only while a fetch is pending; onCreate treats its presence as a fetch to resume.
		if (trackInfoItem != null)
			savedInstanceState.putParcelable("GettingTrackInfo", trackInfoItem);
		savedInstanceState.putString("LastBad7Html", lastBadHtml);
		savedInstanceState.putBoolean("ShowingTrackInfo", showingTrackInfo);
		// The live scroll offset is read only while the dialog shows.
		if (showingTrackInfo && trackInfoView != null) {
			View view = trackInfoView.findViewById(R.id.scrollview);
			if (view != null) {
				infoScrollY = view.getScrollY();
				savedInstanceState.putInt("TrackInfoScrollY", infoScrollY);
			}
		}
		savedInstanceState.putString("TrackInfoTitle", infoTitle);
		savedInstanceState.putString("TrackInfoAlbum", infoAlbum);
		savedInstanceState.putString("TrackInfoArtist", infoArtist);
		savedInstanceState.putString("TrackInfoYear", infoYear);
		savedInstanceState.putString("TrackInfoShoutcast", infoShoutcast);
		savedInstanceState.putString("TrackInfoDescription", infoDescription);
		savedInstanceState.putBoolean("StartProgressWhenActionReady", progressPending);
		savedInstanceState.putBoolean("NeedRefreshAction", refreshPending);
		savedInstanceState.putBoolean("PlaylistIsExpandable", playlistExpandable);
		savedInstanceState.putString("StatusText", statusText);
	}

	@Override
	protected void onStart() {
		super.onStart();
		// get the player type preference
		playerType = PodcastPreferences.getPlayerType(this);

		// bind to player
		if (!serviceBound && !serviceBinding) {
			// The player is bound with a START action and player type 0; onServiceConnected then
			// reconciles playlists. The controls are updated at the end of onStart and show the
			// inactive state until the player connects.
			serviceBinding = true;
			Intent msgIntent
					= new Intent("com.mivorio.dev686881.app882025.audio.action.START",
								 null,
								 Audio455292.this,
								 AudioService.class);
			msgIntent.putExtra("com.mivorio.dev686881.app882025.extra.PLAYER_TYPE", 0);
			bindService(msgIntent, playerConnection, Context.BIND_AUTO_CREATE);
		}
		// cacheBound takes bindService's return, so a failed bind is tried again on the next
		// start.
		if (!cacheBound)
			cacheBound = bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
		// Register receivers if not already registered
		if (audioReceiver == null) {
			// Player broadcasts, handled by AudioServiceReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev686881.app882025.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev686881.app882025.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev686881.app882025.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev686881.app882025.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioReceiver = new AudioServiceReceiver();
			if (audioReceiver != null)
				broadcastManager.registerReceiver(audioReceiver, filter);
		}
		if (ringtoneReceiver == null) {
			IntentFilter filter = new IntentFilter(RINGTONE_SET_BROADCAST);
			filter.addAction(ERROR_BROADCAST);
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
				broadcastManager.registerReceiver(ringtoneReceiver, filter);
		}
		if (playlistReceiver == null) {
			// Playlist manager results, handled by PlaylistManagerReceiver.
			IntentFilter filter = new IntentFilter("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
				broadcastManager.registerReceiver(playlistReceiver, filter);
		}

		// update everything
		updateControls();
	}

	@Override
	protected void onStop() {
		super.onStop();
		// An expandable playlist is saved unless the manager is already saving.
		if (playlistExpandable && !Audio455292_PlaylistManager.isSaving(this))
			savePlaylist();
		if (cacheStateTask != null) {
			cacheStateTask.cancel(true);
			cacheStateTask = null;
		}
		// Unbinding also covers a bind that has not connected yet.
		if (serviceBound || serviceBinding) {
			unbindService(playerConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (cacheBound) {
			unbindService(cacheConnection);
			cacheBound = false;
			cacheService = null;
		}
		if (audioReceiver != null) {
			broadcastManager.unregisterReceiver(audioReceiver);
			audioReceiver = null;
		}
		if (ringtoneReceiver != null) {
			broadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null) {
			broadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// Cached views are dropped so the next start looks them up again.
		titleView = null;
		seekBar = null;
		stopRefreshAnimation();
	}

	// save the user's place in case we stop later
	private void savePreferences() {
		int index = 0;
		if (layoutManager != null) {
			// -1, when no row is fully visible, is stored as 0.
			index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == -1)
				index = 0;
			SharedPreferences prefs = getPreferences(Context.MODE_PRIVATE);
			if (prefs != null) {
				SharedPreferences.Editor editor = prefs.edit();
				if (editor != null) {
					// view settings
					editor.putInt(PREFS_LIST_INDEX, index);
					// Player state name and current index are saved only when a playlist exists.
					if (playlist != null) {
						editor.putString(PREFS_PLAYER_STATE,
										 playlist.playerState.name());
						editor.putInt(PREFS_CURRENT_TRACK, playlist.getCurrentIndex());
					}
					// commit changes
					editor.commit();
				}
			}
		}
	}

	/**
	 * Sets the primary colour from the given swatch, or from the toolbar theme on the sentinel.
	 * The secondary colour is derived from the theme and falls back to primary. Play, pause, prev,
	 * next and the time labels use primary; the shuffle and repeat indicators are painted by their
	 * stored modes.
	 */
	private void applyToolbarTheme(int swatchColor) {
		// determine the color scheme to use
		if (swatchColor == 0xffffffff) {
			// Without a toolbar theme attribute primaryColor keeps its previous value.
			int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
			if (themeId != 0) {
				swatchColor = ThemeUtils.getPrimaryTextColor(
						ThemeUtils.loadTheme(this, themeId));
				primaryColor = swatchColor;
			}
		} else
			primaryColor = swatchColor;
		// Secondary starts as primary; the theme's secondary text colour then replaces it, with
		// primary passed as the fallback.
		secondaryColor = primaryColor;
		// get a secondary color
		int themeId = ThemeUtils.resolveResourceId(this, R.attr.toolbar_theme);
		if (themeId != 0) {
			secondaryColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.loadTheme(this, themeId), primaryColor);
		}
		ImageView view = (ImageView) findViewById(R.id.play);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.pause);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		TextView text = (TextView) findViewById(R.id.track_title);
		if (text != null)
			text.setTextColor(primaryColor);
		text = (TextView) findViewById(R.id.time_current);
		if (text != null)
			text.setTextColor(primaryColor);
		view = (ImageView) findViewById(R.id.prev);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		view = (ImageView) findViewById(R.id.next);
		if (view != null)
			view.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		updateShuffleIndicator(getShuffleMode());
		updateRepeatIndicator(getRepeatMode());
		text = (TextView) findViewById(R.id.time_total);
		if (text != null)
			text.setTextColor(primaryColor);
	}

	@Override
	protected void onToolbarSwatchReady(int swatchColor, int textColor) {
		// The sentinel swatch leaves the control bar background as it is; the text colour is
		// applied either way, and as the sentinel it falls back to the theme.
		if (swatchColor != 0xffffffff) {
			toolbarColor = swatchColor;
			LinearLayout view = (LinearLayout) findViewById(R.id.music_controls);
			if (view != null)
				view.setBackgroundColor(toolbarColor);
		}
		applyToolbarTheme(textColor);
	}

	@Override
	protected void onUserLeaveHint() {
	}

	@Override
	protected void setContentView() {
		setContentView(R.layout.audio_main);
	}

	@Override
	public void onTrackClick(int position) {
		// Negative positions are ignored.
		if (position < 0)
			return;

		playTrack(position);
		getEventName();
		getActivityTitleForAnalytics();
	}

	@Override
	public void onTrackContextMenu(ContextMenu menu, int position) {
		// Each entry uses its action as group and the track position as item id, as
		// onContextItemSelected expects; the info entry needs a readable item and the ringtone
		// entry a phone.
		if (playlist != null && playlist.isValidIndex(position)) {
			AudioItem item = playlist.getItem(position);
			if (item != null) {
				menu.setHeaderTitle(item.title);
				menu.add(6,
						 position,
						 0,
						 R.string.audio_context_menu_track_info);
			} else
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			// see if menu items should show
			if (ringtoneEnabled && hasPhone()) {
				menu.add(1,
						 position,
						 0,
						 R.string.audio_context_menu_ringtone);
			}
			if (notificationEnabled) {
				menu.add(2,
						 position,
						 0,
						 R.string.audio_context_menu_notification_sound);
			}
			if (alarmEnabled) {
				menu.add(3,
						 position,
						 0,
						 R.string.audio_context_menu_alarm_sound);
			}
			if (shareEnabled) {
				menu.add(4,
						 position,
						 0,
						 R.string.audio_context_menu_share);
			}
		}
	}

	// --------------------------------------------------------------------------------
	// convenience methods
	// --------------------------------------------------------------------------------
	private void playTrack(int index) {
		// get track at index
		if (playlist != null)
			playlist.setCurrentIndex(index);
		// The local current index moves even when nothing is played; the item is read from the
		// adapter, so the adapter must hold this playlist.
		RecyclerView.Adapter adapter = recycler.getAdapter();
		AudioItem item = (adapter != null ?
						  (AudioItem) ((TrackListAdapter) adapter).getItem(index) : null);
		// Playing needs both an item at the index and a bound player; the service is given this
		// playlist with auto-resume off.
		if (item != null && audioService != null) {
			audioService.setPlaylist(playlist);
			audioService.trackState = 0;
			audioService.setAutoResume(false);
			// send a control message to the service to play track at index
			Intent playIntent = new Intent(audioService.getPlayAction(), null,
										   Audio455292.this, audioService.getClass());
			playIntent.putExtra("com.mivorio.dev686881.app882025.extra.TRACK_INDEX", index);
			startService(playIntent);
			// Dropping titleView makes the next setTrackTitle look it up again.
			titleView = null;
			// make sure we're bound to the service
			if (!serviceBound) {
				// The play intent doubles as the binding intent when the player is not bound yet;
				// the connection then updates the controls.
				serviceBinding = true;
				bindService(playIntent, playerConnection, Context.BIND_AUTO_CREATE);
			} else
				updateControls();
		}
	}

	private void setCurrentTime(String currentTime) {
		if (currentTimeView == null)
			currentTimeView = (TextView) findViewById(R.id.time_current);
		if (currentTimeView != null)
			currentTimeView.setText(currentTime);
	}

	/**
	 * Returns "audio_event".
	 */
	private static String getEventName() {
		return "Audio".toLowerCase() + "_event";
	}

	/**
	 * Any other type throws IllegalArgumentException.
	 */
	private String getSoundTypeName(int type) {
		String name = null;

		switch (type) {
			case RingtoneManager.TYPE_ALARM:
				name = getString(R.string.alarm_sound);
				break;
			case RingtoneManager.TYPE_NOTIFICATION:
				name = getString(R.string.notification_sound);
				break;
			case RingtoneManager.TYPE_RINGTONE:
				name = getString(R.string.ringtone);
				break;
			default:
				throw new IllegalArgumentException("Invalid type: " + type);
		}
		return name;
	}

	private void setTrackTitle(String title) {
		// statusText is updated even when the view is missing, so saved state and the no_track
		// checks see the latest text.
		statusText = title;
		if (titleView == null)
			titleView = (TextView) findViewById(R.id.track_title);
		if (titleView != null) {
			titleView.setText(title);
		}
	}

	// --------------------------------------------------------------------------------
	// playlist manager helper methods
	// --------------------------------------------------------------------------------
	private void expandPlaylist() {
		// The manager receives a template playlist plus the resource array ids, builds the full
		// list and saves it to PLAYLIST_FILE; its PLAYLIST_EXPANDED broadcast or an
		// ERROR_EXPANDING error stops the animation started here.
		Intent msgIntent
				=
				new Intent("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.EXPAND", null,
						   getApplicationContext(), Audio455292_PlaylistManager.class);
		// setup the original playlist (or its equivalent)
		Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
		builder.playlistPath = "Audio455292/playlist_882025_686881_455292";
		builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
		builder.shuffleMode = getShuffleMode();
		builder.repeatMode = getRepeatMode();
		builder.ownerClass = getClass().getName();
		Playlist tempList = builder.build();
		// The template goes through the manager's shared slot and must be set before the service
		// starts.
		Audio455292_PlaylistManager.setSharedPlaylist(tempList);
		// Put the resource IDs to extras
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILES_RES_ID", R.array.Audio455292_track_files);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio455292_track_titles);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio455292_track_descriptions);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio455292_track_types);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		// start the service
		startService(msgIntent);
		startRefreshAnimation();
	}

	private void refreshList() {
		// Nothing to do before onCreate has set up the recycler.
		if (recycler == null) {
			return;
		}
		// The adapter is created once; later calls only swap its playlist.
		if (recycler.getAdapter() == null) {
			recycler.setAdapter
					(new TrackListAdapter
							(this, this, this, playlist, R.layout.audio_list_row_audio455292));
		} else {
			// update list contents
			RecyclerView.Adapter adapter = recycler.getAdapter();
			if (adapter != null)
				((TrackListAdapter) adapter).setPlaylist(playlist);
		}
		// Scrolls to the list index saved by savePreferences, 0 by default.
		SharedPreferences pref = getPreferences(Context.MODE_PRIVATE);
		if (pref != null) {
			int index = pref.getInt(PREFS_LIST_INDEX, 0);
			if (layoutManager != null)
				layoutManager.scrollToPosition(index);
		}
		if (playlist != null && audioService != null) {
			// A queued autoplay track starts when the player is stopped, or paused on a different
			// playlist; a player that is playing, or paused on this list, is left alone. The
			// request is consumed either way.
			if (autoPlayTrack >= 0) {
				boolean linkedPlaylistPlaying = playlist.isLinkedTo(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(autoPlayTrack);
				} else {
					if (audioService.isPaused() && !linkedPlaylistPlaying)
						playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				playFirstPending = false;
			} else if (playFirstPending) {
				boolean linkedPlaylistPlaying = playlist.isLinkedTo(audioService.getPlaylist());

				if (audioService.isStopped()) {
					playTrack(0);
				} else {
					if (audioService.isPaused() && !linkedPlaylistPlaying)
						playTrack(0);
				}
				playFirstPending = false;
			}
		}
	}

	private SharedPreferences getPrefs() {
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

	private Playlist.RepeatMode getRepeatMode() {
		// The stored name wins, with OFF as the default when the key is missing; the playlist and
		// service fallbacks apply only when no preference file is returned. valueOf throws on a
		// name matching no constant.
		SharedPreferences prefs = getPrefs();
		Playlist.RepeatMode mode = null;
		if (prefs != null) {
			mode = Playlist.RepeatMode.valueOf(prefs.getString(PREFS_REPEAT_MODE,
															   Playlist.RepeatMode.OFF.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.repeatMode;
			else if (audioService != null) {
				mode = audioService.getRepeatMode();
			} else
				mode = Playlist.RepeatMode.OFF;
		}

		return mode;
	}

	private Playlist.ShuffleMode getShuffleMode() {
		// Same lookup for shuffle, defaulting to SEQUENTIAL.
		SharedPreferences prefs = getPrefs();
		Playlist.ShuffleMode mode = null;
		if (prefs != null) {
			mode = Playlist.ShuffleMode.valueOf(prefs.getString(PREFS_PLAYLIST_MODE,
																Playlist.ShuffleMode.SEQUENTIAL.name()));
		}
		if (mode == null) {
			if (playlist != null)
				mode = playlist.shuffleMode;
			else if (audioService != null) {
				mode = audioService.getShuffleMode();
			} else
				mode = Playlist.ShuffleMode.SEQUENTIAL;
		}
		return mode;
	}

	private void savePlaylist() {
		// The playlist travels through the manager's shared slot, set before the SAVE request
		// starts.
		Intent msgIntent
				=
				new Intent("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.SAVE", null,
						   Audio455292.this, Audio455292_PlaylistManager.class);
		msgIntent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", PLAYLIST_FILE);
		Audio455292_PlaylistManager.setSharedPlaylist(playlist);
		// start the service
		startService(msgIntent);
	}

	private void stopBlink() {
		// Leaves the time visible after stopping; does nothing before the time view is looked up.
		if (blinkHelper != null) {
			if (currentTimeView != null) {
				blinkHelper.stop();
				currentTimeView.setVisibility(View.VISIBLE);
			}
		}
	}

	private boolean isPlaylistActive() {
		// True only when both exist and the local playlist is linked to the one the player holds.
		return (audioService != null && playlist != null && playlist.isLinkedTo(audioService.getPlaylist()));
	}

	private boolean canWriteSettings() {
		// Before API 23 there is no runtime grant for system settings, so access counts as
		// granted.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
			return Settings.System.canWrite(this);
		}
		return true;
	}

	private boolean hasPhone() {
		// A missing telephony service counts as a phone; only PHONE_TYPE_NONE counts as none.
		TelephonyManager telephony = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		return telephony == null || telephony.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
	}

	private void startRefreshAnimation() {
		// Before the menu exists the request is remembered in progressPending and started by
		// onCreateOptionsMenu.
		if (refreshItem != null) {
			MenuItemCompat.expandActionView(refreshItem);
			progressPending = false;
		} else
			progressPending = true;
	}

	// --------------------------------------------------------------------------------
	// progress animation helper methods
	// --------------------------------------------------------------------------------
	private void stopRefreshAnimation() {
		// Also clears a deferred start request.
		if (refreshItem != null) {
			MenuItemCompat.collapseActionView(refreshItem);
		}
		progressPending = false;
	}

	// --------------------------------------------------------------------------------
	// BroadcastReceiver class declarations
	// --------------------------------------------------------------------------------
	public class AudioCacheServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
		}
	}

	public class SetRingtoneReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (!RINGTONE_SET_BROADCAST.equals(action)) {
				ERROR_BROADCAST.equals(action);
			}
		}
	}

	public class PlaylistManagerReceiver extends BroadcastReceiver {
		void adoptPlaylist(Playlist sharedPlaylist) {
			// Hands a newly loaded list to the service. When the service's list is not identical
			// to the local one, the new list is taken only if linked to it, with the service's
			// current track carried over; the service's player state is copied across and the new
			// list becomes its active playlist.
			if (audioService != null && sharedPlaylist != null) {
				Playlist servicePlaylist = audioService
						.getPlaylist();

				if (servicePlaylist != null) {
					Playlist.prepare();
					// see if this is a refresh instead of a reload
					if (!servicePlaylist.isIdenticalTo(playlist)) {
						// reloading: only a linked playlist is taken over, keeping its position
						if (!servicePlaylist.isLinkedTo(sharedPlaylist))
							return;
						// Keeps the service's index when the item there is the one it is playing;
						// otherwise the playing item is searched in the new list, first as an
						// item, then by URL. Index 3 holding another item, with the playing item
						// at 5 in the new list, gives 5.
						int saveTrack = servicePlaylist.getCurrentIndex();
						if (saveTrack == -1 ||
							!AudioItem.sameItem
									(servicePlaylist.getItem(saveTrack),
									 audioService.getCurrentItem())) {
							AudioItem currentItem = audioService.getCurrentItem();
							saveTrack = (currentItem != null ?
										 sharedPlaylist.indexOfItem(currentItem) : -1);
							if (saveTrack == -1 && currentItem != null)
								saveTrack =
										sharedPlaylist.indexOfUrl(
												currentItem.url);
						}
						// No match leaves the new list's own current index.
						if (sharedPlaylist.isValidIndex(saveTrack)) {
							sharedPlaylist.setCurrentIndex(saveTrack);
						}
					}
					// use last playerState
					sharedPlaylist.playerState =
							audioService.getState();
				}
				// bump over as active playlist, and as local copy
				audioService.setPlaylist(sharedPlaylist);
				audioService.trackState = 0;
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String status = null;

			if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
				// current is decided before playlist is replaced: the service has no list, or its
				// list is linked to the old local one.
				boolean current = audioService != null &&
								  (audioService.getPlaylist() == null || audioService.getPlaylist().isLinkedTo(playlist));

				// Modes come from preferences and override whatever the loaded file held.
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist shared = Audio455292_PlaylistManager.getSharedPlaylist();
				if (shared != null) {
					playlist = shared;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					// save the playlist
					savePlaylist();
					// update calling playlist if on same list
					if (current) {
						// A service that was on this list gets the new instance.
						audioService.setPlaylist(playlist);
						audioService.
								trackState = 0;
					}
					updateControls();
					// A paused active player makes the time label blink.
					if (audioService != null && isPlaylistActive()) {
						if (audioService.getState() == AudioService.State.Paused) {
							if (blinkHelper != null)
								blinkHelper.start();
						}
					}
				}
			} else if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// Nothing stored, or too old: build it afresh.
				expandPlaylist();
			} else if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
				// Same adoption as a load, without saving here; the expand request already asked
				// the manager to save.
				boolean current = (audioService != null &&
								   (audioService.getPlaylist() == null || audioService.getPlaylist().isLinkedTo(playlist)));
				Playlist.RepeatMode currentRepeatMode = getRepeatMode();
				Playlist.ShuffleMode currentShuffleMode = getShuffleMode();
				Playlist shared = Audio455292_PlaylistManager.getSharedPlaylist();
				if (shared != null) {
					playlist = shared;
					playlist.repeatMode = currentRepeatMode;
					playlist.shuffleMode = currentShuffleMode;
					adoptPlaylist(playlist);
					refreshList();
					updateShuffleIndicator(getShuffleMode());
					updateRepeatIndicator(getRepeatMode());
					if (current) {
						audioService.setPlaylist(playlist);
						audioService.trackState = 0;
					}
				}
				stopRefreshAnimation();
			} else if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
			} else if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.ERROR".equals(action)) {
				// The status extra holds a PlaylistStatus name; only ERROR_EXPANDING acts, by
				// stopping the refresh animation.
				status = intent.getStringExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS");
				if (status != null) {
					PlaylistStatus statusValue = PlaylistStatus.valueOf(status);
					switch (statusValue) {
						case ERROR_SAVING:
						case ERROR_LOADING:
							break;
						case ERROR_EXPANDING:
							stopRefreshAnimation();
							break;
					}
				}
			}
		}
	}

	// --------------------------------------------------------------------------------
	// UI handler helper methods
	// --------------------------------------------------------------------------------

	public class AudioServiceReceiver extends BroadcastReceiver {
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			boolean refresh = false;

			// Broadcasts while another playlist is active are ignored.
			if (!isPlaylistActive())
				return;
			if ("com.mivorio.dev686881.app882025.broadcast.STATE_CHANGED".equals(action)) {
				// The state extra holds an AudioService.State name.
				String state = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.STATE");
				intent.getIntExtra("com.mivorio.dev686881.app882025.extra.PLAYER_TYPE", 0);
				AudioService.State playerState = AudioService.State.valueOf(state);
				switch (playerState) {
					// Preparing shows the new title and the pause button and resets the position.
					case Preparing:
						if (audioService != null)
							setTrackTitle(audioService.getNowPlayingText());
						updatePlayPauseButtons(true);
						stopBlink();
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						break;
					case Playing:
						updateControls();
						updatePlayPauseButtons(true);
						stopBlink();
						break;
					case Paused:
						updatePlayPauseButtons(false);
						if (blinkHelper != null)
							blinkHelper.start();
						break;
					// Stopped resets the position and clears a shown title, keeping the no_track
					// text.
					case Stopped:
						if (seekBar == null)
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						if (seekBar != null)
							seekBar.setProgress(0);
						setCurrentTime("0:00");
						updatePlayPauseButtons(false);
						stopBlink();
						if (statusText != null && !statusText.equals(getString(R.string.no_track)))
							setTrackTitle("");
						break;
					default:
						break;
				}
				refresh = true;
			} else if ("com.mivorio.dev686881.app882025.broadcast.POSITION_CHANGED".equals(action)) {
				int position;

				// Moves the bar and label to the broadcast position, 0 when the extra is missing.
				if (seekBar != null) {
					position = intent.getIntExtra("com.mivorio.dev686881.app882025.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTime(TimeFormatter.format(position));
				}
			} else if ("com.mivorio.dev686881.app882025.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
				String text = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.NOW_PLAYING_TEXT");
				// Empty text shows no_track; while the player is stopped and a title is shown, the
				// title is cleared instead.
				if (text == null || text.length() == 0)
					text = getString(R.string.no_track);
				else {
					if (audioService != null) {
						if (audioService.getState() == AudioService.State.Stopped) {
							if (statusText != null && !statusText.equals(getString(R.string.no_track)))
								text = "";
						}
					}
				}

				setTrackTitle(text);
			} else if ("com.mivorio.dev686881.app882025.broadcast.TRACK_CHANGED".equals(action)) {
			} else if ("com.mivorio.dev686881.app882025.broadcast.ERROR".equals(action)) {
				// Error messages replace the title text.
				String message = intent.getStringExtra("com.mivorio.dev686881.app882025.extra.ERROR_MESSAGE");
				if (message != null)
					setTrackTitle(message);
			}
			// Only state changes redraw the list.
			if (refresh) {
				RecyclerView.Adapter adapter = Audio455292.this.recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	// refreshes the cache state of every playlist item in the background
	final class CacheRefreshTask extends AsyncTask {
		@Override
		protected final Object doInBackground(Object[] params) {
			// Runs on a background thread and reads the activity's fields directly. With the
			// player bound it also updates playing states; without it, it only reconciles download
			// flags with the files on disk.
			Playlist list = playlist;
			boolean changed = false;
			if (list != null && cacheService != null) {
				boolean cacheEnabled = CacheSettings.isCacheEnabled();
				boolean autoDownload = CacheSettings.isAutoDownloadEnabled();
				if (audioService != null) {
					boolean linked = playlist.isLinkedTo(audioService.getPlaylist());
					// For an unlinked list the comparison against AudioItem.empty() does not
					// matter, since isCurrent is only acted on together with linked.
					AudioItem currentItem = linked ? audioService.getCurrentItem() : AudioItem.empty();
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							boolean isCurrent = item.matches(currentItem);
							if (cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								// Flagged as downloaded but caching is off or the file is gone:
								// clear the flag.
								if (cacheItem.downloaded) {
									if (!(cacheEnabled && isCachedFileAvailable(cacheItem.filePath))) {
										cacheService.setItemSaved(url, false);
										changed = true;
									}
								} else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
									if (cacheEnabled && isCachedFileAvailable(cacheItem.filePath))
										cacheService.setItemSaved(url, true);
									else
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									changed = true;
								}
								CacheItem.CacheState state = cacheItem.state;
								// Queued items start downloading when auto-download is on, unless
								// they are live streams or not downloadable.
								if (autoDownload && state == CacheItem.CacheState.QUEUED) {
									if (item.isDownloadable() && !item.type.isLiveStream())
										cacheService.downloadFile(item.url);
								} else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
										   && (!linked || !isCurrent)) {
									// Playing or streaming states left on items that are not the
									// player's current track become STOPPED.
									cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
									changed = true;
								}
							}
							// The current item mirrors the player: STREAMING or PLAYING while
							// playing, PAUSED while paused, unchanged otherwise.
							if (linked && isCurrent) {
								CacheItem.CacheState newState;
								if (audioService.isPlaying()) {
									if (audioService.isStreaming())
										newState = CacheItem.CacheState.STREAMING;
									else
										newState = CacheItem.CacheState.PLAYING;
								} else {
									if (!audioService.isPaused())
										continue;
									newState = CacheItem.CacheState.PAUSED;
								}
								cacheService.setItemStatus(url, newState);
								changed = true;
							}
						}
					}
				} else {
					// Player not bound: download flags only.
					int count = playlist.size();
					for (int i = 0; i < count && !isCancelled(); i++) {
						AudioItem item = playlist.getItem(i);
						if (item != null) {
							String url = item.url;
							if (cacheService.hasItem(url)) {
								CacheItem cacheItem = cacheService.getCacheItem(url);
								if (cacheItem.downloaded) {
									if (cacheEnabled && isCachedFileAvailable(cacheItem.filePath))
										continue;
									cacheService.setItemSaved(url, false);
								} else {
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
										continue;
									if (cacheEnabled && isCachedFileAvailable(cacheItem.filePath))
										cacheService.setItemSaved(url, true);
									else
										cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
								}
								changed = true;
							}
						}
					}
				}
			}
			return changed;
		}

		@Override
		protected final void onCancelled() {
		}

		@Override
		protected final void onPostExecute(Object result) {
			// Boxed result of doInBackground; a cancelled task or no change skips the redraw.
			Boolean changed = (Boolean) result;
			if (!isCancelled() && changed && recycler != null) {
				RecyclerView.Adapter adapter = recycler.getAdapter();
				if (adapter != null)
					adapter.notifyDataSetChanged();
			}
		}
	}

	/**
	 * Ids used with showDialog, removeDialog and onCreateDialog.
	 */
	final static int DIALOG_TRACK_INFO_PROGRESS = 3;
	final static int DIALOG_TRACK_INFO = 2;

	private ServiceConnection playerConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			// Once the binder arrives the controls are refreshed, and a paused active player
			// starts the blink.
			audioService = (AudioService) ((ServiceBinder) service).reference.get();
			serviceBound = true;

			// update controls for playlist
			updateControls();
			if (audioService != null && isPlaylistActive()) {
				if (audioService.getState()
						== AudioService.State.Paused) {
					if (blinkHelper != null)
						blinkHelper.start();
				}
			}
			// initialize player if necessary
			if (playlist != null && audioService != null) {
				Playlist serviceList = audioService.getPlaylist();
				// An empty service gets this list; a linked one replaces the local list so the
				// service's position and state show; an unrelated list is left in the service.
				if (serviceList == null || serviceList.size() == 0) {
					audioService.setPlaylist(playlist);
					audioService.trackState = 0;
					audioService.setAutoResume(false);
				} else if (playlist.isLinkedTo(serviceList)) {
					// update to last playlist
					playlist = serviceList;
					// update player state
					audioService.trackState = 0;
					audioService.setAutoResume(false);
					// update list contents
					RecyclerView.Adapter adapter = recycler.getAdapter();
					if (adapter != null)
						((TrackListAdapter) adapter).setPlaylist(serviceList);
				}
				// Here the autoplay track plays without the stopped or paused checks refreshList
				// makes.
				if (autoPlayTrack >= 0) {
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					playFirstPending = false;
				} else if (playFirstPending) {
					playTrack(0);
					playFirstPending = false;
				}
			}
			updateShuffleIndicator(getShuffleMode());
			updateRepeatIndicator(getRepeatMode());
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			// audioService keeps its value; onStop unbinds and onDestroy clears it.
			serviceBound = false;
		}
	};

	/**
	 * Codes 1 to 3 equal the sound types setSoundWithPermission passes as request codes; 50
	 * identifies the write-settings screen in onActivityResult.
	 */
	private static final int RINGTONE_REQUEST = 1;
	private static final int NOTIFICATION_REQUEST = 2;
	private static final int ALARM_REQUEST = 3;
	private static final int REQUEST_WRITE_SETTINGS = 50;
}
