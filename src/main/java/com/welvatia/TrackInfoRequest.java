package com.welvatia;

import android.media.MediaMetadataRetriever;

import java.io.File;
import java.util.HashMap;

/**
 * Reads a track's tags on a background thread with MediaMetadataRetriever, from the cached copy
 * when there is one, else from its URL. On failure the listener gets onError, with -3 when the
 * cached file is gone or -1 when the source can't be read, then onTrackInfo(null). A cancelled
 * request calls nothing.
 */
public class TrackInfoRequest implements Runnable {

    public interface Listener {

        void onTrackInfo(TrackInfo info);

        void onError(String message, int code);
    }

    private final String url;
    private final String cachedPath;
    private final Listener listener;
    /**
     * Volatile because cancel is called from a thread other than the one in run.
     */
    private volatile boolean cancelled;

    /**
     * cachedPath is null or empty when the track is not cached.
     */
    public TrackInfoRequest(String url, String cachedPath, Listener listener) {
        this.url = url;
        this.cachedPath = cachedPath;
        this.listener = listener;
    }

    public final void start() {
        new Thread(this, "TrackInfoRequest").start();
    }

    public final void cancel() {
        cancelled = true;
    }

    @Override
    public final void run() {
        TrackInfo info = null;
        String message = null;
        int code = 0;
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // An empty path counts as not cached, so the tags are read from the URL.
            if (cachedPath != null && cachedPath.length() > 0) {
                if (new File(cachedPath).exists()) {
                    retriever.setDataSource(cachedPath);
                } else {
                    // No fall back to the URL. Code -3 skips extraction.
                    message = cachedPath;
                    code = -3;
                }
            } else {
                // The empty map adds no request headers.
                retriever.setDataSource(url, new HashMap<String, String>());
            }
            if (code == 0) {
                TrackDetails details = new TrackDetails();
                details.title = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_TITLE);
                details.artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
                details.album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
                details.year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
                // Untagged gives a TrackInfo with null details rather than an error.
                boolean tagged = details.title != null || details.artist != null || details.album != null || details.year != null;
                info = new TrackInfo(tagged ? details : null);
            }
        } catch (RuntimeException e) {
            // Covers IllegalArgumentException from setDataSource. The URL is reported even when
            // the cached file was the source.
            message = url;
            code = -1;
        } finally {
            try {
                // Errors from release are dropped so they can't replace the result already
                // gathered.
                retriever.release();
            } catch (Exception e) {
            }
        }
        // Checked after reading, so a cancel during a slow read still suppresses both callbacks.
        if (cancelled) {
            return;
        }
        if (info == null) {
            listener.onError(message, code);
        }
        // Also called after onError, with null, so onTrackInfo always comes once. Both callbacks
        // run on this worker thread.
        listener.onTrackInfo(info);
    }
}
