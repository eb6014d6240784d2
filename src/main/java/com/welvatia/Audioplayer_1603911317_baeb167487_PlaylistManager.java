/*
 * Runs playlist work on one background worker: LOAD reads a named playlist file with an optional
 * age limit, EXPAND rebuilds the current playlist from four resource string arrays, and SAVE
 * writes the current playlist to a file. The resulting playlist sits in a process-wide static slot
 * that other components read through getCurrentPlaylist. Each stage is written as a status name to
 * private shared preferences, so static helpers can query it without a service instance. Outcomes
 * go out as local broadcasts carrying a file name, playlist id or status name. CANCEL acts at once
 * on the main thread by flagging the in-flight file or builder, which the worker checks after each
 * step.
 */
package com.welvatia;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

// Loads, expands and saves playlists in the background and reports the outcome through local broadcasts.
public class Audioplayer_1603911317_baeb167487_PlaylistManager extends IntentService {
   /**
    * Holds the last loaded or expanded playlist. EXPAND and SAVE take it as input, and it outlives
    * any one service instance.
    */
   private static Playlist currentPlaylist;
   private LocalBroadcastManager broadcastManager;
   /**
    * The in-flight file and builder are kept in fields so that onStartCommand and onDestroy, which
    * run on the main thread, can cancel work running on the worker thread. Volatile makes these
    * writes visible across threads.
    */
   private volatile Playlist.PlaylistFile playlistFile;
   private volatile Playlist.PlaylistBuilder playlistBuilder;
   /**
    * In-memory copy of the status that setStatus also persists. Error and not-loaded broadcasts
    * report its name.
    */
   private volatile PlaylistStatus status;
   /**
    * Set only by a CANCEL intent in onStartCommand. The worker checks it at fixed points.
    */
   private volatile boolean cancelled;

   /**
    * The string names the worker thread. The persisted status can still hold a value left by an
    * earlier instance.
    */
   public Audioplayer_1603911317_baeb167487_PlaylistManager() {
      super("Audioplayer_1603911317_baeb167487_PlaylistManager");
      this.status = PlaylistStatus.UNKNOWN;
   }

   public static String getPrefix() {
      return "com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.";
   }

