/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports outcomes through local broadcasts and a status kept in shared preferences. Callers
 * build intents, such as with createLoadIntent, and start the service; onHandleIntent dispatches
 * by action. loadPlaylist and savePlaylist do the file work through Playlist.PlaylistFile, and
 * expansion rebuilds the current playlist with Playlist.PlaylistBuilder from string-array
 * resources. The static currentPlaylist is the playlist that expand and save act on, and it is
 * replaced after a successful load or expansion. A cancel intent is caught in onStartCommand on
 * the main thread, so it can flag running file or builder work while the worker is busy; the
 * volatile fields carry that state across threads.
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

/**
 * Instance and static members share one preferences file for the status, so the static query
 * methods work without a running service instance.
 */
public class AudioplayerMain_PlaylistManager extends IntentService {
    
    /**
     * Each action string starts with getActionPrefix(); these four ACTION_ values are the only
     * actions onHandleIntent and onStartCommand recognize.
     */
    private static final String ACTION_LOAD_PLAYLIST =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.action.LOAD";
    
    private static final String ACTION_EXPAND_PLAYLIST =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.action.EXPAND";
    
    private static final String ACTION_SAVE_PLAYLIST =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.action.SAVE";
    
    private static final String ACTION_CANCEL_OP =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.action.CANCEL";
    
    /**
     * Result broadcasts sent through LocalBroadcastManager; depending on the outcome, receivers
     * get the file name, playlist id or status name in the extras below.
     */
    private static final String BROADCAST_PLAYLIST_LOADED =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.broadcast.PLAYLIST_LOADED";
    
    private static final String BROADCAST_PLAYLIST_NOTLOAD =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    
    private static final String BROADCAST_PLAYLIST_EXPANDED =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    
    private static final String BROADCAST_PLAYLIST_SAVED =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.broadcast.PLAYLIST_SAVED";
    
    private static final String BROADCAST_PLAYLIST_ERROR =
            "com.welvatia.Audioplayer_1603911314_24fca29c4a.PlaylistManager.broadcast.ERROR";
    
    /**
     * The same FILENAME key is read from request intents and written into result broadcasts.
     */
    private static final String PLAYLISTMANAGER_FILENAME_PARAM =
            "com.welvatia.PlaylistManager.extra.FILENAME";
    
    private static final String PLAYLISTMANAGER_PLAYLIST_ID_EXTRA =
            "com.welvatia.PlaylistManager.extra.PLAYLIST_ID";
    
    private static final String PLAYLISTMANAGER_STATUS_EXTRA =
            "com.welvatia.PlaylistManager.extra.STATUS";
    
    // Key of the stored status in the shared preferences.
    private static final String PLAYLISTMANAGER_STATUS_PARAM = "STATUS";
    
    /**
     * Read as a long in milliseconds; 0 or a negative value turns off the staleness check in
     * loadPlaylist.
     */
    private static final String PLAYLISTMANAGER_MAX_AGE_PARAM =
            "com.welvatia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    
    /**
     * These four resource-id extras name the string arrays passed to PlaylistBuilder.addTracks; a
     * missing extra reads as 0.
     */
    private static final String PLAYLISTMANAGER_FILES_RES_ID_EXTRA =
            "com.welvatia.PlaylistManager.extra.FILES_RES_ID";
    
    private static final String PLAYLISTMANAGER_TITLES_RES_ID_EXTRA =
            "com.welvatia.PlaylistManager.extra.TITLES_RES_ID";
    
    private static final String PLAYLISTMANAGER_DESCS_RES_ID_EXTRA =
            "com.welvatia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    
    private static final String PLAYLISTMANAGER_TYPES_RES_ID_EXTRA =
            "com.welvatia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    
    /**
     * Boolean extra; when true, a successful expansion is also written to the file named by the
     * FILENAME extra.
     */
    private static final String PLAYLISTMANAGER_SAVE_AFTER_EXPANDING =
            "com.welvatia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    
    
// Constructors
    
    public AudioplayerMain_PlaylistManager() {
        // IntentService uses this name for its worker thread.
        super("Audioplayer_1603911314_24fca29c4a_PlaylistManager");
    }
    
    
// Utilities
    
    static Intent createLoadIntent(Context context, String filename) {
        // Explicit intent aimed at this service class, so only this service receives the load
        // request.
        Intent i = new Intent(ACTION_LOAD_PLAYLIST, null, context,
                AudioplayerMain_PlaylistManager.class);
        i.putExtra(PLAYLISTMANAGER_FILENAME_PARAM, filename);
        // A max age of 0 makes loadPlaylist accept the file whatever its timestamp, in place of
        // the one-day default used when the extra is absent.
        i.putExtra(PLAYLISTMANAGER_MAX_AGE_PARAM, 0L);
        return i;
    }
    
