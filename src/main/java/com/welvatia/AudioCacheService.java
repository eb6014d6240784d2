/*
 * Runs an Android service that owns the live audio cache map and coordinates the helper services
 * that load, save, download and update cache files. Callers use onStartCommand actions or the
 * AudioCacheApi methods, which start AudioCacheLoader, AudioCacheSaver and FileDownloader by
 * intent. Their results come back as local broadcasts to four inner receivers, which update
 * cacheMap and send AudioCache broadcasts to clients. Shared fields hold the current, loading and
 * saving file names, the change and save times, and the pending download URIs. Each started
 * download adds one foreground user, and the last completion saves changed state and leaves the
 * foreground.
 */
package com.welvatia;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;

import com.welvatia.CacheItem.CacheState;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;

public class AudioCacheService extends Service implements AudioCacheApi {

    /**
     * Capacity argument given to every AudioCacheMap this class creates, in the field initializer,
     * in onCreate and in switchCache.
     */
    private final static int DEFAULT_CACHE_SIZE = 1024;

    /**
     * Static so other classes can build maps of the same size without an instance of the service.
     */
    static int getDefaultCacheSize() {
        return DEFAULT_CACHE_SIZE;
    }

    /**
     * Handles AudioCacheLoader results for two kinds of load. A plain load comes from startLoad
     * and is tracked by loadingFileName. A merge-and-delete load comes from requestLoad and
     * carries MERGE_AND_DELETE=true, so it folds an older cache file into the current one.
     */
    public class AudioCacheLoaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            // Set only when a merge really took place, so LOADED is broadcast only for loads that
            // changed the live map.
            boolean update;
            String action = intent.getAction();