   static Intent createLoadIntent(Context context, String fileName) {
      Intent intent = new Intent("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.LOAD", null, context, Audioplayer_1603911317_baeb167487_PlaylistManager.class);
      intent.putExtra("com.welvatia.PlaylistManager.extra.FILENAME", fileName);
      // A max age of 0 turns off the staleness check in loadPlaylist, so a playlist loaded from
      // this intent is accepted however old it is.
      intent.putExtra("com.welvatia.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
      return intent;
   }

   static PlaylistStatus getStatus(ContextWrapper wrapper) {
      SharedPreferences preferences = wrapper.getSharedPreferences("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager", MODE_PRIVATE);
      // With no STATUS key stored yet, this answers UNKNOWN.
      return preferences != null && preferences.contains("STATUS")?PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name())):PlaylistStatus.UNKNOWN;
   }

   static void setCurrentPlaylist(Playlist playlist) {
      currentPlaylist = playlist;
   }

   static Playlist getCurrentPlaylist() {
      return currentPlaylist;
   }

   /**
    * These helpers reread the preference on every call, so they reflect the latest committed
    * status.
    */
   static boolean isExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return current == PlaylistStatus.EXPANDING;
   }

   static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      return current == PlaylistStatus.LOADING || current == PlaylistStatus.EXPANDING;
   }

   static boolean isSavingOrExpanding(ContextWrapper wrapper) {
      PlaylistStatus current = PlaylistStatus.UNKNOWN;
      SharedPreferences preferences = wrapper.getSharedPreferences("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager", MODE_PRIVATE);
      if(preferences != null && preferences.contains("STATUS")) {
         current = PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
      }

      // EXPANDING counts as busy for both the load and the save checks.
      return current == PlaylistStatus.SAVING || current == PlaylistStatus.EXPANDING;
   }

   private Playlist loadPlaylist(String fileName, long maxAge) {
      // The file object is set before open is called, so a cancel that arrives during open can
      // mark it.
      this.playlistFile = new Playlist.PlaylistFile();
      Playlist loaded = null;
      try {
         long now = System.currentTimeMillis();
         this.playlistFile.open(this, fileName);
         // A cancelled open returns null and leaves the status at LOADING. onHandleIntent then
         // sees the cancelled file and reports CANCELLED_LOADING.
         if(this.playlistFile.isCancelled() || this.playlistFile.isFailed()) {
            if(this.playlistFile.isFailed()) {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
            }
            return null;
         }

         long age = now - this.playlistFile.timestamp;
         // For example, with a max age of 86,400,000 ms and a file written 25 hours ago, the age
         // is 90,000,000, so the result is STALE and null. A timestamp in the future gives a
         // negative age, which is also treated as stale.
         if(maxAge > 0L && (age < 0L || age > maxAge)) {
            this.setStatus(PlaylistStatus.STALE);
            return loaded;
         }

         loaded = this.playlistFile.read(this);
         // FRESH is set only after read returns. A read that throws ends in NOT_FOUND or
         // ERROR_LOADING instead.
         this.setStatus(PlaylistStatus.FRESH);
         AudioService.onPlaylistLoaded(loaded);
      } catch (FileNotFoundException notFound) {
         this.setStatus(PlaylistStatus.NOT_FOUND);
      } catch (IOException e) {
         e.printStackTrace();
         this.setStatus(PlaylistStatus.ERROR_LOADING);
      }

      return loaded;
   }

   private void savePlaylist(Playlist toSave, String fileName) {
      // A null playlist, a null name or an empty name skips writing and falls through to the error
      // path.
      if(toSave != null && fileName != null && !"".equals(fileName)) {
         this.setStatus(PlaylistStatus.SAVING);
         this.playlistFile = new Playlist.PlaylistFile(toSave);

         try {
            this.playlistFile.write(this, fileName);
            this.setStatus(PlaylistStatus.SAVED);
            this.broadcastSaved(fileName);
            return;
         } catch (IOException e) {
            e.printStackTrace();
         }
      }

      this.setStatus(PlaylistStatus.ERROR_SAVING);
      // The file name is added to the error broadcast only when it is non-null.
      this.broadcastError(fileName, null);
   }

   private void setStatus(PlaylistStatus newStatus) {
      // Persisting the status lets other components read the stage through getStatus and the
      // is-helpers.
      this.status = newStatus;
      this.saveStatus("STATUS", newStatus);
   }

   private void broadcastSaved(String fileName) {
      Intent intent = new Intent();
      intent.setAction("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.broadcast.PLAYLIST_SAVED");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      intent.putExtra("com.welvatia.PlaylistManager.extra.FILENAME", fileName);
      this.broadcastManager.sendBroadcast(intent);
   }

   private void broadcastError(String fileName, String playlistId) {
      Intent intent = new Intent();
      intent.setAction("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.broadcast.ERROR");
      intent.addCategory(Intent.CATEGORY_DEFAULT);
      // This reads the status field, so callers set the failure status before calling it.
      intent.putExtra("com.welvatia.PlaylistManager.extra.STATUS", this.status.name());
      if(fileName != null) {
         intent.putExtra("com.welvatia.PlaylistManager.extra.FILENAME", fileName);
      }

      if(playlistId != null) {
         intent.putExtra("com.welvatia.PlaylistManager.extra.PLAYLIST_ID", playlistId);
      }

      this.broadcastManager.sendBroadcast(intent);
   }

   @Override
   public void onCreate() {
      super.onCreate();
      // IntentService calls onCreate before any intent reaches onHandleIntent, so every broadcast
      // can rely on this manager.
      this.broadcastManager = LocalBroadcastManager.getInstance(this);
   }

   /**
    * A file being written in SAVING status is left alone so a save is not cut off halfway; only a
    * load or save outside it is marked cancelled.
    */
   @Override
   public void onDestroy() {
      if(this.status != PlaylistStatus.SAVING && this.playlistFile != null && (this.playlistFile.isLoading() || this.playlistFile.isSaving())) {
         this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
      }

      if(this.playlistBuilder != null && (this.playlistBuilder.isWaiting() || this.playlistBuilder.isRunning())) {
         this.playlistBuilder.cancel();
      }

      super.onDestroy();
   }

   @Override
   protected void onHandleIntent(Intent intent) {
      // Runs on the IntentService worker thread, which handles one intent at a time, so LOAD,
      // EXPAND and SAVE never overlap within an instance.
      if(intent != null) {
         String action = intent.getAction();
         String fileName;
         if("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.LOAD".equals(action)) {
            this.setStatus(PlaylistStatus.LOADING);
            fileName = intent.getStringExtra("com.welvatia.PlaylistManager.extra.FILENAME");
            // A missing extra means one day, 86,400,000 ms (24 × 60 × 60 × 1000).
            long maxAge = intent.getLongExtra("com.welvatia.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
            Playlist loaded;
            if(fileName != null && !"".equals(fileName)) {
               loaded = this.loadPlaylist(fileName, maxAge);
               // Because && binds tighter than ||, this fires on the flag, a cancelled file or a
               // cancelled builder, even when a playlist was returned.
               if(this.cancelled || this.playlistFile != null && this.playlistFile.isCancelled() || this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_LOADING);
                  this.broadcastError(fileName, null);
                  return;
               }
            } else {
               this.setStatus(PlaylistStatus.ERROR_LOADING);
               this.broadcastError(fileName, null);
               return;
            }

            if(loaded != null) {
               Intent loadedIntent = new Intent();
               loadedIntent.setAction("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.broadcast.PLAYLIST_LOADED");
               loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // The static slot is set before the broadcast, so receivers that call
               // getCurrentPlaylist see the new playlist.
               setCurrentPlaylist(loaded);
               loadedIntent.putExtra("com.welvatia.PlaylistManager.extra.FILENAME", fileName);
               loadedIntent.putExtra("com.welvatia.PlaylistManager.extra.PLAYLIST_ID", loaded.id);
               this.broadcastManager.sendBroadcast(loadedIntent);
               return;
            } else {
               Intent notLoadedIntent = new Intent();
               notLoadedIntent.setAction("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
               notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
               // Carries the status loadPlaylist left, such as STALE or NOT_FOUND.
               notLoadedIntent.putExtra("com.welvatia.PlaylistManager.extra.STATUS", this.status.name());
               notLoadedIntent.putExtra("com.welvatia.PlaylistManager.extra.FILENAME", fileName);
               this.broadcastManager.sendBroadcast(notLoadedIntent);
               return;
            }
         } else if("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.EXPAND".equals(action)) {
            this.setStatus(PlaylistStatus.EXPANDING);
            // When no playlist is stored, expansion ends at ERROR_EXPANDING below, with neither a
            // file name nor an id.
            Playlist source = currentPlaylist;
            if(source != null) {
               String playlistId = source.id;
               int filesResId = intent.getIntExtra("com.welvatia.PlaylistManager.extra.FILES_RES_ID", 0);
               int titlesResId = intent.getIntExtra("com.welvatia.PlaylistManager.extra.TITLES_RES_ID", 0);
               int descriptionsResId = intent.getIntExtra("com.welvatia.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
               int trackTypesResId = intent.getIntExtra("com.welvatia.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
               fileName = intent.getStringExtra("com.welvatia.PlaylistManager.extra.FILENAME");
               // Only an empty name is excluded here. A null name with the flag set still reaches
               // savePlaylist, which reports ERROR_SAVING.
               boolean saveAfterExpanding = !"".equals(fileName) && intent.getBooleanExtra("com.welvatia.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

               Playlist expanded;
               if(this.cancelled) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, source.id);
                  return;
               } else {
                  Resources resources = this.getResources();
                  if(resources != null) {
                     // The builder is stored in the field before building, so a cancel during
                     // addTracks or build can reach it.
                     this.playlistBuilder = new Playlist.PlaylistBuilder(source.id, source.name);
                     String[] files = resources.getStringArray(filesResId);
                     String[] titles = resources.getStringArray(titlesResId);
                     String[] descriptions = resources.getStringArray(descriptionsResId);
                     String[] trackTypes = resources.getStringArray(trackTypesResId);
                     Playlist.PlaylistBuilder builder = this.playlistBuilder;
                     builder.description = source.description;
                     builder.coverImage = source.coverImage;
                     builder.author = source.author;
                     builder.category = source.category;
                     expanded = builder.addTracks(files, titles, descriptions, trackTypes).build();
                  } else {
                     expanded = null;
                  }
               }

               // Checked after build, because a cancel from the main thread can land while build
               // runs.
               if(this.playlistBuilder != null && this.playlistBuilder.isCancelled()) {
                  this.setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               if(expanded != null) {
                  this.setStatus(PlaylistStatus.EXPANDED);
                  // AudioService is told about the expansion before the static slot is replaced
                  // and the broadcast is sent.
                  AudioService.onPlaylistExpanded(expanded);
                  Intent expandedIntent = new Intent();
                  expandedIntent.setAction("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                  expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                  setCurrentPlaylist(expanded);
                  expandedIntent.putExtra("com.welvatia.PlaylistManager.extra.PLAYLIST_ID", expanded.id);
                  this.broadcastManager.sendBroadcast(expandedIntent);

                  // A chained save moves the status from EXPANDED to SAVING, then to SAVED or
                  // ERROR_SAVING, and sends its own broadcast.
                  if(saveAfterExpanding) {
                     this.savePlaylist(expanded, fileName);
                     return;
                  }
               } else {
                  this.setStatus(PlaylistStatus.ERROR_EXPANDING);
                  this.broadcastError(null, playlistId);
                  return;
               }

               return;
            }

            this.setStatus(PlaylistStatus.ERROR_EXPANDING);
            this.broadcastError(null, null);
            return;
         }

         if("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.SAVE".equals(action)) {
            // SAVING is set even when savePlaylist then rejects its arguments, so the status
            // passes through SAVING before ERROR_SAVING.
            this.setStatus(PlaylistStatus.SAVING);
            this.savePlaylist(currentPlaylist, intent.getStringExtra("com.welvatia.PlaylistManager.extra.FILENAME"));
            return;
         }

         if("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.CANCEL".equals(action)) {
            // Cancelling is handled in onStartCommand.
         }
      }

   }

   @Override
   public int onStartCommand(Intent intent, int flags, int startId) {
      // onStartCommand runs on the main thread as soon as the intent arrives, whereas
      // onHandleIntent would see CANCEL only after the current job ends.
      if(intent != null && "com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager.action.CANCEL".equals(intent.getAction())) {
         this.cancelled = true;
         if(this.playlistFile != null) {
            this.playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
         }

         if(this.playlistBuilder != null) {
            this.playlistBuilder.cancel();
         }

         // Stopping triggers onDestroy, which cancels the builder again if it is still waiting or
         // running.
         this.stopSelf();
      }

      // CANCEL is still queued, but onHandleIntent takes no action for it.
      return super.onStartCommand(intent, flags, startId);
   }

   private void saveStatus(String key, PlaylistStatus value) {
      // This is the same preference file the static readers use.
      SharedPreferences preferences = this.getSharedPreferences("com.welvatia.Audioplayer_1603911317_baeb167487.PlaylistManager", MODE_PRIVATE);
      if(preferences != null) {
         SharedPreferences.Editor editor = preferences.edit();
         if(editor != null) {
            editor.putString(key, value.name());
            // commit writes synchronously, so the status is stored before setStatus returns.
            editor.commit();
         }
      }

   }
}