    /**
     * Opens and reads a playlist file, records the outcome as a status, and returns null for every
     * outcome except a fresh read. The new PlaylistFile is stored in the field before opening so
     * onStartCommand and onDestroy can cancel it mid-load.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        playlistFile = new Playlist.PlaylistFile();
        try {
            // The time is taken before open, so age is measured from when loading began. Example:
            // with maxAge 86400000 and a file stamped 172800000 ms before now, fileAge exceeds
            // maxAge and the status becomes STALE without reading.
            long now = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A cancelled open sets no status here and leaves LOADING in place; onHandleIntent
            // detects the cancellation itself.
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {
                long fileAge = (now - playlistFile.timestamp);
                // A negative age means a timestamp later than now, which is also treated as stale.
                if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                    setStatus(PlaylistStatus.STALE);
                } else {
                    playlist = playlistFile.read(this);
                    setStatus(PlaylistStatus.FRESH);
                    // AudioService is told before onHandleIntent makes the playlist current and
                    // broadcasts it.
                    AudioService.onPlaylistLoaded(playlist);
                }
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException fnf) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ioe) {
            ioe.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }
    
    /**
     * Also gives the shared-preferences file name: cutting at the last period removes the trailing
     * dot.
     */
    public static String getActionPrefix() {
        return "com.welvatia.Audioplayer_1603911314_24fca29c4a" +
                ".PlaylistManager.";
    }
    
