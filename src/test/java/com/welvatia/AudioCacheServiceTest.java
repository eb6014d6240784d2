/*
 * Robolectric tests of AudioCacheService, driven through its bound AudioCacheApi and its start
 * intents, against a local HttpServer that serves 2048-byte bodies. Android stands in for the
 * system: it delivers started intents, idles the main looper and waits for conditions, while
 * record collects the local broadcasts each test checks. The gate latch lets a test hold a
 * download halfway, either to watch its progress or to cancel it mid-transfer. The tests cover
 * downloading, MIME refusal, cancelling, deleting, saving and loading maps, switching and merging
 * caches, eviction, and saving only when the map has changed.
 */
package com.welvatia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.IBinder;
import android.os.Looper;

import com.sun.net.httpserver.HttpServer;
import com.welvatia.CacheItem.CacheState;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * These are the prefixes of the service's broadcast actions, its start actions and the extra
     * keys.
     */
    private static final String ON = "com.welvatia.AudioCache.broadcast.";
    private static final String DO = "com.welvatia.AudioCache.action.";
    private static final String X = "com.welvatia.extra.";

    private Application app;
    private HttpServer server;
    private String base;
    /**
     * Volatile because a server thread writes it and the test thread reads it.
     */
    private volatile String accept;
    /**
     * The server sends the first half of each track, waits for this gate, then the rest.
     */
    private volatile CountDownLatch gate = new CountDownLatch(0);

    @Before
    public void serve() throws IOException {
        app = Android.app();
        // Port 0 lets the system pick a free loopback port, which base then records.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // A cached pool lets one exchange wait at the gate while other requests are still served.
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", exchange -> {
            accept = exchange.getRequestHeaders().getFirst("Accept");
            // .html paths get text/html, which refusesAnHtmlAnswer expects to end in ERROR; every
            // other path gets audio/mpeg.
            exchange.getResponseHeaders().set("Content-Type", exchange.getRequestURI().getPath().endsWith(".html") ? "text/html" : "audio/mpeg");
            // The declared 2048 equals the two 1024-byte writes, and the finished file's length is
            // checked against it.
            exchange.sendResponseHeaders(200, 2048);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[1024]);
                // The flush delivers the first half before the wait, so the client can report
                // progress while the gate is closed.
                out.flush();
                // With the default count of 0 this returns at once. A gate that is never opened
                // releases after ten seconds.
                gate.await(10, TimeUnit.SECONDS);
                out.write(new byte[1024]);
            } catch (IOException | InterruptedException e) {
                // The client went away.
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    @After
    public void stop() {
        // Opening any gate still closed keeps server threads from staying blocked after the test.
        gate.countDown();
        server.stop(0);
    }

    /**
     * Binds to AudioCacheService as the activity does; call it while no start is pending.
     */
    @SuppressWarnings("unchecked")
    private AudioCacheApi bind() {
        // An array, so the anonymous connection can store the api.
        final AudioCacheApi[] api = new AudioCacheApi[1];
        // Creating the service first registers its binder, so bindService can connect.
        Android.service(AudioCacheService.class);
        app.bindService(new Intent(app, AudioCacheService.class), new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName name, IBinder binder) {
                api[0] = ((ServiceBinder<AudioCacheApi>) binder).getService();
            }

            @Override
            public void onServiceDisconnected(ComponentName name) {
            }
        }, Context.BIND_AUTO_CREATE);
        // Robolectric lists the bind among started services; cleared, so a test sees only starts.
        shadowOf(app).clearStartedServices();
        // Idling delivers onServiceConnected, and until then api[0] is null.
        shadowOf(Looper.getMainLooper()).idle();
        return api[0];
    }

    private Intent action(String name, String fileName) {
        return new Intent(DO + name, null, app, AudioCacheService.class).putExtra(X + "FILENAME", fileName);
    }

    @Test
    public void downloadsIntoTheCacheThenSavesTheMap() throws Exception {
        // Receivers are registered before any action so that no broadcast is missed.
        List<Intent> got = Android.record(ON + "DOWNLOADING", ON + "DOWNLOADED", ON + "STATUS_CHANGE", ON + "SAVED", ON + "ALREADY_IN_CACHE");
        AudioCacheApi api = bind();
        AudioCacheService service = Android.service(AudioCacheService.class);
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        api.selectCache("download");
        // A closed gate holds each track after its first 1024 bytes.
        gate = new CountDownLatch(1);
        String uri = base + "one.mp3";

        assertTrue(api.download(uri, false, false, null));
        // A progress above zero requires the first half to have arrived while the gate still holds
        // the rest.
        Android.until(() -> {
            Notification shown = shadowOf(notifications).getNotification(R.id.audio_download_notification);
            return shown != null && shown.extras.getInt(Notification.EXTRA_PROGRESS) > 0;
        });
        gate.countDown();
        // SAVED is awaited last, so the assertions below see the whole sequence.
        Android.until(() -> Android.has(got, ON + "SAVED"));

        assertEquals("audio/*", accept);
        assertTrue(Android.has(got, ON + "DOWNLOADING") && Android.has(got, ON + "DOWNLOADED"));
        List<String> states = new ArrayList<>();
        for (Intent intent : got) {
            if ((ON + "STATUS_CHANGE").equals(intent.getAction())) {
                states.add(intent.getStringExtra(X + "STATUS"));
            }
        }
        // The order must be exactly QUEUED, DOWNLOADING, DOWNLOADED, with no repeated states.
        assertEquals("[QUEUED, DOWNLOADING, DOWNLOADED]", states.toString());
        // 2048 bytes means both halves reached the cache file.
        assertEquals(2048, new File(api.getCachePath(uri)).length());
        assertTrue(shadowOf(service).isForegroundStopped());

        // Cached already, then offline: neither may leave a foreground user counted, or the next
        // download would neither save the map nor end the notification.
        assertTrue(api.download(uri, false, false, null));
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        NetworkInfo network = connectivity.getActiveNetworkInfo();
        // With no active network the service sees itself offline and refuses two.mp3. The network
        // is restored right after.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertFalse(api.download(base + "two.mp3", false, false, null));
        shadowOf(connectivity).setActiveNetworkInfo(network);
        Android.until(() -> Android.has(got, ON + "ALREADY_IN_CACHE"));
        // Clearing first means the SAVED awaited next can only come from three.mp3.
        got.clear();
        api.download(base + "three.mp3", false, false, null);
        Android.until(() -> Android.has(got, ON + "SAVED"));
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusesAnHtmlAnswer() throws Exception {
        List<Intent> got = Android.record(ON + "ERROR");
        AudioCacheApi api = bind();
        String uri = base + "page.html";
        api.download(uri, false, false, null);
        Android.until(() -> Android.has(got, ON + "ERROR"));
        // The refused answer must leave the item in ERROR with no file at its cache path.
        assertEquals(CacheState.ERROR, api.getCacheItem(uri).state);
        assertFalse(new File(api.getCachePath(uri)).exists());
    }

    @Test
    public void cancelsARunningDownload() throws Exception {
        AudioCacheApi api = bind();
        gate = new CountDownLatch(1);
        String uri = base + "cancel.mp3";
        api.download(uri, false, false, null);
        // Waiting for DOWNLOADING, while the gate holds the second half, makes the cancel land
        // mid-transfer.
        Android.until(() -> api.getCacheItem(uri).state == CacheState.DOWNLOADING);
        api.cancelDownload(uri);
        // One pass delivers whatever the cancel started and idles the looper, all before the gate
        // opens.
        Android.until(() -> true);
        // Opening the gate lets the blocked read return so the loop can see the cancel.
        gate.countDown();
        Android.until(() -> api.getCacheItem(uri).state == CacheState.CANCELLED);
        assertFalse(new File(api.getCachePath(uri)).exists());
        assertTrue(shadowOf(Android.service(AudioCacheService.class)).isForegroundStopped());
    }

    @Test
    public void deletesACachedTrack() throws Exception {
        List<Intent> got = Android.record(ON + "DOWNLOADED", ON + "DELETED");
        AudioCacheApi api = bind();
        String uri = base + "delete.mp3";
        api.download(uri, false, false, null);
        Android.until(() -> Android.has(got, ON + "DOWNLOADED"));
        String path = api.getCachePath(uri);
        // DELETE names the track by FROM_URI and is sent as a plain start, which until then
        // delivers.
        app.startService(new Intent(DO + "DELETE", null, app, AudioCacheService.class).putExtra(X + "FROM_URI", uri));
        Android.until(() -> Android.has(got, ON + "DELETED"));
        assertFalse(new File(path).exists());
        assertFalse(api.getCacheItem(uri).cached);
    }

    @Test
    public void savesTheMapAndLoadsItInAFreshService() throws Exception {
        List<Intent> got = Android.record(ON + "DOWNLOADED", ON + "SAVED", ON + "LOADED", ON + "ERROR");
        AudioCacheApi api = bind();
        String uri = base + "kept.mp3";
        api.download(uri, false, false, null);
        Android.until(() -> Android.has(got, ON + "DOWNLOADED"));
        app.startService(action("SAVE_CACHE", "saveload"));
        Android.until(() -> Android.has(got, ON + "SAVED"));

        // As after a restart: a fresh service, and no map left in memory.
        Android.stop(AudioCacheService.class);
        AudioCacheService.registerCacheMap("saveload", null);
        AudioCacheApi fresh = bind();
        // LOAD_CACHE is handed straight to the fresh service before selectCache picks the map it
        // loads.
        Android.start(action("LOAD_CACHE", "saveload"));
        fresh.selectCache("saveload");
        Android.until(() -> Android.has(got, ON + "LOADED"));
        assertTrue(fresh.getCacheItem(uri).cached);
        assertEquals(CacheState.DOWNLOADED, fresh.getCacheItem(uri).state);

        // A map name with no file must produce ERROR.
        app.startService(action("LOAD_CACHE", "nosuchcache"));
        Android.until(() -> Android.has(got, ON + "ERROR"));
    }

    @Test
    public void switchesCachesMergesOneAndUpdatesTheOneLeft() throws Exception {
        List<Intent> got = Android.record(ON + "DOWNLOADED", ON + "LOADED");
        AudioCacheApi api = bind();
        String uri = base + "switch.mp3";
        api.selectCache("switch1");
        api.download(uri, false, false, null);
        // The download keeps running after the switch, so it finishes while switch2 is the current
        // map.
        api.selectCache("switch2");
        // The download ends under switch2; AudioCacheUpdater writes it into switch1.
        Android.until(() -> Android.has(got, ON + "DOWNLOADED"));
        // The switch1 file on disk shows the track cached, while switch2 in memory does not.
        assertTrue(AudioCacheMap.load(app, "switch1").isCached(uri));
        assertFalse(api.getCacheItem(uri).cached);

        api.requestLoad("switch1");
        // The wait also requires the switch1 file to be gone once its entries have been taken in.
        Android.until(() -> Android.has(got, ON + "LOADED") && !app.getFileStreamPath("switch1").exists());
        assertTrue(api.getCacheItem(uri).cached);
    }

    @Test
    public void evictsTheEldestTrackPastCapacity() throws Exception {
        List<Intent> got = Android.record(ON + "DOWNLOADED", ON + "DELETED");
        AudioCacheApi api = bind();
        // A map with capacity 1 holds one track, so the second download must push out the first.
        AudioCacheService.registerCacheMap("evict", new AudioCacheMap(1, null));
        api.selectCache("evict");
        String first = base + "first.mp3";
        api.download(first, false, false, null);
        Android.until(() -> Android.has(got, ON + "DOWNLOADED"));
        String path = api.getCachePath(first);
        api.download(base + "second.mp3", false, false, null);
        Android.until(() -> Android.has(got, ON + "DELETED"));
        assertFalse(new File(path).exists());
        // An evicted track gives an empty cache path.
        assertEquals("", api.getCachePath(first));
    }

    @Test
    public void savesOnlyIfChanged() throws Exception {
        List<Intent> got = Android.record(ON + "SAVED");
        bind();
        Intent save = action("SAVE_CACHE", "changes").putExtra(X + "ONLY_IF_CHANGED", true);
        Android.start(save);
        // With no change yet, a SAVE_CACHE marked ONLY_IF_CHANGED starts nothing.
        assertNull(shadowOf(app).peekNextStartedService());
        Android.service(AudioCacheService.class).setItemState(base + "x.mp3", CacheState.QUEUED);
        Android.start(save);
        Android.until(() -> Android.has(got, ON + "SAVED"));
        // Right after a save the map is unchanged again, so this start queues nothing.
        Android.start(save);
        assertNull(shadowOf(app).peekNextStartedService());

        // A change made while the saver runs is still unsaved when it reports SAVED.
        got.clear();
        Android.service(AudioCacheService.class).setItemState(base + "y.mp3", CacheState.QUEUED);
        Android.start(save);
        // The short sleep lets the saver begin before the second change is made.
        Thread.sleep(5);
        Android.service(AudioCacheService.class).setItemState(base + "y.mp3", CacheState.DOWNLOADING);
        Android.until(() -> Android.has(got, ON + "SAVED"));
        Android.start(save);
        // The change made during the save still counts as unsaved, so this start queues another
        // save.
        assertNotNull(shadowOf(app).peekNextStartedService());
    }

    @Test
    public void mergesLetTheCurrentEntriesWinAndSkipNamesMarkedNotFound() throws Exception {
        AudioCacheMap loaded = new AudioCacheMap(8, null);
        AudioCacheMap current = new AudioCacheMap(8, null);
        loaded.setState("a", CacheState.DOWNLOADED);
        loaded.setState("b", CacheState.DOWNLOADED);
        current.setState("b", CacheState.QUEUED);
        // The merge keeps a that exists only in loaded and takes b from current.
        loaded.mergeFrom(current);
        assertEquals(CacheState.DOWNLOADED, loaded.getState("a"));
        assertEquals(CacheState.QUEUED, loaded.getState("b"));

        // A merge of a missing file reports no error, and the name is never merged again.
        List<Intent> got = Android.record(ON + "ERROR");
        AudioCacheApi api = bind();
        api.requestLoad("absent");
        // A missing file is recorded as a notfound_ flag in the service's preferences.
        Android.until(() -> app.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE).getBoolean("notfound_absent", false));
        assertFalse(Android.has(got, ON + "ERROR"));
        // Even once the file exists, the flagged name starts no merge.
        loaded.save(app, "absent");
        api.requestLoad("absent");
        assertNull(shadowOf(app).peekNextStartedService());
    }
}
