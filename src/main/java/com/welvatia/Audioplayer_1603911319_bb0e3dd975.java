/*
 * Activity that lists the playlist's tracks in a two-column grid and shows each track's cache
 * state. On creation it registers its local receivers, then starts and binds AudioCacheService and
 * asks the playlist manager to load the saved playlist. Playlist broadcasts fill the items list,
 * and cache broadcasts rebind the grid, whose cells read their state from the bound service. A
 * long press starts a TrackInfoRequest whose listener hands the result to showTrackInfo; the
 * runnables it posts clear dialog 3, fill the track fields and show dialog 2. The audioCache field
 * is null until the connection arrives, so every reader checks it first.
 */
package com.welvatia;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: a grid of the playlist's tracks, each cell its title and cache state. A tap
 * downloads the track into the audio cache, a long press shows its tags (dialog 3 while reading,
 * then dialog 2).
 */
public class Audioplayer_1603911319_bb0e3dd975 extends AppCompatActivity {

    /**
     * Used both to load the playlist at start and as the file the expansion saves into, so a
     * playlist built on the first run is found by the next load.
     */
    static final String PLAYLIST_FILENAME = "playlist";
    /**
     * Selected on the service as soon as the binding connects, before the first refresh reads any
     * cache item.
     */
    static final String CACHE_FILENAME = "audiocache";
    private static final int SPAN_COUNT = 2;

    /**
     * Written on the UI thread by the show runnables just before updateTrackInfo formats them;
     * trackInfoError is written only by TrackInfoListener.onError.
     */
    String trackInfoError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackComment;
    String trackPath;
    boolean trackInfoShown;

    /**
     * Starts empty and is rebuilt by updateTrackInfo before each showDialog(2), so the dialog
     * created on the first show already reads the current text.
     */
    private String trackInfoText = "";
    /**
     * Null until onCreateDialog first builds dialog 2; showDialog reuses that dialog afterwards,
     * so later text reaches it only through setMessage in updateTrackInfo.
     */
    private AlertDialog trackInfoDialog;
    /**
     * At most one request is held; stopTrackInfoLoading cancels it and clears the field.
     */
    private TrackInfoRequest trackInfoRequest;
    /**
     * Null before onServiceConnected and after onServiceDisconnected; each reader checks for null
     * first.
     */
    private AudioCacheApi audioCache;
    /**
     * Rebuilt in full on every loaded or expanded playlist; positions in the adapter index
     * straight into this list.
     */
    private final List<AudioItem> items = new ArrayList<AudioItem>();
    private TrackAdapter adapter;
    private LocalBroadcastManager broadcastManager;

