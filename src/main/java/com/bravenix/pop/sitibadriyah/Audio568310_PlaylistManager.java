/*
 * Runs playlist work on the IntentService worker thread, one queued intent at a time: a load
 * intent reads a saved file through PlaylistLoader and checks its age, an expand intent builds a
 * larger playlist from four string-array resources through PlaylistBuilder, and a save intent
 * writes the current playlist back out. Every step records a PlaylistStatus both in a field and in
 * private SharedPreferences, which the static status queries read back, and results leave as local
 * broadcasts carrying filename, playlist id or status name. The static currentPlaylist links the
 * steps: load and expand replace it, while expand and save read it. A cancel intent is acted on in
 * onStartCommand, where it flips the cancel flag and marks the held loader and builder.
 */
package com.bravenix.pop.sitibadriyah;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import com.bravenix.pop.sitibadriyah.Playlist.PlaylistBuilder;
import com.bravenix.pop.sitibadriyah.Playlist.PlaylistBuilder.ExpanderState;
import com.bravenix.pop.sitibadriyah.Playlist.PlaylistLoader;
import com.bravenix.pop.sitibadriyah.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Service that loads, expands and saves playlists one request at a time,
 * reporting the results through local broadcasts.
 */
public class Audio568310_PlaylistManager extends IntentService {

  /**
   * Action strings are compared with equals in onHandleIntent and onStartCommand, so an intent
   * only does something when its action is exactly one of these values, as createLoadIntent sets
   * for load.
   */
  private static final String ACTION_LOAD =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action" +
          ".LOAD";

  private static final String ACTION_EXPAND =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action" +
          ".EXPAND";

  private static final String ACTION_SAVE =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action" +
          ".SAVE";

  private static final String ACTION_CANCEL =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.action" +
          ".CANCEL";

  /**
   * Broadcasts go through LocalBroadcastManager, so only receivers registered in the same process
   * get them; the category is added to each reply as well.
   */
  private static final String BROADCAST_LOADED =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast" +
          ".PLAYLIST_LOADED";

  private static final String BROADCAST_NOT_LOADED =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast" +
          ".PLAYLIST_NOT_LOADED";

  private static final String BROADCAST_EXPANDED =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast" +
          ".PLAYLIST_EXPANDED";

  private static final String BROADCAST_SAVED =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast" +
          ".PLAYLIST_SAVED";

  private static final String BROADCAST_ERROR =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager.broadcast" +
          ".ERROR";

  /**
   * Extra keys use a different prefix from the actions and the prefs name; senders and receivers
   * have to use these constants rather than rebuild the strings.
   */
  private static final String EXTRA_FILENAME =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".FILENAME";

  private static final String EXTRA_PLAYLIST_ID =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".PLAYLIST_ID";

  private static final String EXTRA_STATUS =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".STATUS";

  private static final String EXTRA_FILES_RES_ID =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".FILES_RES_ID";

  private static final String EXTRA_TITLES_RES_ID =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".TITLES_RES_ID";

  private static final String EXTRA_DESCRIPTIONS_RES_ID =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".DESCRIPTIONS_RES_ID";

  private static final String EXTRA_TRACK_TYPES_RES_ID =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".TRACK_TYPES_RES_ID";

  /**
   * Read as a long with a default of one day, so an intent without this extra gets a 24-hour age
   * limit.
   */
  private static final String EXTRA_MAX_AGE_MS =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".MAX_AGE_MILLISECS";

  /**
   * Only honoured when the filename extra is not the empty string.
   */
  private static final String EXTRA_SAVE_AFTER_EXPANDING =
          "com.bravenix.pop.sitibadriyah.PlaylistManager.extra" +
          ".SAVE_AFTER_EXPANDING";

  /**
   * Name of the private SharedPreferences file that holds the last recorded status; getPrefix
   * hands it out with a trailing dot.
   */
  private static final String PREFS_NAME =
          "com.bravenix.pop.sitibadriyah.Audio568310.PlaylistManager";