            if ("com.welvatia.AudioCacheLoader.broadcast.LOADED".equals(action)) {

                String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");

                if (fileName != null && fileName.length() > 0) {

                    // Only requestLoad sets this extra. Loads from startLoad omit it, so it
                    // defaults to false.
                    boolean mergeAndDelete = intent.getBooleanExtra("com.welvatia.extra.MERGE_AND_DELETE", false);

                    if (mergeAndDelete) {

                        File oldFile;
                        String oldPath;

                        update = false;

                        // A merge load of the current file itself is ignored, because merging a
                        // map into itself and then deleting its own file would lose the current
                        // cache.
                        if (fileName != null && fileName.length() > 0 && !fileName.equals(currentFileName)) {

                            // Looks up the map registered under the loaded name in the static
                            // registry. When none is registered, nothing changes and no broadcast
                            // is sent.
                            AudioCacheMap oldMap = getCacheMap(fileName);

                            if (oldMap != null) {

                                // The adopted map now reports deletions and state changes to this
                                // service, so they reach its broadcasts and lastChangeTime.
                                oldMap.deleteListener = deleteListener;
                                oldMap.statusListener = statusListener;

                                // Merges the live map into the loaded one. This is skipped when
                                // both are the same object or when there is no live map.
                                if (oldMap != cacheMap && cacheMap != null) {
                                    oldMap.mergeFrom(cacheMap);
                                }

                                cacheMap = oldMap;

                                // The merged map takes the place of the current file's entry. The
                                // entry under the old name is removed a few lines below.
                                registerCacheMap(currentFileName, cacheMap);

                                // getFileStreamPath resolves the name inside the app's private
                                // files directory. The delete runs asynchronously, and its
                                // callback ignores the outcome.
                                oldFile = getFileStreamPath(fileName);
                                oldPath = oldFile.getAbsolutePath();

                                if (oldFile.exists()) {

                                    FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                                        @Override
                                        public void onDeleteFinished(boolean success) {
                                        }
                                    });

                                    deleteTask.execute(oldPath);
                                }

                                // Flags the old name in preferences so later requestLoad calls
                                // skip it. This happens whether or not the file delete succeeds.
                                markNotFound(AudioCacheService.this, fileName);

                                // Drops the old name from the registry, so getCacheMap no longer
                                // returns the merged map under that name.
                                if (fileName != null && fileName.length() > 0 && cacheMaps != null) {
                                    cacheMaps.remove(fileName);
                                }

                                update = true;
                            }
                        }

                        // Moving lastChangeTime forward makes hasPendingChange true, so the next
                        // saveCurrentCache writes the merged result under the current name.
                        if (update) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                        }

                    } else if (fileName.equals(currentFileName)) {

                        // A plain load finished for the current file. loadingFileName still equals
                        // fileName here, so if switchCache finds no registered map, its own
                        // startLoad call is blocked by the guard. loadingFileName is cleared only
                        // afterwards.
                        switchCache(fileName, true);

                        // Drops the queued name if it is the one just loaded, so the saver
                        // receiver does not load it a second time.
                        if (fileName.equals(nextFileName)) {
                            nextFileName = "";
                        }

                        // Counts the freshly loaded or merged map as a change, so a later
                        // saveCurrentCache writes it back.
                        lastChangeTime = System.currentTimeMillis();

                        broadcastLoaded(fileName);

                        loadingFileName = "";
                    }
                }

            } else if ("com.welvatia.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {

                // Only a cancellation of the load this service started is passed on. Merge loads
                // from requestLoad never set loadingFileName, so their cancellations go
                // unreported.
                String filename = intent.getStringExtra("com.welvatia.extra.FILENAME");

                if (filename != null && filename.equals(loadingFileName)) {

                    broadcastCancelled(filename);

                    loadingFileName = "";
                }

            } else if ("com.welvatia.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {

                String filename = intent.getStringExtra("com.welvatia.extra.FILENAME");

                // For a merge load, a missing file is recorded so requestLoad stops asking for it,
                // and clients get no broadcast. For the plain load in flight, it becomes a generic
                // ERROR.
                boolean mergeAndDelete = intent.getBooleanExtra("com.welvatia.extra.MERGE_AND_DELETE", false);

                if (mergeAndDelete) {

                    markNotFound(AudioCacheService.this, filename);

                } else if (filename != null && filename.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }

            } else if ("com.welvatia.AudioCacheLoader.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.welvatia.extra.FILENAME");

                boolean mergeAndDelete = intent.getBooleanExtra("com.welvatia.extra.MERGE_AND_DELETE", false);

                // Errors from merge loads are dropped silently. Only the plain load in flight
                // turns into an ERROR broadcast and frees loadingFileName.
                if (!mergeAndDelete && filename != null && filename.equals(loadingFileName)) {

                    broadcastError();

                    loadingFileName = "";
                }
            }
        }
    }

    /**
     * Handles AudioCacheSaver outcomes. An outcome is used only when it names the save in flight.
     * Every outcome frees savingFileName and then starts the load queued in nextFileName, if there
     * is one.
     */
    public class AudioCacheSaverReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String action = intent.getAction();

            if ("com.welvatia.AudioCacheSaver.broadcast.SAVED".equals(action)) {

                String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");

                if (fileName != null && fileName.equals(savingFileName)) {

                    // Only a successful save moves lastSaveTime forward, to the time the save
                    // started, so a change made while it ran stays pending. After a cancelled or
                    // failed save, hasPendingChange stays true.
                    lastSaveTime = intent.getLongExtra("com.welvatia.extra.TIMESTAMP", lastSaveTime);

                    broadcastSaved(fileName);

                    // Clearing the name lets startSave accept the same file again, since its guard
                    // rejects a name equal to savingFileName.
                    savingFileName = "";

                    // The queued load starts only once no save is running. The queue is cleared
                    // after startLoad, which also clears it when the name matches.
                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }

            } else if ("com.welvatia.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {

                String filename = intent.getStringExtra("com.welvatia.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // A cancelled save leaves lastSaveTime as it was, so the change stays pending
                    // and the next saveCurrentCache retries it.
                    broadcastCancelled(filename);

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }
            } else if ("com.welvatia.AudioCacheSaver.broadcast.ERROR".equals(action)) {

                String filename = intent.getStringExtra("com.welvatia.extra.FILENAME");

                if (filename != null && filename.equals(savingFileName)) {

                    // A failed save is reported as a generic ERROR with an empty FILE extra. The
                    // change stays pending.
                    broadcastError();

                    savingFileName = "";

                    if (nextFileName != null && nextFileName.length() > 0) {
                        startLoad(nextFileName);
                        nextFileName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles FileDownloader events. An event is used when it was started for the current cache
     * file (thisFile) or when its URI is already in the current map. Other completions, for other
     * cache files, are passed to AudioCacheUpdater.
     */
    public class FileDownloaderReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String fileName;
            String fromUri;
            String toPath;

            String action = intent.getAction();

            String audioCacheFileName = intent.getStringExtra("com.welvatia.extra.AUDIO_CACHE_FILENAME");

            // thisFile is true when the download was started while the same cache file was
            // current, because download() stamps currentFileName into AUDIO_CACHE_FILENAME.
            // thisOrAny also accepts a URI that the live map already holds, even if it was started
            // under another cache file.
            boolean thisFile = audioCacheFileName != null && audioCacheFileName.equals(currentFileName);
            boolean thisOrAny = thisFile || cacheMap.hasItem(intent.getStringExtra("com.welvatia.extra.FROM_URI"));

            if ("com.welvatia.FileDownloader.broadcast.DOWNLOADING".equals(action)) {

                fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");

                // Both checks are repeated per action because fromUri has to be read from each
                // intent. An empty or missing URI is ignored in every branch.
                if (fromUri != null && fromUri.length() > 0 && (thisFile || cacheMap.hasItem(fromUri))) {

                    // Item is being downloaded so set the state.
                    toPath = intent.getStringExtra("com.welvatia.extra.TO_PATH");
                    cacheMap.setState(fromUri, CacheState.DOWNLOADING);

                    // Marks the URI as pending so that its completion below releases a foreground
                    // user and clears the entry.
                    markPending(fromUri);

                    broadcastDownloading(fromUri, toPath);
                }
            }

            if ("com.welvatia.FileDownloader.broadcast.DOWNLOADED".equals(action)) {

                fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisFile || cacheMap.hasItem(fromUri))) {

                    toPath = intent.getStringExtra("com.welvatia.extra.TO_PATH");

                    // Sets the item's flag to true and moves it to DOWNLOADED before any
                    // broadcast, so listeners reacting to DOWNLOADED see the updated map.
                    cacheMap.setFlag(fromUri, true);
                    cacheMap.setState(fromUri, CacheState.DOWNLOADED);

                    boolean autoPlay = intent.getBooleanExtra("com.welvatia.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        // The caller's PendingIntent travels through the downloader and is fired
                        // only after a successful download. If it has been cancelled in the
                        // meantime, it is skipped quietly.
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.welvatia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // Read before the removal below, because isPending consults the very set that
                    // is about to lose this URI.
                    boolean pendingFile = thisFile || isPending(fromUri);

                    // The set is dropped when it becomes empty. isPending treats null as empty,
                    // and markPending recreates the set on demand.
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    // Releases this download's foreground user. For example, two downloads started
                    // give activeDownloads 2. The first DOWNLOADED brings it to 1 and the
                    // notification stays. The second brings it to 0, which saves the cache if it
                    // changed and removes the notification.
                    if (pendingFile) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }

                // If current media, don't send this to AudioCacheUpdater service, will update current cache service instead
                if (!thisOrAny) {
                    // This download belongs to another cache file and its URI is not in the live
                    // map. It is handed to AudioCacheUpdater with all original extras plus KEY and
                    // PATH, but only when the cache name, URI and path are all non-empty.
                    toPath = intent.getStringExtra("com.welvatia.extra.TO_PATH");
                    if (audioCacheFileName != null && !audioCacheFileName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toPath != null && !toPath.isEmpty()) {
                        Intent updateServiceIntent = new Intent("com.welvatia.AudioCacheUpdater.action.SET_DOWNLOADED", null, AudioCacheService.this.getApplicationContext(), AudioCacheUpdater.class);
                        updateServiceIntent.putExtras(intent.getExtras());
                        updateServiceIntent.putExtra("com.welvatia.extra.AUDIO_CACHE_FILENAME", audioCacheFileName);
                        updateServiceIntent.putExtra("com.welvatia.extra.KEY", fromUri);
                        updateServiceIntent.putExtra("com.welvatia.extra.PATH", toPath);
                        // On API 26 and later ContextCompat uses startForegroundService, and plain
                        // startService before that.
                        ContextCompat.startForegroundService(AudioCacheService.this, updateServiceIntent);
                    }
                }
            }

            if ("com.welvatia.FileDownloader.broadcast.PROGRESS".equals(action)) {

                // Progress updates only the shared notification. Item state and client broadcasts
                // are not touched.
                fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisFile || cacheMap.hasItem(fromUri))) {

                    // Item is being downloaded so pass on progress notification.
                    long progressBytes = intent.getLongExtra("com.welvatia.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.welvatia.extra.TOTAL_BYTES", 0);

                    toPath = intent.getStringExtra("com.welvatia.extra.TO_PATH");

                    // The notification shows just the last path segment. For example,
                    // "/cache/a/song.mp3" gives "song.mp3", a path with only backslashes such as
                    // "x\\y.mp3" gives "y.mp3", and a path with no separator is shown whole.
                    if (toPath == null) {
                        fileName = "";
                    } else {
                        fileName = toPath;
                        int sep = fileName.lastIndexOf('/');
                        if (sep < 0) {
                            sep = fileName.lastIndexOf('\\');
                        }
                        if (sep >= 0) {
                            fileName = fileName.substring(sep + 1);
                        }
                    }

                    // The same builder that download() uses is reused here. setContentText changes
                    // that shared builder, which is why download() resets the text to empty.
                    NotificationCompat.Builder builder = getNotificationBuilder();
                    Notification notification = builder.setContentText(fileName)
                                                       .setProgress((int)totalBytes, (int)progressBytes, false)
                                                       .build();

                    // Reusing the foreground notification's id updates that notification in place
                    // instead of posting a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            }

            if ("com.welvatia.FileDownloader.broadcast.CANCELLED".equals(action)) {

                fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisFile || cacheMap.hasItem(fromUri))) {

                    // Item is being downloaded so set the state.
                    cacheMap.setState(fromUri, CacheState.CANCELLED);

                    // If this download was counted, release its share of the foreground notification.
                    boolean pendingFile = thisFile || isPending(fromUri);
                    
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    if (pendingFile) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }

            if ("com.welvatia.FileDownloader.broadcast.ERROR".equals(action)) {

                fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0 && (thisFile || cacheMap.hasItem(fromUri))) {

                    // Item is being downloaded so set the state.
                    cacheMap.setState(fromUri, CacheState.ERROR);

                    // Pass on error message.
                    String errorMessage = intent.getStringExtra("com.welvatia.extra.ERROR_MESSAGE");
                    // A message present in the intent goes into the FILE extra through the
                    // one-argument overload. A missing or empty message falls back to the bare
                    // ERROR.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        broadcastError(errorMessage);
                    } else {
                        broadcastError();
                    }

                    // If this download was counted, release its share of the foreground notification.
                    boolean pendingFile = thisFile || isPending(fromUri);
                    
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    
                    if (pendingFile) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Handles AudioCacheUpdater results for downloads that FileDownloaderReceiver forwarded to it.
     * These never touch the live map. They only release the foreground user of a URI that this
     * service still has pending, and on success they fire autoplay and broadcast DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends android.content.BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {

            String fromUri;
            String toPath;

            String action = intent.getAction();

            if ("com.welvatia.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

                fromUri = intent.getStringExtra("com.welvatia.extra.KEY");

                if (fromUri != null && fromUri.length() > 0) {

                    toPath = intent.getStringExtra("com.welvatia.extra.PATH");

                    boolean autoPlay = intent.getBooleanExtra("com.welvatia.extra.AUTOPLAY", false);
                    if (autoPlay) {
                        PendingIntent pendingIntent = intent.getParcelableExtra("com.welvatia.extra.AUTOPLAY_INTENT");
                        if (pendingIntent != null) {
                            try {
                                pendingIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // thisFile has no role here because the updater intents carry only KEY and
                    // PATH. Only a URI recorded by markPending counts as a foreground user.
                    boolean pendingFile = isPending(fromUri);

                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }

                    broadcastDownloaded(fromUri, toPath);

                    if (pendingFile) {
                        --activeDownloads;
                        if (activeDownloads <= 0) {
                            activeDownloads = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.welvatia.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                fromUri = intent.getStringExtra("com.welvatia.extra.KEY");
                // Cancellation and error are released only for pending URIs, and nothing is
                // broadcast to clients.
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            } else if ("com.welvatia.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                fromUri = intent.getStringExtra("com.welvatia.extra.KEY");
                if (fromUri != null && fromUri.length() > 0 && isPending(fromUri)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(fromUri);
                        if (pendingDownloads.isEmpty()) {
                            pendingDownloads = null;
                        }
                    }
                    --activeDownloads;
                    if (activeDownloads <= 0) {
                        activeDownloads = 0;
                        saveCurrentCache();
                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Assigned in onCreate. Every broadcast helper sends through it, so none of them may run
     * before onCreate.
     */
    private LocalBroadcastManager localBroadcastManager;
    
    /**
     * Each receiver is non-null exactly while it is registered. onCreate and onDestroy test these
     * fields to register and unregister once.
     */
    private FileDownloaderReceiver downloaderReceiver;
    private AudioCacheSaverReceiver saverReceiver;
    private AudioCacheLoaderReceiver loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * Created lazily by getNotificationBuilder and shared by download() and the progress updates.
     */
    private NotificationCompat.Builder notificationBuilder;
    private NotificationManager notificationManager;

    /**
     * Static registry from cache file name to map, shared by all instances and by the static
     * accessors. It is created as a ConcurrentHashMap on the first registration.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Name the live cacheMap belongs to. An empty string means no file is selected, which makes
     * saves under this name no-ops.
     */
    private String currentFileName = "";
    /**
     * Name of the save in flight, or "" when none is running. Only outcomes naming it are used by
     * AudioCacheSaverReceiver.
     */
    private String savingFileName;
    /**
     * Name of the plain load in flight, or "" when none is running. startLoad refuses to start the
     * same name twice.
     */
    private String loadingFileName;
    /**
     * Name whose load is deferred until the current save finishes. An empty string means none is
     * queued.
     */
    private String nextFileName = "";

    /**
     * Both times start at 0, so a new instance has no pending change. Status changes, loads and
     * merges move lastChangeTime forward, and saves move lastSaveTime forward.
     */
    private long lastChangeTime;
    private long lastSaveTime;

    /**
     * URIs whose download was started or reported DOWNLOADING, null when there are none.
     * activeDownloads counts foreground users and is clamped at 0 whenever it is decremented.
     */
    private Set<String> pendingDownloads;
    private int activeDownloads;

    /**
     * Optional in-process listener. statusListener calls it after each STATUS_CHANGE broadcast.
     */
    private StatusListener listener;
    
    /**
     * A null map unregisters the name. An empty or null name is ignored in both cases.
     */
    public static void registerCacheMap(String fileName, AudioCacheMap map) {

        if (fileName != null && fileName.length() > 0) {

            if (cacheMaps == null) {
                cacheMaps = new java.util.concurrent.ConcurrentHashMap<>();
            }

            if (map != null) {
                cacheMaps.put(fileName, map);
            } else {
                cacheMaps.remove(fileName);
            }
        }
    }

    /**
     * Returns null for an empty name, an unregistered name, or a registry that has not been
     * created yet.
     */
    public static AudioCacheMap getCacheMap(String fileName) {

        if (fileName != null && fileName.length() > 0) {
            if (cacheMaps != null) {
                return cacheMaps.get(fileName);
            }
        }

        return null;
    }

    /**
     * Stores "notfound_" plus the name as true in the private "AudioCacheService" preferences,
     * which requestLoad checks. apply() writes to disk asynchronously.
     */
    private static void markNotFound(Context context, String filename) {

        if (filename != null && filename.length() > 0) {

            SharedPreferences preferences = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {

                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {

                    editor.putBoolean("notfound_" + filename, true);

                    editor.apply();
                }
            }
        }
    }

    private void startSave(String fileName, AudioCacheMap audioCacheMap) {

        // A save is already running for this name, so the request is dropped. A different name
        // replaces savingFileName, after which only the newer save's outcome is recognised.
        if (fileName != null && fileName.length() > 0 && audioCacheMap != null && !fileName.equals(savingFileName)) {

            Intent saverIntent = new Intent(this, AudioCacheSaver.class);

            // The saver gets only the file name and a start timestamp, so the map is registered
            // under that name before the saver starts.
            registerCacheMap(fileName, audioCacheMap);

            saverIntent.putExtra("com.welvatia.extra.FILENAME", fileName);
            // This start time comes back in SAVED and becomes lastSaveTime. Changes made after it
            // stay pending.
            saverIntent.putExtra("com.welvatia.extra.TIMESTAMP", System.currentTimeMillis());

            savingFileName = fileName;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Every call counts one more foreground user. Each decrement, in the receivers or at the end of
     * a download() that started nothing, must pair with one call, or the notification stays up or
     * goes away too early.
     */
    private void startForegroundNotification(Notification notification) {
        ++activeDownloads;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * The channel id "audio_cache" has to match the one getNotificationBuilder uses. The channel
     * is low-importance, with no badge, lights or vibration, and is hidden on the lock screen.
     */
    @TargetApi(Build.VERSION_CODES.O)
    private void createChannel() {

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {

            String channelId = "audio_cache";
            String channelTitle = getString(R.string.audio_manager_notification_channel);

            NotificationChannel channel = new NotificationChannel(channelId,
                                                                  channelTitle,
                                                                  NotificationManager.IMPORTANCE_LOW);

            // Configure the notification channel.
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);

            notificationManager.createNotificationChannel(channel);
        }
    }

    /**
     * Attached to every map the service adopts. A successful delete becomes a DELETED broadcast,
     * and a failed one becomes an ERROR whose message names the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = new AudioCacheMap.DeleteListener() {

        @Override
        public void onDeleted(String fromUri, String toPath, boolean deleted) {

            if (deleted) {
                broadcastDeleted(fromUri, toPath);

            } else {
                String errorMessage = getString(R.string.unable_to_delete_file, toPath);
                broadcastError(fromUri, errorMessage);
            }
        }
    };

    /**
     * Field initializers run in textual order, so deleteListener above is already set here.
     * statusListener is declared further down and is still null, which is why onCreate and
     * switchCache attach it separately.
     */
    private AudioCacheMap cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
    
    /**
     * Makes fileName the current cache. A registered map is adopted, with the previous live map
     * merged into it when merge is true. With no registered map, the service starts from a fresh
     * empty map, registers it and asks the loader to fill it.
     */
    private void switchCache(String fileName, boolean merge) {

        AudioCacheMap audioCacheMap = getCacheMap(fileName);
        if (audioCacheMap == null) {
            // No saved cache map for this fileName so start again with new empty one and load it from file system.
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
            cacheMap.statusListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            startLoad(fileName);
        } else {
            // Reuse the saved map, merging the current one into it if asked.
            audioCacheMap.deleteListener = deleteListener;
            audioCacheMap.statusListener = statusListener;
            if (merge && cacheMap != null && audioCacheMap != cacheMap) {
                audioCacheMap.mergeFrom(cacheMap);
            }
            cacheMap = audioCacheMap;
        }

        // Set last, after cacheMap already points at the map for fileName.
        currentFileName = fileName;
    }

    /**
     * Saves under currentFileName only when something changed since the last successful save. An
     * empty name makes startSave do nothing.
     */
    private void saveCurrentCache() {
        if (hasPendingChange()) {
            startSave(currentFileName, cacheMap);
        }
    }

    /**
     * Sent instead of starting a download when the item is cached and its file still exists.
     */
    private void broadcastAlreadyInCache(String fromUri, String toPath) {
        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvatia.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvatia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * For example, lastChangeTime 5000 and lastSaveTime 4000 give true. Equal times give false, so
     * a save that started after the last change leaves nothing pending.
     */
    private boolean hasPendingChange() {
        boolean pendingChange = false;
        if (lastChangeTime > lastSaveTime) {
            pendingChange = true;
        }
        return pendingChange;
    }

    private NotificationCompat.Builder getNotificationBuilder() {

        // Built once per instance. Later callers change only the content text and progress on this
        // shared builder.
        if (notificationBuilder == null) {

            String channelId = "audio_cache";

            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), channelId)
                 .setContentTitle(getString(R.string.status_downloading))
                 .setCategory(Notification.CATEGORY_SERVICE)
                 .setSmallIcon(android.R.drawable.stat_sys_download)
                 .setTicker("")
                 .setOnlyAlertOnce(true)
                 .setOngoing(true)
                 // no timestamp
                 .setShowWhen(false);
        }

        return notificationBuilder;
    }

    private void markPending(String fromUri) {
        if (pendingDownloads == null) {
            // ArraySet keeps one entry per URI, so marking an already pending URI has no further
            // effect.
            pendingDownloads = new android.support.v4.util.ArraySet<String>();
        }
        pendingDownloads.add(fromUri);
    }

    final boolean isPending(String fromUri) {
        return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new ServiceBinder wrapping this service instance.
        return new ServiceBinder<AudioCacheService>(this);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // True if you would like onRebind() called next time a client binds to the service.
        return true;
    }

    @Override
    public void onCreate() {

        super.onCreate();

        // The broadcast manager must exist before the receivers below are registered and before
        // any broadcast helper runs.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        // Gives NetworkUtils the application context before download() or deleteCache() call
        // isOnline().
        NetworkUtils.context = getApplicationContext();

        notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            createChannel();
        }

        // Replaces the shared EMPTY placeholder with a real map. Otherwise the map built by the
        // field initializer is kept.
        if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY) {
            cacheMap = new AudioCacheMap(DEFAULT_CACHE_SIZE, deleteListener);
        }
        // statusListener was still null when the field initializer built the map, so it is
        // attached here.
        cacheMap.statusListener = statusListener;

        // All four receivers register on LocalBroadcastManager, so they receive only in-process
        // broadcasts that carry CATEGORY_DEFAULT.
        if (downloaderReceiver == null) {

            IntentFilter downloadIntentFilter = new IntentFilter("com.welvatia.FileDownloader.broadcast.DOWNLOADED");
            downloadIntentFilter.addAction("com.welvatia.FileDownloader.broadcast.DOWNLOADING");
            downloadIntentFilter.addAction("com.welvatia.FileDownloader.broadcast.PROGRESS");
            downloadIntentFilter.addAction("com.welvatia.FileDownloader.broadcast.CANCELLED");
            downloadIntentFilter.addAction("com.welvatia.FileDownloader.broadcast.ERROR");
            downloadIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            localBroadcastManager.registerReceiver(downloaderReceiver, downloadIntentFilter);
        }

        if (saverReceiver == null) {

            IntentFilter saverIntentFilter = new IntentFilter("com.welvatia.AudioCacheSaver.broadcast.SAVED");
            saverIntentFilter.addAction("com.welvatia.AudioCacheSaver.broadcast.CANCELLED");
            saverIntentFilter.addAction("com.welvatia.AudioCacheSaver.broadcast.ERROR");
            saverIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();

            localBroadcastManager.registerReceiver(saverReceiver, saverIntentFilter);
            // The in-flight save name is reset when its receiver is registered, so a new instance
            // starts without a save in flight.
            savingFileName = "";
        }

        if (loaderReceiver == null) {

            IntentFilter loaderIntentFilter = new IntentFilter("com.welvatia.AudioCacheLoader.broadcast.LOADED");
            loaderIntentFilter.addAction("com.welvatia.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            loaderIntentFilter.addAction("com.welvatia.AudioCacheLoader.broadcast.CANCELLED");
            loaderIntentFilter.addAction("com.welvatia.AudioCacheLoader.broadcast.ERROR");
            loaderIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();

            localBroadcastManager.registerReceiver(loaderReceiver, loaderIntentFilter);
            loadingFileName = "";
        }

        if (updaterReceiver == null) {

            IntentFilter updaterIntentFilter = new IntentFilter("com.welvatia.AudioCacheUpdater.broadcast.SAVED");
            updaterIntentFilter.addAction("com.welvatia.AudioCacheUpdater.broadcast.CANCELLED");
            updaterIntentFilter.addAction("com.welvatia.AudioCacheUpdater.broadcast.ERROR");
            updaterIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            localBroadcastManager.registerReceiver(updaterReceiver, updaterIntentFilter);
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_NOT_STICKY: the system does not recreate the service for this command if it is
        // killed.
        int result = START_NOT_STICKY;

        String action = intent.getAction();

        // START and SET_ITEM do nothing beyond starting the service or keeping it alive.
        if (action.equals("com.welvatia.AudioCache.action.START")) {

        } else if (action.equals("com.welvatia.AudioCache.action.SAVE_CACHE")) {

            String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");

            // Falls back to the current file when no name is given. If neither is set, fileName
            // stays empty and startSave ignores it.
            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            boolean pendingChanges = intent.getBooleanExtra("com.welvatia.extra.ONLY_IF_CHANGED", false);
            // When ONLY_IF_CHANGED is false, the save runs unconditionally. When it is true, the
            // save runs only if hasPendingChange() is true. Either way, startSave still drops a
            // name that is already being saved.
            if (!pendingChanges || hasPendingChange()) {
                saveCache(fileName);
            }

        } else if (action.equals("com.welvatia.AudioCache.action.LOAD_CACHE")) {

            String fileName = intent.getStringExtra("com.welvatia.extra.FILENAME");

            if (fileName == null || fileName.length() == 0) {
                if (currentFileName != null && currentFileName.length() > 0) {
                    fileName = currentFileName;
                }
            }

            // Plain load without the merge flag. Its LOADED result switches to the map only if the
            // name is still current by then.
            startLoad(fileName);

        } else if (action.equals("com.welvatia.AudioCache.action.SET_ITEM")) {

        } else if (action.equals("com.welvatia.AudioCache.action.DOWNLOAD")) {

            String fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.welvatia.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.welvatia.extra.AUTOPLAY", false);
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.welvatia.extra.AUTOPLAY_INTENT");
            
            // The outcome arrives later through the broadcast receivers. The boolean result of
            // download is not used here.
            download(fromUri, overwrite, autoPlay, autoPlayIntent);

        } else if (action.equals("com.welvatia.AudioCache.action.DELETE")) {

            String fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");
            // deleteCache needs a network connection, even though it only deletes a local file.
            deleteCache(fromUri);
        }

        return result;
    }

    @Override
    public void onLowMemory() {

        super.onLowMemory();
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {

        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onDestroy() {

        // Receivers are unregistered first so that none of them runs after cacheMap is cleared
        // below.
        if (downloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }

        if (saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFileName = "";
        }

        if (loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFileName = "";
        }

        if (updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // Saves before cacheMap is dropped. startSave registers the map, so the saver can still
        // find it through the static registry after the service is gone.
        saveCurrentCache();

        // The map may live on in the registry, so its listeners are detached to stop it calling
        // back into the destroyed service.
        if (cacheMap != null) {
            cacheMap.statusListener = null;
            cacheMap.deleteListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }


    //**************************
    //*   AudioCacheApi Stuff  *
    //**************************

    private AudioCacheApi.StatusListener statusListener = new AudioCacheApi.StatusListener() {

        // Attached to every live map. Each state change counts as a pending change for the next
        // save, is broadcast as STATUS_CHANGE, and is then passed to the optional listener.
        @Override
        public void onStatusChanged(String key, CacheState state) {

            lastChangeTime = System.currentTimeMillis();

            // Broadcast Intent.
            broadcastStatus(key, state);

            if (listener != null) {
                listener.onStatusChanged(key, state);
            }
        }
    };

    final void startLoad(String fileName) {

        // Ignores empty names and a name that is already loading. Only one plain load is tracked
        // at a time, so a new name replaces the old one in loadingFileName.
        if (fileName != null && fileName.length() > 0 && !fileName.equals(loadingFileName)) {

            Intent loadIntent = new Intent(this, AudioCacheLoader.class);

            loadIntent.putExtra("com.welvatia.extra.FILENAME", fileName);

            loadingFileName = fileName;
            startService(loadIntent);

            if (fileName.equals(nextFileName)) {
                nextFileName = "";
            }
        }
    }

    /**
     * Queues a download with no overwrite and no autoplay.
     */
    public final boolean enqueueDownload(String fromUri) {
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoPlay, PendingIntent autoPlayIntent) {

        // Returns true when the URI is already pending, is already cached with an existing file,
        // or a download was started. Returns false when offline, when the URI is empty, or when no
        // map exists.
        boolean result = false;

        // Returns before entering the foreground, so a repeated request for a pending URI adds no
        // foreground user.
        if (isPending(fromUri)) {
            return true;
        }

        // The service goes into the foreground before any other check, counting one more
        // foreground user. A request that starts no download releases it again below.
        Notification notification = getNotificationBuilder().setContentText("").build();
        startForegroundNotification(notification);

        if (cacheMap != null && fromUri != null && fromUri.length() > 0) {

            // A cached entry whose file has disappeared falls through and is downloaded again.
            if (!overwrite && cacheMap.isCached(fromUri)) {

                String toPath = cacheMap.getFilePath(fromUri);
                File file = new File(toPath);

                if (file.exists()) {
                    cacheMap.setState(fromUri, CacheState.READY);
                    broadcastAlreadyInCache(fromUri, toPath);
                    result = true;
                }
            }

            // With result already true the item was served from the cache. Offline requests start
            // nothing and are released again at the end of the method.
            if (!result && NetworkUtils.isOnline()) {

                // Mark the download as pending.
                cacheMap.setState(fromUri, CacheState.QUEUED);

                // The result of mkdirs is ignored, because it also returns false when the
                // directory already exists.
                File tempDir = new File(cacheMap.getDirectory());
                tempDir.mkdirs();

                // The temp path is recorded in the map, while the downloader is given the final
                // file path as TO_PATH.
                String toPath = cacheMap.getTempPath(fromUri);
                cacheMap.setTempPath(fromUri, toPath);

                Intent downloaderIntent = new Intent(this, FileDownloader.class);

                downloaderIntent.putExtra("com.welvatia.extra.FROM_URI", fromUri);
                downloaderIntent.putExtra("com.welvatia.extra.TO_PATH", cacheMap.getFilePath(fromUri));
                downloaderIntent.putExtra("com.welvatia.extra.ACCEPT_HEADER", "audio/*");

                downloaderIntent.putExtra("com.welvatia.extra.AUTOPLAY", autoPlay);

                // Add the filename that service should add to notification that should trigger an update later.
                downloaderIntent.putExtra("com.welvatia.extra.AUDIO_CACHE_FILENAME", currentFileName);

                 downloaderIntent.putExtra("com.welvatia.extra.TIMESTAMP", System.currentTimeMillis());

                 if (autoPlayIntent != null) {
                     downloaderIntent.putExtra("com.welvatia.extra.AUTOPLAY_INTENT", autoPlayIntent);
                 }

                 downloaderIntent.putExtra("com.welvatia.extra.OVERWRITE", false);

                // Accept audio mime types, reject text/html
                ArrayList<String> mimeTypes = new ArrayList<String>();
                mimeTypes.add("text/html");
                downloaderIntent.putStringArrayListExtra("com.welvatia.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);

                // Start it up when ready.
                startService(downloaderIntent);

                // startService returns before the downloader runs, so the URI is pending before
                // any of its broadcasts can arrive.
                markPending(fromUri);

                result = true;
            }
        }

        // Already cached, offline or no URI: no completion event will release this user.
        if (!isPending(fromUri) && --activeDownloads <= 0) {
            activeDownloads = 0;
            stopForeground(true);
        }

        return result;
    }


    //*********************
    //*   AudioCacheApi   *
    //*********************

    public final String getCacheDirectory() {
        // Returns an empty string when there is no live map.
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getDirectory();
        }

        return result;
    }

    public final void selectCache(String fileName) {
        // Selecting the current name does nothing. With a named current file, its map is
        // registered and saved before the switch, and nothing is merged. With no current name, the
        // unnamed map is merged into the selected file's registered map.
        if (fileName.length() > 0) {
            if (cacheMap != null) {
                if (fileName.equals(currentFileName)) {
                    return;
                }
                if (currentFileName != null && currentFileName.length() > 0) {
                    registerCacheMap(currentFileName, cacheMap);
                    // saveCache reads cacheMap now, before switchCache below replaces it, so the
                    // save is of the outgoing file's map.
                    saveCache(currentFileName);
                } else {
                    switchCache(fileName, true);
                    return;
                }
            }
            switchCache(fileName, false);
        }
    }

    public final void requestLoad(String fileName) {

        // Starts a merge-and-delete load of an older cache file into the current one. Names marked
        // not-found and the current name are skipped. loadingFileName is not used, so this runs
        // alongside a plain load.
        if (fileName.length() > 0) {

            boolean notFound = false;

            SharedPreferences preferences = getSharedPreferences("AudioCacheService", MODE_PRIVATE);
            if (preferences != null) {
                notFound = preferences.getBoolean("notfound_" + fileName, false);
            }

            if (!notFound && !fileName.equals(currentFileName)) {

                Intent loadIntent = new Intent(this, AudioCacheLoader.class);

                loadIntent.putExtra("com.welvatia.extra.FILENAME", fileName);
                loadIntent.putExtra("com.welvatia.extra.MERGE_AND_DELETE", true);

                startService(loadIntent);
            }
        }
    }

    /**
     * Returns whether the item was cached, not whether the file was deleted. The deletion result
     * arrives later as DELETED or ERROR. It does nothing while offline.
     */
    public final boolean deleteCache(final String fromUri) {

        boolean result = false;

        if (cacheMap != null && fromUri != null && fromUri.length() > 0 && NetworkUtils.isOnline()) {

            String toPath;

            result = cacheMap.isCached(fromUri);

            if (result) {
                toPath = cacheMap.getFilePath(fromUri);
                if (toPath != null && toPath.length() > 0) {
                    File cachedFile = new File(toPath);
                    if (cachedFile.exists()) {

                        final String saveToPath = toPath;

                        FileDeleteTask deleteTask = new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                            @Override
                            public void onDeleteFinished(boolean success) {
                                // On success the flag is cleared and the state set to READY, so
                                // the entry stays in the map without a file.
                                if (success) {
                                    cacheMap.setFlag(fromUri, false);
                                    cacheMap.setState(fromUri, CacheState.READY);
                                    broadcastDeleted(fromUri, saveToPath);
                                } else {
                                    String errorMessage = getString(R.string.unable_to_delete_file, saveToPath);
                                    broadcastError(fromUri, errorMessage);
                                }
                            }
                        });

                        deleteTask.execute(toPath);

                    } else {
                        // The file is already gone, so only the map entry is reset and no
                        // broadcast is sent.
                        cacheMap.setFlag(fromUri, false);
                        cacheMap.setState(fromUri, CacheState.READY);
                    }
                }
            }
        }

        return result;
    }

    /**
     * Saves the live map under the given name, subject to the guards in startSave.
     */
    private void saveCache(String fileName) {
        startSave(fileName, cacheMap);
    }

    public final boolean hasEntry(String key) {
        // Reports whether the key has an entry at all, through hasItem. containsEntry below uses
        // isCached instead. Both return false when there is no map.
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.hasItem(key);
        }

        return result;
    }

    public final boolean containsEntry(String key) {
        boolean result = false;

        if (cacheMap != null) {
            result = cacheMap.isCached(key);
        }

        return result;
    }

    public final void setItemProgress(String key, int progress) {
        if (cacheMap != null) {
            // Does nothing when there is no live map, like the other setters below.
            cacheMap.setProgress(key, progress);
        }
    }

    public final String getCachePath(String key) {
        // Returns an empty string when there is no live map.
        String result = "";

        if (cacheMap != null) {
            result = cacheMap.getFilePath(key);
        }

        return result;
    }

    public final String getCacheInfo(String key) {
        String result = "";

        if (cacheMap != null) {
            // Returns the file name the map stores for the key, or an empty string when there is
            // no map.
            result = cacheMap.getFileName(key);
        }

        return result;
    }

    public final void cancelDownload(String key) {

        if (cacheMap != null && key != null && key.length() > 0) {

            CacheState state = cacheMap.getState(key);
            // Only queued or downloading items are cancelled. The downloader's CANCELLED broadcast
            // then sets the state and releases the foreground user.
            if (state == CacheState.QUEUED || state == CacheState.DOWNLOADING) {

                Intent cancelIntent = new Intent("com.welvatia.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);

                cancelIntent.putExtra("com.welvatia.extra.FROM_URI", key);
                cancelIntent.putExtra("com.welvatia.extra.TIMESTAMP", System.currentTimeMillis());
                cancelIntent.putExtra("com.welvatia.extra.AUDIO_CACHE_FILENAME", currentFileName);

                startService(cancelIntent);
            }
        }
    }

    public final void setItemState(String key, int progress, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, progress, state);
        }
    }

    public final void setItemState(String key, CacheState state) {
        if (cacheMap != null) {
            cacheMap.setState(key, state);
        }
    }

    public final void setItemFlag(String key, boolean flag) {
        if (cacheMap != null) {
            cacheMap.setFlag(key, flag);
        }
    }

    public final CacheItem getCacheItem(String key) {
        CacheItem result;

        // Falls back to CacheItem.empty() so callers never get null from a missing map.
        if (cacheMap != null) {
            result = cacheMap.getItem(key);
        } else {
            result = CacheItem.empty();
        }

        return result;
    }

    /**
     * All broadcast helpers send local intents with CATEGORY_DEFAULT, matching the category that
     * clients' filters are expected to include.
     */
    void broadcastSaved(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastLoaded(String fileName) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.FILENAME", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDeleted(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvatia.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvatia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastDownloaded(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvatia.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvatia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastDownloading(String fromUri, String toPath) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.welvatia.extra.FROM_URI", fromUri);
        intent.putExtra("com.welvatia.extra.TO_PATH", toPath);
        localBroadcastManager.sendBroadcast(intent);
    }

    final void broadcastCancelled(String filename) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.FILENAME", filename);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * A bare ERROR carries an empty FILE extra and no ERROR_MESSAGE.
     */
    final void broadcastError() {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.FILE", "");

        localBroadcastManager.sendBroadcast(intent);
    }

    // Downloader errors carry their message in the file extra.
    void broadcastError(String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.FILE", errorMessage);

        localBroadcastManager.sendBroadcast(intent);
    }

    /**
     * Callers pass the item's URI as fileName. Listeners can tell this form apart from the others
     * by the ERROR_MESSAGE extra.
     */
    final void broadcastError(String fileName, String errorMessage) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        intent.putExtra("com.welvatia.extra.ERROR_MESSAGE", errorMessage);

        intent.putExtra("com.welvatia.extra.FILE", fileName);

        localBroadcastManager.sendBroadcast(intent);
    }

    void broadcastStatus(String key, CacheState state) {

        Intent intent = new Intent();
        intent.setAction("com.welvatia.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);

        // The state is sent by enum name and the key in the FILE extra, so receivers can turn it
        // back with CacheState.valueOf.
        intent.putExtra("com.welvatia.extra.STATUS", state.name());

        intent.putExtra("com.welvatia.extra.FILE", key);

        localBroadcastManager.sendBroadcast(intent);
    }
}
