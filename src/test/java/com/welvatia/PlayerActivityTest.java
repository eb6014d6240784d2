/*
 * Drives the player activity under Robolectric. Each test opens it through launch(), which
 * registers AudioCacheService, sets up the activity and waits until its grid has cells, then reads
 * cell texts by view id. Tests that need particular tracks first write a playlist file under the
 * activity's PLAYLIST_FILENAME with savePlaylist, and the following launch shows those tracks. The
 * checks cover playlist broadcasts, a cell's state after a tap, track info on a long press, and
 * grid column counts set by orientation and a settings checkbox.
 */
package com.welvatia;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlayerActivityTest {

    /**
     * Launches the player as the launcher would and waits until its grid shows the tracks.
     */
    private static RecyclerView launch() throws Exception {
        // Registered before the activity is built, so the service is in place by the time setup()
        // runs the activity's lifecycle.
        Android.service(AudioCacheService.class);
        // setup() takes the activity through create, start, resume and visible, so its views exist
        // before the grid is looked up.
        Audioplayer_1603911319_bb0e3dd975 player = Robolectric.buildActivity(Audioplayer_1603911319_bb0e3dd975.class).setup().get();
        final RecyclerView grid = (RecyclerView) player.findViewById(R.id.grid);
        // The grid may fill after setup() returns, and reading cells before this wait could see
        // zero children.
        Android.until(() -> grid.getChildCount() > 0);
        return grid;
    }

    /**
     * The cell argument is a child index, so only attached cells are reachable, and an index past
     * them gives null and a NullPointerException.
     */
    private static String text(RecyclerView grid, int cell, int id) {
        return ((TextView) grid.getChildAt(cell).findViewById(id)).getText().toString();
    }

    /**
     * The result's length is the child count, so it matches the whole playlist only when every
     * cell is attached.
     */
    private static String[] titles(RecyclerView grid) {
        String[] titles = new String[grid.getChildCount()];
        for (int i = 0; i < titles.length; i++) {
            titles[i] = text(grid, i, R.id.title);
        }
        return titles;
    }

    /**
     * Each URL also serves as its track's title through files.clone(), and descriptions and track
     * types are null-filled arrays of the same length, because addTracks takes four parallel
     * arrays.
     */
    private static void savePlaylist(String... files) throws Exception {
        Playlist playlist = new Playlist.PlaylistBuilder("test", "test")
                .addTracks(files, files.clone(), new String[files.length], new String[files.length]).build();
        new Playlist.PlaylistFile(playlist).write(Android.app(), Audioplayer_1603911319_bb0e3dd975.PLAYLIST_FILENAME);
    }

    @Test
    public void firstStartShowsTheBundledTracksAndSavesThemForTheNext() throws Exception {
        final List<Intent> saved = Android.record(Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED,
                Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED);
        // With no saved playlist, the grid lists the bundled titles in resource order.
        String[] bundled = Android.app().getResources().getStringArray(R.array.playlist_titles);
        assertArrayEquals(bundled, titles(launch()));
        // The first start also saves the bundled list, and waiting here makes sure the save is
        // done before the second launch.
        Android.until(() -> Android.has(saved, Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_SAVED));

        // Clearing the static playlist makes the second launch read the saved file instead of
        // reusing what is in memory.
        Audioplayer_1603911319_bb0e3dd975_PlaylistManager.setCurrentPlaylist(null);
        assertArrayEquals(bundled, titles(launch()));
        assertTrue(Android.has(saved, Audioplayer_1603911319_bb0e3dd975_PlaylistManager.BROADCAST_ACTION_PLAYLIST_LOADED));
    }

    @Test
    public void tapDownloadsTheTrackAndItsCellShowsDownloaded() throws Exception {
        // Port 0 lets the system choose a free port, which is read back through
        // getAddress().getPort().
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().add("Content-Type", "audio/wav");
            // The declared length of 4096 must match the bytes written below.
            exchange.sendResponseHeaders(200, 4096);
            try (OutputStream body = exchange.getResponseBody()) {
                body.write(new byte[4096]);
            }
        });
        server.start();
        try {
            savePlaylist("http://127.0.0.1:" + server.getAddress().getPort() + "/track.wav");
            final RecyclerView grid = launch();
            assertEquals("READY", text(grid, 0, R.id.state));
            // The state text changes to DOWNLOADED only after the server's bytes arrive, hence the
            // wait.
            grid.getChildAt(0).performClick();
            Android.until(() -> "DOWNLOADED".equals(text(grid, 0, R.id.state)));
        } finally {
            // stop(0) closes the server at once, even when an assertion or the wait fails.
            server.stop(0);
        }
    }

    @Test
    public void longPressShowsTheTagsBlankFieldsOrTheToast() throws Exception {
        String tagged = "http://127.0.0.1:9/tagged.wav";
        String broken = "http://127.0.0.1:9/broken.wav";
        // The shadow retriever keys its canned metadata and exceptions by data source, so these
        // URLs must match the playlist entries exactly.
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Artist A");
        ShadowMediaMetadataRetriever.addMetadata(tagged, MediaMetadataRetriever.METADATA_KEY_YEAR, "1999");
        // Registers an exception for the data source built from this URL and an empty header map.
        ShadowMediaMetadataRetriever.addException(org.robolectric.shadows.util.DataSource.toDataSource(broken, new java.util.HashMap<String, String>()),
                new IllegalArgumentException("unreadable"));
        savePlaylist(tagged, "http://127.0.0.1:9/untagged.wav", broken);
        final RecyclerView grid = launch();

        grid.getChildAt(0).performLongClick();
        // The album tag was never added, so it shows as an empty value after its label.
        Android.until(() -> trackInfoShown().contains("Artist: Artist A\nAlbum: \nYear: 1999\nPath: " + tagged));

        grid.getChildAt(1).performLongClick();
        Android.until(() -> trackInfoShown().contains("Artist: \nAlbum: \nYear: \nPath: http://127.0.0.1:9/untagged.wav"));

        grid.getChildAt(2).performLongClick();
        // For the track whose metadata read throws, a toast appears instead of the dialog.
        Android.until(() -> "Unable to get track info".equals(ShadowToast.getTextOfLatestToast()));
    }

    /**
     * Gives an empty string when no dialog exists or the latest one is hidden, so the waits above
     * keep polling instead of throwing.
     */
    private static String trackInfoShown() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        TextView message = dialog == null || !dialog.isShowing() ? null : (TextView) dialog.findViewById(android.R.id.message);
        return message == null ? "" : message.getText().toString();
    }

    @Test
    public void settingsCheckboxDecidesWhetherAWiderScreenGetsMoreColumns() throws Exception {
        RecyclerView grid = launch();
        assertEquals(2, ((GridLayoutManager) grid.getLayoutManager()).getSpanCount());
        // "+land" adds the landscape qualifier to the current ones, so the next launch has a wider
        // screen and, with the setting at its default, gets 3 columns.
        RuntimeEnvironment.setQualifiers("+land");
        RecyclerView wide = launch();
        assertEquals(3, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());
        // Attached again, the grid keeps its count.
        ViewGroup parent = (ViewGroup) wide.getParent();
        parent.removeView(wide);
        parent.addView(wide);
        assertEquals(3, ((GridLayoutManager) wide.getLayoutManager()).getSpanCount());

        Audioplayer_1603911319_bb0e3dd975 player = (Audioplayer_1603911319_bb0e3dd975) grid.getContext();
        // The shadow records the started activity instead of launching it, so the intent is
        // fetched and the settings screen is built by hand.
        player.onOptionsItemSelected(new RoboMenuItem(R.id.settings));
        Intent settings = shadowOf(player).getNextStartedActivity();
        SettingsActivity screen = Robolectric.buildActivity(SettingsActivity.class, settings).setup().get();
        // The preference rows may bind after setup(), and the checkbox id comes from the support
        // preference library.
        Android.until(() -> screen.findViewById(android.support.v7.preference.R.id.checkbox) != null);
        CheckBox checkbox = (CheckBox) screen.findViewById(android.support.v7.preference.R.id.checkbox);
        // The checkbox's grandparent is the whole preference row, and its title must be allowed to
        // wrap.
        TextView title = (TextView) ((View) checkbox.getParent().getParent()).findViewById(android.R.id.title);
        assertTrue(title.getMaxLines() > 1);
        ((View) checkbox.getParent().getParent()).performClick();
        // Clicking the row turns the preference off, so the player should stop adding columns on
        // wide screens.
        assertFalse(ScreenUtils.shouldAdjustSpanCount(screen));

        // Still in landscape, a new launch keeps 2 columns because the setting is now off.
        assertEquals(2, ((GridLayoutManager) launch().getLayoutManager()).getSpanCount());
    }
}
