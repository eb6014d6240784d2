/*
 * Runs each download request on the IntentService worker thread and reports its course as local
 * broadcasts: CANCELLED, or DOWNLOADING, then PROGRESS while bytes arrive, then DOWNLOADED,
 * CANCELLED or ERROR. Cancellation is the one piece of shared state. onStartCommand records a
 * cancel time per URI on the main thread, and isCancelled compares that time with the request's
 * TIMESTAMP before connecting and after each buffer read. A cancel therefore stops only requests
 * stamped at or before it, so a later request for the same URI still runs. Every IOException along
 * the way deletes the partial file and ends in an ERROR broadcast.
 */
package com.welvatia;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, one request at a time. The bytes go into TO_PATH +
 * ".part" first and are renamed when complete. Every broadcast carries the request's extras
 * (FROM_URI, TO_PATH, AUDIO_CACHE_FILENAME, AUTOPLAY, AUTOPLAY_INTENT and the rest).
 */
public class FileDownloader extends IntentService {

    /**
     * Cancel time by URI. A request made at or before it is cancelled.
     */
    private final Map<String, Long> cancelled = new ConcurrentHashMap<>();

    /**
     * The name given to super names the worker thread that runs onHandleIntent.
     */
    public FileDownloader() {
        super("FileDownloader");
    }

    /**
     * A CANCEL is noted here, at once, so it reaches the download onHandleIntent is running. It is
     * then queued like any request, so the service stops as usual.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "com.welvatia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A missing TIMESTAMP is stored as 0, and a second cancel for the same URI replaces
            // the earlier time.
            cancelled.put(intent.getStringExtra("com.welvatia.extra.FROM_URI"), intent.getLongExtra("com.welvatia.extra.TIMESTAMP", 0));
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {

        // A queued CANCEL has no work left, because onStartCommand already recorded its time.
        if (intent == null || "com.welvatia.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }

        String fromUri = intent.getStringExtra("com.welvatia.extra.FROM_URI");
        File file = new File(intent.getStringExtra("com.welvatia.extra.TO_PATH"));
        File part = new File(file.getPath() + ".part");

        // This check comes before any connection, so a request cancelled while still queued
        // broadcasts CANCELLED without ever sending DOWNLOADING.
        if (isCancelled(intent)) {
            broadcast(event("CANCELLED", intent));
            return;
        }

        broadcast(event("DOWNLOADING", intent));

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            connection.setRequestProperty("Accept", intent.getStringExtra("com.welvatia.extra.ACCEPT_HEADER"));

            // getResponseCode sends the request. Any code but 200 becomes an IOException, which
            // leads to an ERROR broadcast.
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + code + " for " + fromUri);
            }

            String type = connection.getContentType();
            List<String> refused = intent.getStringArrayListExtra("com.welvatia.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type before any parameters is compared, trimmed and lower-cased:
            // "Text/HTML; charset=utf-8" becomes "text/html". The refused entries must therefore
            // be lower case to match.
            if (type != null && refused != null && refused.contains(type.split(";")[0].trim().toLowerCase())) {
                throw new IOException("Unacceptable mime type " + type + " for " + fromUri);
            }

            // An unknown length goes out as 0.
            long total = Math.max(connection.getContentLength(), 0);
            long bytes = 0;
            // Starting at 0 makes the first buffer always pass the 250 ms test, so the first
            // PROGRESS goes out at once.
            long shown = 0;
            boolean cancel = false;

            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(part);
            try {
                byte[] buffer = new byte[8192];
                int count;
                while ((count = in.read(buffer)) != -1) {
                    // The check runs after each read and before the write, so a cancel takes
                    // effect once the current read returns. A read that is blocked waiting for
                    // data delays it.
                    cancel = isCancelled(intent);
                    if (cancel) {
                        break;
                    }
                    out.write(buffer, 0, count);
                    bytes += count;
                    // At most four progress broadcasts a second.
                    if (System.currentTimeMillis() - shown >= 250) {
                        shown = System.currentTimeMillis();
                        // Each PROGRESS carries the bytes written so far and the total, for
                        // example 1024 of 2048, or 1024 of 0 when the length is unknown.
                        broadcast(event("PROGRESS", intent).putExtra("com.welvatia.extra.PROGRESS_BYTES", bytes).putExtra("com.welvatia.extra.TOTAL_BYTES", total));
                    }
                }
            } finally {
                out.close();
                in.close();
            }

            // On a cancel the partial file is deleted and nothing is renamed. Otherwise the .part
            // file is moved to TO_PATH only after both streams are closed.
            if (cancel) {
                part.delete();
                broadcast(event("CANCELLED", intent));
            } else if (part.renameTo(file)) {
                broadcast(event("DOWNLOADED", intent));
            } else {
                throw new IOException("Unable to rename " + part);
            }

        } catch (IOException e) {
            // This covers HTTP, MIME, stream and rename failures alike. ERROR_MESSAGE carries the
            // exception's toString.
            part.delete();
            broadcast(event("ERROR", intent).putExtra("com.welvatia.extra.ERROR_MESSAGE", e.toString()));
        } finally {
            // The early CANCELLED return happens before the try, so the connection is never opened
            // in that case.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private boolean isCancelled(Intent request) {
        Long time = cancelled.get(request.getStringExtra("com.welvatia.extra.FROM_URI"));
        // Example: a cancel recorded at 500 stops a request stamped 400 or 500 but not one stamped
        // 600.
        return time != null && time >= request.getLongExtra("com.welvatia.extra.TIMESTAMP", 0);
    }

    private static Intent event(String name, Intent request) {
        Intent intent = new Intent("com.welvatia.FileDownloader.broadcast." + name);
        // The default category lets receivers whose filters add CATEGORY_DEFAULT match. putExtras
        // copies every extra of the request.
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void broadcast(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