  /**
   * The status is stored as the enum constant's name and parsed back with valueOf in getStatus.
   */
  private static final String PREF_STATUS = "STATUS";

  public Audio568310_PlaylistManager() {
    // IntentService uses this name for its worker thread.
    super("Audio568310_PlaylistManager");
  }
    
  /**
   * Creates an intent that starts this service to load a playlist.
   * If the service is already performing a task this action will be queued.
   *
   * @see IntentService
   */
  static Intent 
    createLoadIntent(final Context context, final String filename) 
  {
    // Naming the service class makes the intent explicit, so it is delivered to this service only.
    final Intent intent = new Intent(ACTION_LOAD, null, context, 
                                     Audio568310_PlaylistManager.class);

    //  0 means no expiry.
    intent.putExtra(EXTRA_FILENAME, filename);
    intent.putExtra(EXTRA_MAX_AGE_MS, 0L);

    return intent;
  }

  /**
   * Returns a playlist only when the load finished, was not cancelled and the file is not too old;
   * otherwise it returns null and the status says why (STALE, NOT_FOUND or ERROR_LOADING). The
   * loader goes into the field so that onStartCommand and onDestroy can mark it cancelled while
   * load runs.
   */
  private Playlist loadPlaylist(final String filename, final long maxAgeMilliSecs)
  {
    Playlist playlist = null;
    
    loader = new PlaylistLoader();
    
    if (loader != null) 
    {
      try 
      {
        // Taken before the load, so time spent reading the file does not count toward the
        // playlist's age.
        final long nowMilliSecs = System.currentTimeMillis();
          
        loader.load(this, filename);

        // A cancelled loader that did not fail falls through both branches and leaves the status
        // at LOADING; onHandleIntent then records CANCELLED_LOADING.
        if (!loader.isCancelled() && 
          (loader.state != LoaderState.FAILED)) 
        {
          // Example with maxAgeMilliSecs of one day (86,400,000): saved at 1,000 and now
          // 90,000,000 gives an age of 89,999,000, which is over the limit, so the result is
          // STALE; a negative age, meaning a saved time later than now, is also STALE.
          final long ageMilliSecs = 
                  nowMilliSecs - loader.savedTimeMillis;
            
          if ((maxAgeMilliSecs > 0) && 
              ((ageMilliSecs < 0) || (ageMilliSecs > maxAgeMilliSecs))) 
          {
            setStatus(PlaylistStatus.STALE);
          } 
          else 
          {
            playlist = new Playlist(loader, this);
              
            setStatus(PlaylistStatus.FRESH);
              
            // AudioService is handed the playlist here, before onHandleIntent publishes it as
            // currentPlaylist and broadcasts it.
            AudioService.onPlaylistLoaded(playlist);
          }
        }
        else if (loader.state == LoaderState.FAILED)
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
        }
      } 
      catch (final FileNotFoundException e) 
      {
        // FileNotFoundException is a subclass of IOException, so this catch has to come first to
        // give NOT_FOUND rather than ERROR_LOADING.
        setStatus(PlaylistStatus.NOT_FOUND);
      } 
      catch (final IOException e) 
      {
        e.printStackTrace();
        setStatus(PlaylistStatus.ERROR_LOADING);
      }
    }
    