    /**
     * Shows a loaded or expanded playlist. When nothing loads (first run, unreadable file), starts
     * from an empty playlist expanded with the bundled tracks and saved for the next start.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // The current playlist is set to an empty one before the expansion starts; the
            // EXPANDED broadcast sent afterwards comes back through this receiver to the else
            // branch.
            if (Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED.equals(action)) {
                Audioplayer_1603911319_bb0e3dd975_PlaylistManager.setCurrentPlaylist(
                        new Playlist.PlaylistBuilder(PLAYLIST_FILENAME, getString(R.string.app_name)).build());
                Intent expandIntent = new Intent(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.ACTION_EXPAND, null,
                        Audioplayer_1603911319_bb0e3dd975.this, Audioplayer_1603911319_bb0e3dd975_PlaylistManager.class);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true);
                expandIntent.putExtra(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.EXTRA_FILENAME, PLAYLIST_FILENAME);
                startService(expandIntent);
            } else {
                // Reached for LOADED and EXPANDED, the other two actions in the filter. The
                // playlist's files, titles and descriptions are read by the same index, so with
                // three files the loop builds three items from titles[0..2] and
                // descriptions[0..2].
                Playlist playlist = Audioplayer_1603911319_bb0e3dd975_PlaylistManager.getCurrentPlaylist();
                items.clear();
                for (int i = 0; i < playlist.files.length; i++) {
                    items.add(new AudioItem(playlist.titles[i], playlist.files[i], playlist.descriptions[i]));
                }
                refreshPlayerState();
            }
        }
    };

    /**
     * Any of the four cache actions rebinds every cell, and each cell then reads its fresh state
     * from audioCache.
     */
    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refreshPlayerState();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The cast is unchecked because the binder's type parameter cannot be verified at run
            // time; the service is then used only through AudioCacheApi.
            audioCache = ((ServiceBinder<AudioCacheService>) binder).getService();
            audioCache.selectCache(CACHE_FILENAME);
            // Runs after selectCache, so the rebound cells show the state held in the selected
            // cache.
            refreshPlayerState();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Until the service reconnects, cells show CacheItem.empty()'s state and taps do
            // nothing.
            audioCache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_player);

        RecyclerView grid = (RecyclerView) findViewById(R.id.grid);
        grid.setLayoutManager(new ColumnGridLayoutManager(this, SPAN_COUNT));
        adapter = new TrackAdapter();
        grid.setAdapter(adapter);

        // Both receivers are registered before any service is started, because a local broadcast
        // reaches only receivers registered when it is sent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        playlistFilter.addAction(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_NOT_LOADED);
        playlistFilter.addAction(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_EXPANDED);
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter("com.welvatia.AudioCache.broadcast.STATUS_CHANGE");
        cacheFilter.addAction("com.welvatia.AudioCache.broadcast.LOADED");
        cacheFilter.addAction("com.welvatia.AudioCache.broadcast.DOWNLOADED");
        cacheFilter.addAction("com.welvatia.AudioCache.broadcast.DELETED");
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // The service is started as well as bound, so it keeps running after unbindService in
        // onDestroy, as with any started Android service.
        startService(new Intent("com.welvatia.AudioCache.action.START", null, this, AudioCacheService.class));
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        // The load result arrives as one of the playlist broadcasts handled by playlistReceiver.
        startService(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.loadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy() {
        // The pending tag read is cancelled first; the receivers are unregistered and the service
        // unbound afterwards, each matching a call made in onCreate.
        stopTrackInfoLoading();
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.player, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == R.id.settings) {
            startActivity(new Intent(this, SettingsActivity.class));
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Called once per id until removeDialog clears that id. Dialog 2 is kept and updated in
        // place, while every result path removes dialog 3, so each request gets a new progress
        // dialog.
        if (id == 2) {
            trackInfoDialog = new AlertDialog.Builder(this)
                    .setTitle(R.string.track_info)
                    .setMessage(trackInfoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
            return trackInfoDialog;
        } else if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setMessage(getString(R.string.reading_track_info));
            return dialog;
        }
        // Any other id falls back to the platform's default.
        return super.onCreateDialog(id);
    }

    /**
     * Runs ShowTrackInfoError when nothing could be read, ShowUntaggedTrack when the track has no
     * tags, ShowTrackDetails otherwise, on the UI thread.
     */
    static void showTrackInfo(final Audioplayer_1603911319_bb0e3dd975 player, final AudioItem item, final TrackInfo info) {
        // Called from the request listener, so each branch posts its work to the UI thread. A null
        // info means nothing was read, and info with null details means an untagged track.
        if (info == null) {
            player.runOnUiThread(new ShowTrackInfoError(player));
        } else if (info.details == null) {
            player.runOnUiThread(new ShowUntaggedTrack(player, item));
        } else {
            player.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // The details go straight to ShowTrackDetails.onTrackDetails inside the posted
                    // runnable, rather than through a listener registered elsewhere.
                    new ShowTrackDetails(player, item).onTrackDetails(info.details);
                }
            });
        }
    }

    /**
     * Shows dialog 3 and reads the track's tags, from the cached copy when there is one.
     */
    final void requestTrackInfo(AudioItem item) {
        // An earlier request is cancelled before the new one, so only the latest long press is
        // tracked.
        stopTrackInfoLoading();
        showDialog(3);
        String cachedPath = null;
        // The cached copy is used only while the service is bound and marks the item cached;
        // otherwise cachedPath stays null and the request gets just the source path.
        if (audioCache != null && audioCache.getCacheItem(item.path).cached) {
            cachedPath = audioCache.getCachePath(item.path);
        }
        // The listener holds the activity and the pressed item, so the result is shown for that
        // item even if the grid has changed since.
        trackInfoRequest = new TrackInfoRequest(item.path, cachedPath, new TrackInfoListener(this, item));
        trackInfoRequest.start();
    }

    /**
     * Does nothing when no request is held; the result runnables and onDestroy both call it.
     */
    final void stopTrackInfoLoading() {
        if (trackInfoRequest != null) {
            trackInfoRequest.cancel();
            trackInfoRequest = null;
        }
    }

    /**
     * Sets the text dialog 2 shows from the track fields, in the dialog too once it exists.
     */
    final void updateTrackInfo() {
        // The format receives five values in this order: title, artist, album, year, path. Null
        // fields become empty strings, so the text never shows the word null.
        trackInfoText = getString(R.string.track_info_text, blankIfNull(trackTitle), blankIfNull(trackArtist),
                blankIfNull(trackAlbum), blankIfNull(trackYear), blankIfNull(trackPath));
        if (trackInfoDialog != null) {
            trackInfoDialog.setMessage(trackInfoText);
        }
    }

    private static String blankIfNull(String value) {
        return value == null ? "" : value;
    }

    /**
     * Rebinds every cell; there is no per-item update.
     */
    final void refreshPlayerState() {
        adapter.notifyDataSetChanged();
    }

    private final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {

        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_cell, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            // The click listeners are created on each bind and capture the item at this position,
            // so a recycled cell always acts on its current track.
            final AudioItem item = items.get(position);
            // With no bound service, the cell shows the state of CacheItem.empty().
            CacheItem cacheItem = audioCache != null ? audioCache.getCacheItem(item.path) : CacheItem.empty();
            holder.title.setText(item.title);
            holder.state.setText(cacheItem.state.name());
            holder.itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (audioCache != null) {
                        // Starts a download without overwrite or auto-play; the boolean result is
                        // ignored, and the cell changes through the cache broadcasts that follow.
                        audioCache.download(item.path, false, false, null);
                    }
                }
            });
            holder.itemView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View view) {
                    requestTrackInfo(item);
                    // Returning true consumes the long press, so the cell's click listener does
                    // not also start a download.
                    return true;
                }
            });
        }

        @Override
        public int getItemCount() {
            return items.size();
        }
    }

    private static final class TrackHolder extends RecyclerView.ViewHolder {

        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            // The views are looked up once per holder and reused on each bind.
            title = (TextView) view.findViewById(R.id.title);
            state = (TextView) view.findViewById(R.id.state);
        }
    }

    static final class TrackInfoListener implements TrackInfoRequest.Listener {
        final Audioplayer_1603911319_bb0e3dd975 player;
        final AudioItem item;

        TrackInfoListener(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo info) {
            // Forwards to showTrackInfo, which chooses the error, untagged or details path.
            Audioplayer_1603911319_bb0e3dd975.showTrackInfo(this.player, this.item, info);
        }

        @Override
        public final void onError(String message, int code) {
            // Only the codes -3 and -1 record the message on the activity; every other code is
            // ignored.
            if(code == -3 || code == -1) {
                this.player.trackInfoError = message;
            }

        }
    }

    static final class ShowTrackDetails implements TrackDetailsListener {
        final Audioplayer_1603911319_bb0e3dd975 player;
        final AudioItem item;

        ShowTrackDetails(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void onTrackDetails(TrackDetails details) {
            // Dialog 3 is removed rather than dismissed, so the next showDialog(3) builds a new
            // one, and the finished request is released.
            this.player.removeDialog(3);
            this.player.stopTrackInfoLoading();
            // The title always comes from the playlist item; only artist, album and year come from
            // the tags, and they are blanked when details is null.
            this.player.trackTitle = this.item.title;
            if(details != null) {
                this.player.trackArtist = details.artist;
                this.player.trackAlbum = details.album;
                this.player.trackYear = details.year;
            } else {
                this.player.trackArtist = "";
                this.player.trackAlbum = "";
                this.player.trackYear = "";
            }

            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            // The text is rebuilt before showDialog(2), so both a newly created dialog and a
            // reused one show this track.
            this.player.updateTrackInfo();
            this.player.trackInfoShown = true;
            this.player.refreshPlayerState();
            this.player.showDialog(2);
        }
    }

    static final class ShowUntaggedTrack implements Runnable {
        final Audioplayer_1603911319_bb0e3dd975 player;
        final AudioItem item;

        ShowUntaggedTrack(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
            this.player = player;
            this.item = item;
        }

        @Override
        public final void run() {
            // Does the same as ShowTrackDetails with null details: the title and path come from
            // the item and the tag fields are blank.
            this.player.removeDialog(3);
            this.player.stopTrackInfoLoading();
            this.player.refreshPlayerState();
            this.player.trackTitle = this.item.title;
            this.player.trackArtist = "";
            this.player.trackAlbum = "";
            this.player.trackYear = "";
            this.player.trackComment = "";
            this.player.trackPath = this.item.path;
            this.player.updateTrackInfo();
            this.player.trackInfoShown = true;
            this.player.showDialog(2);
        }
    }

    static final class ShowTrackInfoError implements Runnable {
        final Audioplayer_1603911319_bb0e3dd975 player;

        ShowTrackInfoError(Audioplayer_1603911319_bb0e3dd975 player) {
            this.player = player;
        }

        @Override
        public final void run() {
            // Clears only the progress dialog and shows a toast; the track fields and the text of
            // dialog 2 keep their earlier values.
            this.player.removeDialog(3);
            Toast.makeText(this.player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }

    // An older copy of the four callbacks above, which the activity does not use.

    static final class LegacyTrackInfoListener implements TrackInfoRequest.Listener {

        @Override
        public final void onTrackInfo(TrackInfo info) {
            Audioplayer_1603911319_bb0e3dd975.showTrackInfo(audioplayer, item, info);
        }

        // The codes -3 and -1 keep the reported message on the activity.
        @Override
        public final void onError(String message, int code) {
            // Only the codes -3 and -1 record the reported message on the activity; all other codes
            // are ignored.
            if (code == -3 || code == -1) {
                audioplayer.trackInfoError = message;
            }
        }

        final AudioItem item;
        final Audioplayer_1603911319_bb0e3dd975 audioplayer;

        LegacyTrackInfoListener(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }
    }

    static final class LegacyShowTrackDetails implements TrackDetailsListener {

        // Track info (or null) is available for the audio item.
        @Override
        public final void onTrackDetails(TrackDetails tagData) {
            audioplayer.removeDialog(3);
            audioplayer.stopTrackInfoLoading();
            audioplayer.trackPath = item.path;
            if (tagData != null) {
                audioplayer.trackTitle = tagData.title;
                audioplayer.trackArtist = tagData.artist;
                audioplayer.trackAlbum = tagData.album;
            } else {
                audioplayer.trackTitle = "";
                audioplayer.trackArtist = "";
                audioplayer.trackAlbum = "";
            }
            // The comment is always cleared here, whatever the tags contain.
            audioplayer.trackComment = "";
            audioplayer.updateTrackInfo();
            audioplayer.trackInfoShown = true;
            audioplayer.refreshPlayerState();
            audioplayer.showDialog(2);
        }

        final AudioItem item;
        final Audioplayer_1603911319_bb0e3dd975 audioplayer;

        LegacyShowTrackDetails(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }
    }

    static final class LegacyShowUntaggedTrack implements Runnable {
        final AudioItem item;
        final Audioplayer_1603911319_bb0e3dd975 audioplayer;
        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            audioplayer.stopTrackInfoLoading();
            audioplayer.refreshPlayerState();
            audioplayer.trackPath = item.path;
            audioplayer.trackTitle = "";
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
            audioplayer.trackComment = "";
            audioplayer.updateTrackInfo();
            audioplayer.trackInfoShown = true;
            audioplayer.showDialog(2);
        }

        LegacyShowUntaggedTrack(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
            audioplayer = activity;
            this.item = item;
        }
    }

    static final class LegacyShowTrackInfoError implements Runnable {
        final Audioplayer_1603911319_bb0e3dd975 audioplayer;
        @Override
        public final void run() {
            audioplayer.removeDialog(3);
            Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                    Toast.LENGTH_LONG).show();
        }

        LegacyShowTrackInfoError(Audioplayer_1603911319_bb0e3dd975 activity) {
            audioplayer = activity;
        }
    }
}
