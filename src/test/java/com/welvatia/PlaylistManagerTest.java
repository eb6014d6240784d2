/*
 * Tests the playlist managers as intent-driven components. run() clears the recorded broadcasts,
 * starts an intent and waits until a broadcast with the expected action arrives, and the tests
 * then check its EXTRA_STATUS or the manager's static current playlist. Most tests target the
 * statically imported manager, and two of them repeat save, load and expand on other managers
 * whose action names are a prefix followed by "action." or "broadcast." names. Status queries read
 * a STATUS string from shared preferences, which store() writes directly. After an expand,
 * AudioService.playlist is expected to hold the same object as the manager.
 */
package com.welvatia;

import static com.welvatia.Audioplayer_1603911319_bb0e3dd975_PlaylistManager.*;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {

    private static final Class<?> MANAGER = Audioplayer_1603911319_bb0e3dd975_PlaylistManager.class;
    /**
     * Playlist file name in the app's private files, the same place openFileOutput writes to
     * below.
     */
    private static final String FILE = "playlist";
    private Application app;
    /**
     * Broadcasts recorded since the last run() cleared them; saveThenLoad and expandThroughThe
     * swap in a recorder for prefixed actions.
     */
    private List<Intent> got;

    @Before
    public void setUp() {
        app = Android.app();
        // Covers every broadcast the imported manager is expected to send, so run() can wait for
        // any of them and the order can be checked afterwards.
        got = Android.record(BROADCAST_ACTION_PLAYLIST_LOADED, BROADCAST_ACTION_PLAYLIST_NOT_LOADED,
                BROADCAST_ACTION_PLAYLIST_EXPANDED, BROADCAST_ACTION_PLAYLIST_SAVED, BROADCAST_ACTION_ERROR);
    }

    @Test
    public void firstStartSavesTheBundledPlaylistAndTheNextStartLoadsIt() throws Exception {
        assertEquals("NOT_FOUND", run(loadIntent(app, FILE), BROADCAST_ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS));
        // An empty playlist gives the expand step something to add the bundled tracks to.
        setCurrentPlaylist(new Playlist.PlaylistBuilder("bundled", "Bundled").build());
        // Expanding with a filename also saves, so the wait is for SAVED, and EXPANDED must be the
        // first broadcast recorded.
        run(expand(FILE), BROADCAST_ACTION_PLAYLIST_SAVED);
        assertEquals(BROADCAST_ACTION_PLAYLIST_EXPANDED, got.get(0).getAction());

        setCurrentPlaylist(null);
        run(loadIntent(app, FILE), BROADCAST_ACTION_PLAYLIST_LOADED);
        assertEquals(PlaylistStatus.FRESH, getStatus(app));
        // The empty playlist plus the bundled tracks gives exactly the bundled files and titles.
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_files), getCurrentPlaylist().files);
        assertArrayEquals(app.getResources().getStringArray(R.array.playlist_titles), getCurrentPlaylist().titles);
    }

    @Test
    public void mainManagerSavesAndLoadsBack() throws Exception {
        Playlist saved = sample();
        AudioplayerMain_PlaylistManager.setCurrentPlaylist(saved);
        saveThenLoad(AudioplayerMain_PlaylistManager.getActionPrefix(), AudioplayerMain_PlaylistManager.createLoadIntent(app, FILE));
        assertLoaded(saved, AudioplayerMain_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, AudioplayerMain_PlaylistManager.getStatus(app));
        expandThroughThe(AudioplayerMain_PlaylistManager.getActionPrefix(), AudioplayerMain_PlaylistManager.class);
        // After expanding, the manager and AudioService must hold the very same object.
        assertSame(AudioplayerMain_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void manager1317SavesAndLoadsBack() throws Exception {
        Playlist saved = sample();
        Audioplayer_1603911317_baeb167487_PlaylistManager.setCurrentPlaylist(saved);
        // This manager exposes its prefix through getPrefix, not getActionPrefix.
        saveThenLoad(Audioplayer_1603911317_baeb167487_PlaylistManager.getPrefix(), Audioplayer_1603911317_baeb167487_PlaylistManager.createLoadIntent(app, FILE));
        assertLoaded(saved, Audioplayer_1603911317_baeb167487_PlaylistManager.getCurrentPlaylist());
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1603911317_baeb167487_PlaylistManager.getStatus(app));
        expandThroughThe(Audioplayer_1603911317_baeb167487_PlaylistManager.getPrefix(), Audioplayer_1603911317_baeb167487_PlaylistManager.class);
        assertSame(Audioplayer_1603911317_baeb167487_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsStaleMissingUnreadableAndNamelessFiles() throws Exception {
        setCurrentPlaylist(sample());
        run(new Intent(ACTION_SAVE, null, app, MANAGER).putExtra(EXTRA_FILENAME, FILE), BROADCAST_ACTION_PLAYLIST_SAVED);
        // The 20 ms sleep makes the file at least 20 ms old, so a 10 ms max age reports STALE, and
        // the same load without a max age then succeeds.
        Thread.sleep(20);
        assertEquals("STALE", notLoaded(load(FILE).putExtra(EXTRA_MAX_AGE_MILLISECS, 10L)));
        assertEquals(PlaylistStatus.STALE, getStatus(app));
        run(load(FILE), BROADCAST_ACTION_PLAYLIST_LOADED);

        assertEquals("NOT_FOUND", notLoaded(load("missing")));
        // A file that exists but whose contents the manager rejects reports ERROR_LOADING rather
        // than NOT_FOUND.
        try (OutputStream out = app.openFileOutput("bad", 0)) {
            out.write("timestamp=yesterday\n".getBytes());
        }
        assertEquals("ERROR_LOADING", notLoaded(load("bad")));
        // An empty filename ends with an ERROR broadcast instead of NOT_LOADED, but carries the
        // same ERROR_LOADING status.
        assertEquals("ERROR_LOADING", run(load(""), BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void expandAddsTheTracksAfterTheOldOnesAndNeedsAPlaylist() throws Exception {
        Playlist old = sample();
        setCurrentPlaylist(old);
        // A null filename turns off saving after expanding, so only EXPANDED is awaited.
        run(expand(null), BROADCAST_ACTION_PLAYLIST_EXPANDED);
        String[] files = app.getResources().getStringArray(R.array.playlist_files);
        // Worked case: the two sample files followed by the three bundled files, five entries in
        // that order.
        assertEquals(Arrays.asList(old.files[0], old.files[1], files[0], files[1], files[2]), Arrays.asList(getCurrentPlaylist().files));
        assertEquals(5, getCurrentPlaylist().trackTypes.length);
        // The old playlist's files array must be unchanged after expanding.
        assertArrayEquals(sample().files, old.files);
        assertSame(getCurrentPlaylist(), AudioService.playlist);

        setCurrentPlaylist(null);
        // With no current playlist, expanding fails with ERROR_EXPANDING even when a save was
        // requested.
        assertEquals("ERROR_EXPANDING", run(expand(FILE), BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void saveNeedsAPlaylistAndCancelStopsAQueuedLoad() throws Exception {
        setCurrentPlaylist(null);
        Intent save = new Intent(ACTION_SAVE, null, app, MANAGER).putExtra(EXTRA_FILENAME, FILE);
        assertEquals("ERROR_SAVING", run(save, BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_STATUS));

        setCurrentPlaylist(sample());
        run(save, BROADCAST_ACTION_PLAYLIST_SAVED);
        // A cancel started before the load makes that load end with CANCELLED_LOADING instead of
        // LOADED.
        Android.start(new Intent(ACTION_CANCEL, null, app, MANAGER));
        assertEquals("CANCELLED_LOADING", run(load(FILE), BROADCAST_ACTION_ERROR).getStringExtra(EXTRA_STATUS));
    }

    @Test
    public void statusQueriesReadTheStoredStatus() {
        assertEquals(PlaylistStatus.UNKNOWN, getStatus(app));
        store(PlaylistStatus.EXPANDING);
        // EXPANDING answers true to all three queries, while SAVING and LOADING each answer only
        // their own.
        assertTrue(isLoading(app) && isSaving(app) && isExpanding(app));
        store(PlaylistStatus.SAVING);
        assertTrue(isSaving(app));
        assertFalse(isLoading(app) || isExpanding(app));
        store(PlaylistStatus.LOADING);
        assertTrue(isLoading(app));
        assertFalse(isSaving(app) || isExpanding(app));
    }

    private void store(PlaylistStatus status) {
        // commit() writes synchronously, so the status queries that follow see the new value.
        app.getSharedPreferences("com.welvatia.Audioplayer_1603911319_bb0e3dd975.PlaylistManager", 0)
                .edit().putString("STATUS", status.name()).commit();
    }

    /**
     * Starts the intent, waits for a broadcast of the action, and returns the first broadcast it
     * brought.
     */
    private Intent run(Intent intent, String action) throws Exception {
        // Clearing first means the returned broadcast was caused by this intent and is not left
        // over from an earlier one.
        got.clear();
        Android.start(intent);
        Android.until(() -> Android.has(got, action));
        // The first broadcast recorded may carry a different action if it arrived before the
        // awaited one.
        return got.get(0);
    }

    private String notLoaded(Intent load) throws Exception {
        return run(load, BROADCAST_ACTION_PLAYLIST_NOT_LOADED).getStringExtra(EXTRA_STATUS);
    }

    private Intent load(String filename) {
        return new Intent(ACTION_LOAD, null, app, MANAGER).putExtra(EXTRA_FILENAME, filename);
    }

    /**
     * A null filename makes EXTRA_SAVE_AFTER_EXPANDING false.
     */
    private Intent expand(String filename) {
        return new Intent(ACTION_EXPAND, null, app, MANAGER)
                .putExtra(EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(EXTRA_SAVE_AFTER_EXPANDING, filename != null)
                .putExtra(EXTRA_FILENAME, filename);
    }

    private void saveThenLoad(String prefix, Intent load) throws Exception {
        // Replaces got so that only this manager's prefixed broadcasts are recorded.
        got = Android.record(prefix + "broadcast.PLAYLIST_SAVED", prefix + "broadcast.PLAYLIST_LOADED");
        // The save is sent to the same component as the load intent.
        Intent save = new Intent(prefix + "action.SAVE").setComponent(load.getComponent()).putExtra(EXTRA_FILENAME, FILE);
        run(save, prefix + "broadcast.PLAYLIST_SAVED");
        run(load, prefix + "broadcast.PLAYLIST_LOADED");
    }

    /**
     * Expands the current playlist through another manager, which then holds the expanded one.
     */
    private void expandThroughThe(String prefix, Class<?> manager) throws Exception {
        got = Android.record(prefix + "broadcast.PLAYLIST_EXPANDED");
        // Reuses the expand extras with this manager's prefixed action and class.
        run(expand(null).setAction(prefix + "action.EXPAND").setClass(app, manager), prefix + "broadcast.PLAYLIST_EXPANDED");
    }

    private static Playlist sample() {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("mix", "Mix");
        // The newline and '=' signs must come back unchanged after a save and load.
        builder.description = "Two tones: A = 440 Hz\nE = 659 Hz";
        builder.category = "Tests";
        builder.author = "Ann";
        builder.coverImage = "cover.png";
        return builder.addTracks(new String[] {"http://localhost:8765/a.wav", "http://localhost:8765/e.wav"},
                new String[] {"A", "E"}, new String[] {"low", "high"}, new String[] {"audio/wav", "audio/wav"}).build();
    }

    private static void assertLoaded(Playlist saved, Playlist loaded) {
        // The loaded playlist must be a new object that matches field by field, and deepToString
        // compares the four track arrays by content.
        assertNotSame(saved, loaded);
        assertEquals(Arrays.asList(saved.id, saved.name, saved.description, saved.category, saved.author, saved.coverImage),
                Arrays.asList(loaded.id, loaded.name, loaded.description, loaded.category, loaded.author, loaded.coverImage));
        assertEquals(Arrays.deepToString(new Object[] {saved.files, saved.titles, saved.descriptions, saved.trackTypes}),
                Arrays.deepToString(new Object[] {loaded.files, loaded.titles, loaded.descriptions, loaded.trackTypes}));
    }
}