    return playlist;
  }

  /**
   * Static and taking a ContextWrapper, so other components can read the last recorded status
   * whether or not the service is running; returns UNKNOWN when nothing has been stored yet.
   */
  static PlaylistStatus 
    getStatus(final ContextWrapper ctx) 
  {
    PlaylistStatus status = PlaylistStatus.UNKNOWN;
    
    final SharedPreferences sp = 
            ctx.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        
    if (sp != null) 
    {
      if (sp.contains(PREF_STATUS)) 
      {
        status = PlaylistStatus.valueOf(sp.getString(PREF_STATUS, 
                 PlaylistStatus.UNKNOWN.name()));
      }
    }
    
    return status;
  }

  public static String 
    getPrefix() 
  { 
    return PREFS_NAME + "."; 
  }

  /**
   * Replacing the shared playlist changes what the next queued expand or save intent works on.
   */
  static void 
    setCurrentPlaylist(final Playlist playlist) 
  { 
    currentPlaylist = playlist; 
  }

  /**
   * A null playlist, or a null or empty filename, writes nothing and reports ERROR_SAVING;
   * otherwise the status goes SAVING, then SAVED with a saved broadcast, or ERROR_SAVING with an
   * error broadcast if the write throws.
   */
  private void savePlaylist(final Playlist playlist, final String filename) {
    if ((playlist == null) || (filename == null) || "".equals(filename)) {
      setStatus(PlaylistStatus.ERROR_SAVING);
      broadcastError(filename, null);
    } else {
      setStatus(PlaylistStatus.SAVING);

      // The playlist is wrapped in a loader to write it; keeping it in the field lets onDestroy
      // see it, and onDestroy leaves it alone while the status is SAVING.
      loader = new PlaylistLoader(playlist);

      if (loader == null) {
        return;
      }

      try {
        loader.save(this, filename);

        setStatus(PlaylistStatus.SAVED);

        broadcastPlaylistSaved(filename);
      } catch (final IOException e) {
        e.printStackTrace();

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
      }
    }
  }

  /**
   * Sets the field before any broadcast that follows, because broadcastError and the not-loaded
   * reply send the field's name; the persisted copy is what the static queries see.
   */
  private void setStatus(final PlaylistStatus status) {
    this.status = status;
    putStatus(PREF_STATUS, status);
  }

  private void broadcastPlaylistSaved(final String filename) {
    final Intent intent = new Intent();

    intent.setAction(BROADCAST_SAVED);
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    intent.putExtra(EXTRA_FILENAME, filename);

    broadcastManager.sendBroadcast(intent);
  }

  private void putStatus(final String extra, final PlaylistStatus status) {
    final SharedPreferences sp = 
            getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);

    if (sp != null) {
      final SharedPreferences.Editor spe = sp.edit();

      if (spe != null) {
        spe.putString(extra, status.name());

        // commit writes synchronously, so a getStatus call made right after setStatus returns sees
        // the new value.
        spe.commit();
      }
    }
  }

  /**
   * The status extra is always included from the current field; filename and playlist id are added
   * only when they are not null.
   */
  private void broadcastError(final String filename, final String playlistId) 
  {
    final Intent intent = new Intent();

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

  static Playlist getCurrentPlaylist() { return currentPlaylist; }
    
  //  Checks current state of playlist(s).
  static boolean 
    isExpanding(final ContextWrapper ctx) 
  {
    // These queries read the persisted value, so they report the last status the service recorded,
    // which stays stored until the next setStatus.
    return (getStatus(ctx) == PlaylistStatus.EXPANDING);
  }
    
  static boolean 
    isLoadingOrExpanding(final ContextWrapper ctx)
  {
    final PlaylistStatus status = getStatus(ctx);

    return ((status == PlaylistStatus.LOADING) || (status == PlaylistStatus.EXPANDING));
  }
    
  static boolean 
    isSavingOrExpanding(final ContextWrapper ctx)
  {
    final PlaylistStatus status = getStatus(ctx);

    return ((status == PlaylistStatus.SAVING) || (status == PlaylistStatus.EXPANDING));
  }

  @Override
  public void 
    onCreate() 
  {
    super.onCreate();

    // IntentService calls onCreate before delivering any intent, so broadcastManager is set before
    // onHandleIntent or the broadcast helpers use it.
    broadcastManager = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void 
    onDestroy() 
  {
    // A loader that has not started or is still running is marked CANCELLED here, unless a save is
    // in progress.
    if ((status != PlaylistStatus.SAVING) && (loader != null))
    {
      if ((loader.state == LoaderState.NOT_STARTED) || 
          (loader.state == LoaderState.RUNNING)) 
      {
        loader.state = LoaderState.CANCELLED;
      }
    }
    
    if ((expander != null) && 
        ((expander.state == ExpanderState.NOT_STARTED) || 
         (expander.state == ExpanderState.RUNNING))) 
    {
      expander.cancel();
    }
    
    super.onDestroy();
  }

  @Override
  protected void 
    onHandleIntent(final Intent intent) 
  {
    // Called on the worker thread, one intent at a time in arrival order, so a save or expand
    // queued after a load sees the playlist that load published.
    if (intent != null) 
    {
      final String action = intent.getAction();

      if (ACTION_LOAD.equals(action)) 
      {
        // Recorded first so isLoadingOrExpanding returns true for the whole load.
        setStatus(PlaylistStatus.LOADING);
          
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
          
        //  Defaults to 24 hours. Can set explicitly to 0 (or -1).
        final long maxAgeMilliSecs = 
                intent.getLongExtra(EXTRA_MAX_AGE_MS, DateUtils.DAY_IN_MILLIS);
          
        Playlist playlist = null;
          
        if ((filename == null) || "".equals(filename)) 
        {
          setStatus(PlaylistStatus.ERROR_LOADING);
          broadcastError(filename, null);
        } 
        else 
        {
          playlist = loadPlaylist(filename, maxAgeMilliSecs);

          // Any of three signs counts as a cancel: the flag set by onStartCommand, a cancelled
          // loader, or a cancelled builder; it overrides whatever status loadPlaylist recorded.
          if (cancelled ||
                  ((loader != null) &&
                           loader.isCancelled()) ||
                  ((expander != null) &&
                           expander.isCancelled())) 
          {
            setStatus(PlaylistStatus.CANCELLED_LOADING);
            broadcastError(filename, null);
          } 
          else if (playlist != null) 
          {
            final Intent replyIntent = new Intent();
            
            replyIntent.setAction(BROADCAST_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            
            // Published before the broadcast so a receiver calling getCurrentPlaylist gets the
            // playlist just loaded.
            currentPlaylist = playlist;
            
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            replyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            
            broadcastManager.sendBroadcast(replyIntent);
          }
          else
          {
            final Intent replyIntent = new Intent();
            
            replyIntent.setAction(BROADCAST_NOT_LOADED);
            replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // The status name lets the receiver tell STALE, NOT_FOUND and ERROR_LOADING apart.
            replyIntent.putExtra(EXTRA_STATUS, status.name());
            replyIntent.putExtra(EXTRA_FILENAME, filename);
            
            broadcastManager.sendBroadcast(replyIntent);
          }
        }
      } 
      else if (ACTION_EXPAND.equals(action)) 
      {
        setStatus(PlaylistStatus.EXPANDING);
          
        // Copied to a local so a setCurrentPlaylist call during the expansion cannot change which
        // playlist is being expanded.
        final Playlist current = currentPlaylist;
          
        if (current != null) 
        {
          final String playlistId = current.id;
            
          // The four resource ids are passed straight to getStringArray, so the intent has to
          // carry all of them.
          final int filesResId =
                  intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
            
          final int titlesResId =
                  intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
            
          final int descriptionsResId =
                  intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
            
          final int trackTypesResId =
                  intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
            
          final String filename =
                  intent.getStringExtra(EXTRA_FILENAME);
            
          // A filename equal to "" turns saving off; a missing filename (null) passes this test
          // and savePlaylist then records ERROR_SAVING.
          final boolean saveAfterExpanding =
                  (!"".equals(filename)) && 
                      intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
            
          Playlist expanded = null;
            
          if (cancelled) 
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, current.id);
          } 
          else if (current != null) 
          {
            final Resources res = getResources();
              
            if (res != null) 
            {
              // The builder goes into the field so that a cancel intent or onDestroy can cancel it
              // while it runs.
              expander = new PlaylistBuilder(current.id, 
                                             current.name);
              
              if (expander != null) 
              {
                final String[] files =
                        res.getStringArray(filesResId);
                final String[] titles =
                        res.getStringArray(titlesResId);
                final String[] descriptions =
                        res.getStringArray(descriptionsResId);
                final String[] types =
                        res.getStringArray(trackTypesResId);
                  
                // Settings, version, position and extras are copied from the current playlist, so
                // only the tracks come from the resources.
                expander.settings = current.settings;
                expander.version = current.version;
                expander.position = current.position;
                expander.extras = current.extras;
                  
                expanded = expander.addTracks(files, titles, descriptions, types).build();
              }
            }
          }
          
          // Checked after building, so a cancel that reached the builder during addTracks or build
          // is reported even when a playlist was produced.
          if ((expander != null) && expander.isCancelled()) 
          {
            setStatus(PlaylistStatus.CANCELLED_EXPANDING);
            broadcastError(null, playlistId);
          } 
          else 
          {
            if (expanded != null) 
            {
              setStatus(PlaylistStatus.EXPANDED);

              // AudioService receives the expanded playlist, ahead of currentPlaylist being
              // replaced.
              AudioService.onPlaylistExpanded(expanded);

              final Intent replyIntent = new Intent();
              
              replyIntent.setAction(BROADCAST_EXPANDED);
              replyIntent.addCategory(Intent.CATEGORY_DEFAULT);
              
              // Replaced after AudioService has been told and before the broadcast goes out.
              currentPlaylist = expanded;
              
              replyIntent.putExtra(EXTRA_PLAYLIST_ID, 
                                   expanded.id);
              
              broadcastManager.sendBroadcast(replyIntent);
            
              // The save runs inside the same intent, so the status moves from EXPANDED to SAVING
              // and then SAVED or ERROR_SAVING before the next queued intent starts.
              if (saveAfterExpanding) 
              {
                savePlaylist(expanded, filename);
              }
            } 
            else 
            {
              setStatus(PlaylistStatus.ERROR_EXPANDING);
              broadcastError(null, playlistId);
            }
          }
        } 
        else 
        {
          // With no current playlist there is nothing to expand, so the error carries neither
          // filename nor id.
          setStatus(PlaylistStatus.ERROR_EXPANDING);
          broadcastError(null, null);
        }
      } 
      else if (ACTION_SAVE.equals(action)) 
      {
        setStatus(PlaylistStatus.SAVING);
          
        // A save writes the shared current playlist; the intent supplies only the filename.
        final Playlist playlist = getCurrentPlaylist();
        final String filename = intent.getStringExtra(EXTRA_FILENAME);
          
        savePlaylist(playlist, filename);
      } 
      else if (ACTION_CANCEL.equals(action)) 
      {
        //  Nothing to do here. Cancelling handled in onStartCommand.
      }
    }
  }

  @Override
  public int 
    onStartCommand(final Intent intent, final int flags, final int startId) {
    // Runs on the main thread as each intent arrives, so a cancel takes effect at once instead of
    // waiting behind the running task; the intent is still passed to super and queued, where
    // onHandleIntent ignores it.
    if ((intent != null) && 
          ACTION_CANCEL.equals(intent.getAction())) 
    {
      cancelled = true;
        
      if (loader != null) 
        loader.state = LoaderState.CANCELLED;
      
      if (expander != null) 
        expander.cancel();
      
      // Stopping the service leads to onDestroy, which marks any loader or builder that has not
      // finished.
      stopSelf();
    }
    
    return super.onStartCommand(intent, flags, startId);
  }

  private LocalBroadcastManager broadcastManager;
    
  //  Keep track of the result of any processing we do.
  private volatile boolean cancelled;
  /**
   * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
   */
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

  /**
   * Static, so it is shared with callers of the static accessors and outlives any one service
   * instance in the process.
   */
  private static Playlist currentPlaylist = null;

  //  Held so that a cancel request can stop a running load, save or
  //  expansion.
  private volatile PlaylistBuilder expander;
  private volatile PlaylistLoader loader;
}
