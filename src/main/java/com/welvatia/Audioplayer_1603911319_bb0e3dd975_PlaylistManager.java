/*
 * Runs playlist loading, expansion and saving one request at a time on an IntentService worker
 * thread. Each outcome goes out as a local broadcast, and each step is saved as a status in shared
 * preferences, where other components can query it through the static getters. LOAD reads a file,
 * checks its age and makes the result the shared current playlist. EXPAND appends tracks from
 * string-array resources to the current playlist and can then save it, and SAVE writes the current
 * playlist to a file. CANCEL is acted on in onStartCommand on the main thread, which flags the
 * running file or builder through volatile fields that the worker checks.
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

public class Audioplayer_1603911319_bb0e3dd975_PlaylistManager extends IntentService {
    /**
     * Request actions handled in onHandleIntent; CANCEL is also caught earlier, in onStartCommand,
     * so it can reach work that is already running.
     */
    public static final String ACTION_LOAD = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.action.LOAD";
    public static final String ACTION_EXPAND = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.action.EXPAND";
    public static final String ACTION_CANCEL = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.action.CANCEL";
    public static final String ACTION_SAVE = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.action.SAVE";

    /**
     * Keys for request and result extras; FILENAME and PLAYLIST_ID are used in both directions,
     * and STATUS carries a PlaylistStatus name on NOT_LOADED and ERROR broadcasts.
     */
    public static final String EXTRA_FILENAME = "com.welvatia.PlaylistManager.extra.FILENAME";
    public static final String EXTRA_FILES_RES_ID = "com.welvatia.PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = "com.welvatia.PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.welvatia.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = "com.welvatia.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.welvatia.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_MAX_AGE_MILLISECS = "com.welvatia.PlaylistManager.extra.MAX_AGE_MILLISECS";
    public static final String EXTRA_PLAYLIST_ID = "com.welvatia.PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_STATUS = "com.welvatia.PlaylistManager.extra.STATUS";

    /**
     * Results are sent through LocalBroadcastManager, so only receivers registered in this app's
     * process get them.
     */
    public static final String BROADCAST_ACTION_PLAYLIST_LOADED = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_NOT_LOADED = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String BROADCAST_ACTION_PLAYLIST_EXPANDED = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    public static final String BROADCAST_ACTION_PLAYLIST_SAVED = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String BROADCAST_ACTION_ERROR = "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.broadcast.ERROR";

    /**
     * Shared by all callers through the static accessors; EXPAND and SAVE read it as their input,
     * and a successful LOAD or EXPAND replaces it just before its broadcast.
     */
    private static Playlist currentPlaylist = null;
    private LocalBroadcastManager broadcastManager;
    /**
     * Set on the main thread by onStartCommand and read on the worker thread, hence volatile; the
     * file and builder fields below are written by the worker and cancelled from the main thread
     * or onDestroy.
     */
    private volatile boolean cancelled;
    private volatile Playlist.PlaylistFile playlistFile;
    private volatile Playlist.PlaylistBuilder playlistBuilder;
    /**
     * In-memory copy of the last status written to preferences; broadcastNotLoaded and
     * broadcastError read it for EXTRA_STATUS, so setStatus must run before those broadcasts.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1603911319_bb0e3dd975_PlaylistManager() {
        super("Audioplayer_1603911319_bb0e3dd975_PlaylistManager");
    }

    /**
     * Builds a LOAD request with max age 0, which turns the staleness check off, so the file is
     * loaded however old it is; without this extra the worker would use its one-day default.
     */
    static Intent loadIntent(Context cx, String loadFilename) {
        Intent intent = new Intent(ACTION_LOAD, null, cx, Audioplayer_1603911319_bb0e3dd975_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, loadFilename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled; the reason is left
     * in the status, not in the return value.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        playlistFile = new Playlist.PlaylistFile();
        Playlist playlist = null;
        try {
            long currentTime = System.currentTimeMillis();
            playlistFile.open(this, filename);
            // A file cancelled or failed after open is not read, so the result stays null; a
            // failed one is reported as ERROR_LOADING.
            if (!playlistFile.isCancelled() && !playlistFile.isFailed()) {

                // A non-positive max age disables the staleness check
                long ageMillis = currentTime - playlistFile.timestamp;
                // With the one-day limit of 86,400,000 ms, a file stamped 90,000,000 ms before
                // currentTime is STALE; a stamp later than currentTime gives a negative age and is
                // STALE as well.
                if (maxAgeMillis > 0L && (ageMillis < 0L || ageMillis > maxAgeMillis)) {
                    setStatus(PlaylistStatus.STALE);
                    return null;
                }
                playlist = playlistFile.read(this);
                setStatus(PlaylistStatus.FRESH);
                // AudioService gets the playlist here, before onHandleIntent checks for
                // cancellation, so it can receive a playlist whose load is then reported as
                // CANCELLED_LOADING.
                AudioService.onPlaylistLoaded(playlist);
            } else if (playlistFile.isFailed()) {
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        } catch (FileNotFoundException ex) {
            setStatus(PlaylistStatus.NOT_FOUND);
        } catch (IOException ex) {
            ex.printStackTrace();
            setStatus(PlaylistStatus.ERROR_LOADING);
        }
        return playlist;
    }

    /**
     * Each status change goes both to the field, for this service's own broadcasts, and to
     * preferences, for getStatus in other components.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        writeStatus("STATUS", status);
    }

    private void writeStatus(String key, PlaylistStatus status) {
        SharedPreferences prefs = getSharedPreferences("com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager", MODE_PRIVATE);
        if (prefs == null) return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor == null) return;
        prefsEditor.putString(key, status.name());
        // commit writes synchronously, so a getStatus call made after setStatus returns sees the
        // new value.
        prefsEditor.commit();
    }

    /**
     * Reads the status last persisted by this service, or UNKNOWN when nothing has been saved yet.
     * Values written by writeStatus are enum names, which valueOf maps back to their constants.
     */
    static PlaylistStatus getStatus(ContextWrapper cx) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        // This preferences name must match the one in writeStatus, or reads would return UNKNOWN.
        SharedPreferences prefs = cx.getSharedPreferences("com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager", MODE_PRIVATE);
        if (prefs != null) {
            String key = "STATUS";
            if (prefs.contains(key)) {
                String statusName = prefs.getString(key, PlaylistStatus.UNKNOWN.name());
                result = PlaylistStatus.valueOf(statusName);
            }
        }
        return result;
    }

    /**
     * Shared leading part of the ACTION_ and BROADCAST_ACTION_ strings; the EXTRA_ keys do not
     * start with it.
     */
    public static String getActionPrefix() {
        return "com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager.";
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * EXPANDING counts as loading here and as saving in isSaving, since an expansion may end with
     * a save.
     */
    static boolean isLoading(ContextWrapper cx) {
        PlaylistStatus status = getStatus(cx);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper cx) {
        return getStatus(cx) == PlaylistStatus.EXPANDING;
    }

    static boolean isSaving(ContextWrapper cx) {
        PlaylistStatus status = getStatus(cx);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {

        // While status is SAVING the file is left running; otherwise a file still loading or
        // saving is marked CANCELLED.
        if (status != PlaylistStatus.SAVING && playlistFile != null && (playlistFile.isLoading() || playlistFile.isSaving())) {
            playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        // A builder that is running or waiting is cancelled so an expansion does not continue
        // after the service is gone.
        if (playlistBuilder != null && (playlistBuilder.isRunning() || playlistBuilder.isWaiting())) {
            playlistBuilder.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // Intents are handled one after another on the worker thread, so a request starts only
        // after the previous one has returned.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);

                // The default, 24 × 60 × 60 × 1000 = 86,400,000 ms, applies only when the extra is
                // absent; loadIntent always passes 0.
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 24 * 60 * 60 * 1000L);
                Playlist playlist = null;
                // A null or empty filename fails at once, without touching the file system.
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                } else {
                    playlist = loadPlaylist(filename, maxAgeMillis);
                    // Any of the three cancel markers turns the result into CANCELLED_LOADING,
                    // replacing whatever status loadPlaylist set, even when a playlist was read.
                    if (!cancelled && (playlistFile == null || !playlistFile.isCancelled()) && (playlistBuilder == null || !playlistBuilder.isCancelled())) {
                        if (playlist != null) {
                            broadcastLoaded(filename, playlist);
                        } else {
                            // NOT_LOADED carries the reason loadPlaylist left in status, such as
                            // STALE or NOT_FOUND.
                            broadcastNotLoaded(filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                Playlist oldPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                // EXPAND works only on currentPlaylist; with none loaded it fails at once, and the
                // error carries no playlist ID.
                if (oldPlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                } else {
                    // Kept for the error broadcasts below, which report which playlist failed to
                    // expand.
                    String playlistId = oldPlaylist.id;
                    // A missing resource ID arrives as 0, which names no string array, so callers
                    // must pass all four IDs.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // An empty filename turns saving off; a null one does not, so the later save
                    // reports ERROR_SAVING after the expansion has already succeeded.
                    boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancellation is reported here and skips the checks below
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, oldPlaylist.id);
                        return;
                    } else {
                        Resources res = getResources();
                        // Without resources newPlaylist stays null, which leads to ERROR_EXPANDING
                        // below.
                        if (res != null) {
                            // Stored in the field before use so a CANCEL on the main thread can
                            // reach the builder while addTracks runs.
                            playlistBuilder = new Playlist.PlaylistBuilder(oldPlaylist.id, oldPlaylist.name);
                            String[] filenames = res.getStringArray(filesResId);
                            String[] trackTitles = res.getStringArray(titlesResId);
                            String[] descriptions = res.getStringArray(descriptionsResId);
                            String[] trackTypes = res.getStringArray(trackTypeResId);
                            // Start from the tracks of the current playlist, then add the ones from resources
                            Playlist.PlaylistBuilder builder = playlistBuilder;
                            // The builder starts from the current playlist's arrays, not
                            // copies of them, so addTracks must not change those arrays
                            // in place.
                            builder.files = oldPlaylist.files;
                            builder.descriptions = oldPlaylist.descriptions;
                            builder.titles = oldPlaylist.titles;
                            builder.trackTypes = oldPlaylist.trackTypes;
                            newPlaylist = builder
                                    .addTracks(filenames, trackTitles, descriptions, trackTypes)
                                    .build();
                        }
                    }
                    // A cancel seen only by the builder during addTracks is reported here, even
                    // when a playlist was built.
                    if (playlistBuilder != null && playlistBuilder.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else {
                        if (newPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService receives the new playlist, and it is told before
                            // currentPlaylist is replaced by broadcastExpanded.
                            AudioService.onPlaylistExpanded(newPlaylist);
                            broadcastExpanded(newPlaylist);
                            // The save follows the EXPANDED broadcast, so status moves on from
                            // EXPANDED to SAVING and then to SAVED or ERROR_SAVING, with the
                            // matching broadcast.
                            if (saveAfterExpanding) {
                                savePlaylist(newPlaylist, filename);
                            }
                        } else {
                            setStatus(PlaylistStatus.ERROR_EXPANDING);
                            broadcastError(null, playlistId);
                        }
                    }
                }
            } else if (ACTION_SAVE.equals(action)) {
                // Saves whatever currentPlaylist holds when the request reaches the worker, not
                // when it was sent.
                setStatus(PlaylistStatus.SAVING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, filename);
            } else if (ACTION_CANCEL.equals(action)) {

            }
        }
    }

    /**
     * Status is set to SAVING before the file object exists, so onDestroy, which checks status
     * first, leaves this write alone.
     */
    private void savePlaylist(Playlist playlist, String filename) {

        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        } else {

            setStatus(PlaylistStatus.SAVING);
            // Held in the field so a CANCEL on the main thread can mark it while it writes.
            playlistFile = new Playlist.PlaylistFile(playlist);
            try {
                playlistFile.write(this, filename);
                setStatus(PlaylistStatus.SAVED);
                broadcastSaved(filename);
            } catch (IOException ex) {
                ex.printStackTrace();
                // A failed write is reported as ERROR_SAVING together with the filename.
                setStatus(PlaylistStatus.ERROR_SAVING);
                broadcastError(filename, null);
            }
        }
    }

    /**
     * Runs on the main thread before the intent is queued, so CANCEL takes effect on the work
     * already running instead of waiting behind it. The intent still goes to the superclass and
     * later reaches onHandleIntent, whose CANCEL branch does nothing.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistFile != null) playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
                if (playlistBuilder != null) playlistBuilder.cancel();
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastLoaded(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent loadedIntent = new Intent();
            loadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_LOADED);
            loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, so a receiver that calls getCurrentPlaylist gets this
            // playlist.
            currentPlaylist = playlist;
            loadedIntent.putExtra(EXTRA_FILENAME, filename);
            loadedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(loadedIntent);
        }
    }

    private void broadcastNotLoaded(String filename) {
        Intent notLoadedIntent = new Intent();
        notLoadedIntent.setAction(BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(notLoadedIntent);
    }

    private void broadcastExpanded(Playlist playlist) {
        if (playlist != null) {
            Intent expandedIntent = new Intent();
            expandedIntent.setAction(BROADCAST_ACTION_PLAYLIST_EXPANDED);
            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
            // Replaced before sending, as in broadcastLoaded.
            currentPlaylist = playlist;
            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            broadcastManager.sendBroadcast(expandedIntent);
        }
    }

    private void broadcastSaved(String filename) {
        Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_ACTION_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The reason travels as the status name, so setStatus must come first; filename and playlist
     * ID are added only when known, and receivers must treat both as optional.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ACTION_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) errorIntent.putExtra(EXTRA_FILENAME, filename);
        if (playlistId != null) errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }
}