    /**
     * Reads the persisted status, so any component with a context can query it; UNKNOWN is
     * returned when no status was ever stored. The stored string is expected to be an enum
     * constant name, as putStatus writes only name().
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),
                MODE_PRIVATE);
        if (prefs != null) {
            if (prefs.contains(PLAYLISTMANAGER_STATUS_PARAM)) {
                String s = prefs.getString(PLAYLISTMANAGER_STATUS_PARAM,
                        PlaylistStatus.UNKNOWN.name());
                status = PlaylistStatus.valueOf(s);
            }
        }
        return status;
    }
    
    /**
     * Updates both the in-memory status, used in broadcast extras, and the persisted copy read by
     * the static queries. Callers set the status before broadcasting because the broadcasts read
     * this field.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        putStatus(PLAYLISTMANAGER_STATUS_PARAM, status);
    }
    
    private void putStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences(
                getActionPrefix().substring(0, getActionPrefix().lastIndexOf(".")),
                MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor ed = prefs.edit();
            if (ed != null) {
                ed.putString(key, status.name());
                // commit stores the value synchronously, so a static query made right after sees
                // it; this runs on the worker thread.
                ed.commit();
            }
        }
    }
    
    /**
     * Reports failures and cancellations; the status extra tells receivers which one it was, and
     * the file name and playlist id are added only when known.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLISTMANAGER_STATUS_EXTRA, status.name());
        if (filename != null) {
            intent.putExtra(PLAYLISTMANAGER_FILENAME_PARAM, filename);
        }
        if (playlistId != null) {
            intent.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA, playlistId);
        }
        broadcastManager.sendBroadcast(intent);
    }
    
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(PLAYLISTMANAGER_FILENAME_PARAM, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    /**
     * Writes through a new PlaylistFile kept in the field so a cancel can reach it. A null
     * playlist, or a null or empty file name, skips writing and reports ERROR_SAVING with a
     * broadcast, as a failed write does.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        } else {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }
    
    /**
     * Sets the playlist that expand and save will use; the field is static, so it outlives any one
     * service instance.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * EXPANDING counts as loading here, and also as saving in isSaving.
     */
    static boolean isLoading(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSaving(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // Every result broadcast goes through this manager, so it must be set before any intent is
        // handled.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    @Override
    public void onDestroy() {
        // On destroy, file work is marked cancelled unless a save is in progress, so an
        // interrupted write is not flagged; the builder is cancelled only while it is running or
        // waiting.
        if (status != PlaylistStatus.SAVING && playlistFile != null) {
            if (playlistFile.isLoading() || playlistFile.isSaving()) {
                playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
            }
        }
        if (playlistBuilder != null) {
            if (playlistBuilder.isRunning() || playlistBuilder.isWaiting()) {
                playlistBuilder.cancel();
            }
        }
        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        // Runs on the worker thread, one intent at a time, so the branches never overlap;
        // cancellation arrives through the volatile fields set by onStartCommand.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD_PLAYLIST.equals(action)) {
                // LOADING is stored before validation so isLoading reports true while the file is
                // opened and read.
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(PLAYLISTMANAGER_FILENAME_PARAM);
                // Default maximum age: one day.
                final long maxAge = intent.getLongExtra(PLAYLISTMANAGER_MAX_AGE_PARAM,
                        86400000L);
                if (filename != null && !"".equals(filename)) {
                    final Playlist playlist = loadPlaylist(filename, maxAge);
                    // Cancellation wins over any result, even when loadPlaylist returned a
                    // playlist; a cancelled builder still held in the field also counts.
                    if (cancelled || (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistBuilder != null && playlistBuilder.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else {
                        if (playlist != null) {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The playlist becomes current only on success, so a failed load keeps
                            // the previous playlist for expand and save.
                            currentPlaylist = playlist;
                            broadcast.putExtra(PLAYLISTMANAGER_FILENAME_PARAM, filename);
                            broadcast.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA,
                                    playlist.id);
                            broadcastManager.sendBroadcast(broadcast);
                        } else {
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_NOTLOAD);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            // The status carries the reason loadPlaylist recorded, such as STALE,
                            // NOT_FOUND or ERROR_LOADING.
                            broadcast.putExtra(PLAYLISTMANAGER_STATUS_EXTRA, status.name());
                            broadcast.putExtra(PLAYLISTMANAGER_FILENAME_PARAM, filename);
                            broadcastManager.sendBroadcast(broadcast);
                        }
                    }
                } else {
                    // A null or empty file name fails without opening any file.
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
                // Expansion works on the current playlist, which must come from an earlier load or
                // setCurrentPlaylist; without one this ends with ERROR_EXPANDING.
                setStatus(PlaylistStatus.EXPANDING);
                final Playlist playlist = currentPlaylist;
                String playlistId = null;
                if (playlist != null) {
                    playlistId = playlist.id;
                    final int filesId =
                            intent.getIntExtra(PLAYLISTMANAGER_FILES_RES_ID_EXTRA, 0);
                    final int titlesId =
                            intent.getIntExtra(PLAYLISTMANAGER_TITLES_RES_ID_EXTRA, 0);
                    final int descriptionsId =
                            intent.getIntExtra(PLAYLISTMANAGER_DESCS_RES_ID_EXTRA, 0);
                    final int trackTypesId =
                            intent.getIntExtra(PLAYLISTMANAGER_TYPES_RES_ID_EXTRA, 0);
                    String filename = intent.getStringExtra(PLAYLISTMANAGER_FILENAME_PARAM);
                    // A null file name passes this test, so save can be true; savePlaylist then
                    // reports ERROR_SAVING after the expansion broadcast.
                    boolean save = (!"".equals(filename) &&
                            intent.getBooleanExtra(PLAYLISTMANAGER_SAVE_AFTER_EXPANDING, false));
                    Playlist newPlaylist = null;
                    // Checked once before building; a cancel during building is seen through the
                    // builder afterwards.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                        final Resources res = getResources();
                        if (res != null) {
                            // The builder takes the id, name and metadata of the current playlist,
                            // so the expanded playlist replaces it under the same id; the tracks
                            // come from the four string arrays.
                            playlistBuilder = new Playlist.PlaylistBuilder(playlist.id,
                                    playlist.name);
                            final String[] files = res.getStringArray(filesId);
                            final String[] titles =
                                    res.getStringArray(titlesId);
                            final String[] descriptions =
                                    res.getStringArray(descriptionsId);
                            final String[] trackTypes =
                                    res.getStringArray(trackTypesId);
                            playlistBuilder.description = playlist.description;
                            playlistBuilder.category = playlist.category;
                            playlistBuilder.author = playlist.author;
                            playlistBuilder.coverImage = playlist.coverImage;
                            newPlaylist = playlistBuilder.addTracks(files, titles, descriptions,
                                    trackTypes).build();
                        }
                    }
                    // If getResources returned null, newPlaylist stays null, and this ends in
                    // ERROR_EXPANDING or CANCELLED_EXPANDING depending on the builder held in the
                    // field.
                    if (playlistBuilder == null || !playlistBuilder.isCancelled()) {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // Order for listeners: AudioService gets the new playlist, it then
                            // becomes current and is broadcast, and only after that is it saved,
                            // which sends a second SAVED or ERROR broadcast.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            Intent broadcast = new Intent();
                            broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcast.addCategory(Intent.CATEGORY_DEFAULT);
                            currentPlaylist = newPlaylist;
                            broadcast.putExtra(PLAYLISTMANAGER_PLAYLIST_ID_EXTRA,
                                    newPlaylist.id);
                            broadcastManager.sendBroadcast(broadcast);
                            if (save) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE_PLAYLIST.equals(action)) {
                // SAVING is stored before savePlaylist so onDestroy leaves the write running; a
                // missing current playlist ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent
                        .getStringExtra(PLAYLISTMANAGER_FILENAME_PARAM));
            } else if (ACTION_CANCEL_OP.equals(action)) {
                // handled in onStartCommand
            }
        }
    }
    
    /**
     * Runs on the main thread before the intent is queued, so a cancel takes effect while the
     * worker is still busy with an earlier intent. It sets the flag, cancels the current file and
     * builder, and stops the service; super still queues the cancel intent, and onHandleIntent
     * ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_CANCEL_OP.equals(action)) {
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                }
                if (playlistBuilder != null) {
                    playlistBuilder.cancel();
                }
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }
    
    
// Private Fields
    
    private LocalBroadcastManager broadcastManager;
    /**
     * Mirror of the persisted status; it is volatile because onDestroy reads it on the main thread
     * while the worker writes it.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a cancel intent and read by the load and expand branches.
     */
    private volatile boolean cancelled;
    /**
     * Static, so the playlist survives across service instances and is reachable from the static
     * accessors.
     */
    private static Playlist currentPlaylist;
    /**
     * The most recent file operation, replaced on each load or save and kept so it can be
     * cancelled.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * The builder of the most recent expansion, kept so onStartCommand and onDestroy can cancel
     * it.
     */
    private volatile Playlist.PlaylistBuilder playlistBuilder;
}
