/*
 * Runs playlist load, expand and save jobs one intent at a time on the IntentService worker
 * thread, keeping the last loaded or expanded playlist in a static field and reporting each
 * outcome through local broadcasts. Every step records a PlaylistStatus both in a volatile field
 * and in private SharedPreferences under STATUS, so the static isLoading, isSaving and isExpanding
 * checks can read progress from any ContextWrapper. A LOAD, or setSharedPlaylist, must fill the
 * shared playlist before EXPAND or SAVE has anything to work on. EXPAND rebuilds it with tracks
 * from resource string arrays and may chain a save. A CANCEL intent is caught in onStartCommand as
 * soon as it arrives, and it flags the running loader or builder.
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

public class Audio455292_PlaylistManager
  extends IntentService
{
  /**
   * Static, so it outlives each service instance and is shared with callers of getSharedPlaylist;
   * this class writes it only after a successful load or expand, or through setSharedPlaylist.
   */
  private static Playlist sharedPlaylist;
  /**
   * Set on the main thread by CANCEL and read on the worker thread, hence volatile; nothing resets
   * it, so every later LOAD in this instance ends as CANCELLED_LOADING.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistBuilder expander;
  /**
   * Replaced by each load or save, so onDestroy and CANCEL reach whichever loader was created
   * last.
   */
  private volatile Playlist.PlaylistLoader loader;
  private LocalBroadcastManager localBroadcaster;
  /**
   * In-memory copy of the last status; the error and PLAYLIST_NOT_LOADED broadcasts send its name.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  
  public Audio455292_PlaylistManager()
  {
    super("Audio455292_PlaylistManager");
  }
  
  /**
   * The max age of 0 makes loadPlaylist skip its age check; an intent without that extra would get
   * one day from onHandleIntent instead.
   */
  static Intent createLoadIntent(Context context, String fileName)
  {
    Intent intent = new Intent("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.LOAD", null, context, Audio455292_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }
  
  /**
   * Returns the converted playlist, or null when the loader reports cancel or failure (status
   * stays LOADING), the file is stale or missing, or an IOException occurs. On success
   * AudioService is told before onHandleIntent publishes the playlist.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    Playlist playlist = null;
    loader = new Playlist.PlaylistLoader();
    if (loader != null) {
      try
      {
        // The time is taken before reading, so age is measured from when the load started.
        long now = System.currentTimeMillis();
        loader.readFile(this, fileName);
        if ((loader.isCancelled()) || (loader.hasFailed())) {
          return null;
        }
        long age = now - loader.lastModified;
        // With a one-day limit (86,400,000 ms) and a file modified 90,000,000 ms earlier, age
        // exceeds the limit and the load is STALE; a negative age, a modification time in the
        // future, is also STALE.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = loader.toPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        AudioService.onPlaylistLoaded(playlist);
      }
      catch (FileNotFoundException e)
      {
        // Caught ahead of IOException because FileNotFoundException is its subclass.
        setStatus(PlaylistStatus.NOT_FOUND);
        return null;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        // Falls through and returns the still-null playlist.
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    return playlist;
  }
  
  /**
   * Reads the status persisted by setStatus, so it works from any context in the app, defaulting
   * to UNKNOWN when nothing is stored; valueOf throws IllegalArgumentException for a string naming
   * no constant.
   */
  static PlaylistStatus readStatus(ContextWrapper wrapper)
  {
    SharedPreferences prefs = wrapper.getSharedPreferences("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager", Context.MODE_PRIVATE);
    PlaylistStatus defaultStatus = PlaylistStatus.UNKNOWN;
    if ((prefs != null) && (prefs.contains("STATUS"))) {
      return PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    }
    return defaultStatus;
  }
  
  public static String getActionBase()
  {
    // Prefix shared by every action and broadcast name this class uses.
    return "com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.";
  }
  
  static void setSharedPlaylist(Playlist playlist)
  {
    sharedPlaylist = playlist;
  }
  
  /**
   * A null playlist, a null or empty file name, or an IOException ends in ERROR_SAVING plus an
   * error broadcast carrying that status and the file name.
   */
  private void savePlaylist(Playlist playlist, String fileName)
  {
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      loader = new Playlist.PlaylistLoader(playlist);
      if (loader == null) {
        return;
      }
      try
      {
        loader.writeFile(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_SAVED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", fileName);
        // Returning here skips the error path below.
        localBroadcaster.sendBroadcast(broadcast);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }
  
  /**
   * commit writes synchronously, so readStatus called after this returns sees the new value.
   */
  private void setStatus(PlaylistStatus newStatus)
  {
    status = newStatus;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager", Context.MODE_PRIVATE);
    if (prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        editor.commit();
      }
    }
  }
  
  /**
   * Sends the current status, so callers set the failure status first; file name and playlist id
   * extras are added only when non-null.
   */
  private void broadcastError(String fileName, String playlistId)
  {
    Intent broadcast = new Intent();
    broadcast.setAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.ERROR");
    broadcast.addCategory("android.intent.category.DEFAULT");
    broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS", status.name());
    if (fileName != null) {
      broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", fileName);
    }
    if (playlistId != null) {
      broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    }
    localBroadcaster.sendBroadcast(broadcast);
  }
  
  static Playlist getSharedPlaylist()
  {
    return sharedPlaylist;
  }
  
  static boolean isExpanding(ContextWrapper wrapper)
  {
    return readStatus(wrapper) == PlaylistStatus.EXPANDING;
  }
  
  static boolean isLoading(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    // EXPANDING counts as loading here and as saving in isSaving.
    return (current == PlaylistStatus.LOADING) || (current == PlaylistStatus.EXPANDING);
  }
  
  static boolean isSaving(ContextWrapper wrapper)
  {
    PlaylistStatus current = readStatus(wrapper);
    return (current == PlaylistStatus.SAVING) || (current == PlaylistStatus.EXPANDING);
  }
  
  @Override
  public void onCreate()
  {
    super.onCreate();
    // The broadcasting methods depend on this, and the service lifecycle runs onCreate before any
    // onHandleIntent.
    localBroadcaster = LocalBroadcastManager.getInstance(this);
  }
  
  @Override
  public void onDestroy()
  {
    // A loader is not cancelled while status is SAVING; otherwise a pending or running loader is
    // marked CANCELLED by setting its state directly, while the builder uses cancel().
    if ((status != PlaylistStatus.SAVING) && (loader != null) && ((loader.isPending()) || (loader.isRunning()))) {
      loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    }
    if ((expander != null) && ((expander.isPending()) || (expander.isRunning()))) {
      expander.cancel();
    }
    super.onDestroy();
  }
  
  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null) {
      return;
    }
    String action = intent.getAction();
    if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.LOAD".equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME");
      // When the extra is absent the limit defaults to one day.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.MAX_AGE_MILLISECS", DateUtils.DAY_IN_MILLIS);
      if ((fileName == null) || ("".equals(fileName)))
      {
        setStatus(PlaylistStatus.ERROR_LOADING);
        broadcastError(fileName, null);
        return;
      }
      Playlist playlist = loadPlaylist(fileName, maxAgeMillis);
      // CANCEL can arrive on the main thread while loadPlaylist runs, so all three cancel signals
      // are checked afterwards; any of them turns the outcome into CANCELLED_LOADING, even when a
      // playlist was read.
      if ((!cancelled) && ((loader == null) || (!loader.isCancelled())) && ((expander == null) || (!expander.isCancelled())))
      {
        if (playlist != null)
        {
          Intent broadcast = new Intent();
          broadcast.setAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_LOADED");
          broadcast.addCategory("android.intent.category.DEFAULT");
          // The shared playlist changes only on this success path, before receivers are notified.
          sharedPlaylist = playlist;
          broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", fileName);
          broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID", playlist.id);
          localBroadcaster.sendBroadcast(broadcast);
          return;
        }
        // The STATUS extra tells receivers why: STALE, NOT_FOUND, ERROR_LOADING, or LOADING when
        // the loader itself gave up.
        Intent broadcast = new Intent();
        broadcast.setAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
        broadcast.addCategory("android.intent.category.DEFAULT");
        broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.STATUS", status.name());
        broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME", fileName);
        localBroadcaster.sendBroadcast(broadcast);
        return;
      }
      setStatus(PlaylistStatus.CANCELLED_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.EXPAND".equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Works on whatever the last load or setSharedPlaylist left; with nothing there,
      // ERROR_EXPANDING is broadcast without an id.
      Playlist original = sharedPlaylist;
      if (original != null)
      {
        String playlistId = original.id;
        boolean saveAfterExpanding = false;
        // Each id defaults to 0 when absent; the four arrays named by these ids supply the tracks
        // passed to addTracks.
        int filesResId = intent.getIntExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME");
        // A null file name passes this test; savePlaylist then rejects it with ERROR_SAVING.
        if ((!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false))) {
          saveAfterExpanding = true;
        }
        Playlist expanded;
        // A CANCEL that arrived before the build starts ends the job here.
        if (cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, original.id);
          return;
        }
        else if (original != null)
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The builder keeps the original id and name and copies description, album, artist and
            // source, so only the tracks come from the resource arrays.
            expander = new Playlist.PlaylistBuilder(original.id, original.name);
            if (expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              Playlist.PlaylistBuilder builder = expander;
              builder.description = original.description;
              builder.album = original.album;
              builder.artist = original.artist;
              builder.source = original.source;
              expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
            }
            else
            {
              expanded = null;
            }
          }
          else
          {
            expanded = null;
          }
        }
        else
        {
          expanded = null;
        }
        // A cancel set on the builder while it ran wins over a built result.
        if ((expander != null) && (expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expanded != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          // AudioService receives the expanded playlist, which sharedPlaylist also takes just
          // below.
          AudioService.onPlaylistExpanded(expanded);
          if (expanded != null)
          {
            Intent broadcast = new Intent();
            broadcast.setAction("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            broadcast.addCategory("android.intent.category.DEFAULT");
            sharedPlaylist = expanded;
            broadcast.putExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
            localBroadcaster.sendBroadcast(broadcast);
          }
          // The save moves status to SAVING, then SAVED or ERROR_SAVING, replacing EXPANDED.
          if (saveAfterExpanding) {
            savePlaylist(expanded, fileName);
          }
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.SAVE".equals(action))
    {
      setStatus(PlaylistStatus.SAVING);
      // Saves the shared playlist as it stands; if it is null, savePlaylist reports ERROR_SAVING.
      savePlaylist(sharedPlaylist, intent.getStringExtra("com.mivorio.dev686881.app882025.PlaylistManager.extra.FILENAME"));
      return;
    }
    // Cancel requests are handled in onStartCommand.
  }
  
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    // Runs on the main thread as each start arrives, so a cancel can reach a job already running
    // on the worker thread; the intent still goes to super and later reaches onHandleIntent, which
    // matches no branch for CANCEL.
    if ((intent != null) && ("com.mivorio.dev686881.app882025.Audio455292.PlaylistManager.action.CANCEL".equals(intent.getAction())))
    {
      cancelled = true;
      if (loader != null) {
        loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
      }
      if (expander != null) {
        expander.cancel();
      }
      stopSelf();
    }
    return super.onStartCommand(intent, flags, startId);
  }
}
