package com.welvatia;

import android.content.Context;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Properties;

/**
 * One playlist: its details, and its tracks as four arrays in the same order (file URL, title,
 * description, track type).
 */
public class Playlist {

    public String id;
    public String name;
    public String description;
    public String category;
    public String author;
    public String coverImage;
    /**
     * The four track arrays share indexes: item i of each describes track i.
     */
    public String[] files;
    public String[] titles;
    public String[] descriptions;
    public String[] trackTypes;

    /**
     * A playlist in the app's files, as a properties file: each detail under its field name, each
     * array as its length under its field name and its items under name.0, name.1, ..., and the
     * time the file was written under "timestamp". A missing file raises FileNotFoundException.
     */
    public static class PlaylistFile {

        public enum State { READY, LOADING, SAVING, FAILED, CANCELLED }

        /**
         * Volatile because a manager sets it to CANCELLED on the main thread while its worker
         * thread opens or writes the file.
         */
        public volatile State state = State.READY;
        /**
         * When the file was written, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until open succeeds, unless it was given to the constructor.
         */
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * Reads the file and its timestamp; read then returns the playlist it holds.
         */
        public void open(Context cx, String filename) throws IOException {
            state = State.LOADING;
            // Stays FAILED unless every step succeeds, so any exception leaves the file FAILED.
            State end = State.FAILED;
            try (InputStream in = cx.openFileInput(filename)) {
                Properties properties = new Properties();
                properties.load(in);
                // A missing or malformed timestamp throws NumberFormatException. That is an
                // IllegalArgumentException, so open reports it as IOException.
                timestamp = Long.parseLong(properties.getProperty("timestamp"));
                Playlist loaded = new Playlist();
                loaded.id = properties.getProperty("id");
                loaded.name = properties.getProperty("name");
                loaded.description = properties.getProperty("description");
                loaded.category = properties.getProperty("category");
                loaded.author = properties.getProperty("author");
                loaded.coverImage = properties.getProperty("coverImage");
                loaded.files = getArray(properties, "files");
                loaded.titles = getArray(properties, "titles");
                loaded.descriptions = getArray(properties, "descriptions");
                loaded.trackTypes = getArray(properties, "trackTypes");
                // Assigned only after every field has been read, so a failed load keeps the
                // earlier playlist.
                playlist = loaded;
                end = State.READY;
            } catch (IllegalArgumentException ex) {
                throw new IOException("Unreadable playlist file " + filename, ex);
            } finally {
                // A cancel set from another thread while the file was open wins over READY or
                // FAILED.
                if (state != State.CANCELLED) state = end;
            }
        }

        public Playlist read(Context cx) {
            return playlist;
        }

        /**
         * Needs a playlist, either from the constructor or from a successful open.
         */
        public void write(Context cx, String filename) throws IOException {
            state = State.SAVING;
            State end = State.FAILED;
            // Taken once, so the stored "timestamp" and the field hold the same value.
            long now = System.currentTimeMillis();
            Properties properties = new Properties();
            properties.setProperty("timestamp", String.valueOf(now));
            put(properties, "id", playlist.id);
            put(properties, "name", playlist.name);
            put(properties, "description", playlist.description);
            put(properties, "category", playlist.category);
            put(properties, "author", playlist.author);
            put(properties, "coverImage", playlist.coverImage);
            putArray(properties, "files", playlist.files);
            putArray(properties, "titles", playlist.titles);
            putArray(properties, "descriptions", playlist.descriptions);
            putArray(properties, "trackTypes", playlist.trackTypes);
            // MODE_PRIVATE replaces any earlier file of the same name.
            try (OutputStream out = cx.openFileOutput(filename, Context.MODE_PRIVATE)) {
                properties.store(out, null);
                // Updated only after store succeeds.
                timestamp = now;
                end = State.READY;
            } finally {
                if (state != State.CANCELLED) state = end;
            }
        }

        public boolean isCancelled() {
            return state == State.CANCELLED;
        }

        public boolean isFailed() {
            return state == State.FAILED;
        }

        public boolean isLoading() {
            return state == State.LOADING;
        }

        public boolean isSaving() {
            return state == State.SAVING;
        }

        private static void put(Properties properties, String key, String value) {
            // Null details are left out and read back as null.
            if (value != null) properties.setProperty(key, value);
        }

        private static void putArray(Properties properties, String key, String[] values) {
            if (values == null) return;
            // The length is written even when items are null. For example, {"a", null} gives
            // files=2 and files.0=a, and files.1 reads back as null.
            properties.setProperty(key, String.valueOf(values.length));
            for (int i = 0; i < values.length; i++) put(properties, key + "." + i, values[i]);
        }

        private static String[] getArray(Properties properties, String key) {
            String length = properties.getProperty(key);
            if (length == null) return null;
            // A non-numeric length throws NumberFormatException, which open reports as
            // IOException.
            String[] values = new String[Integer.parseInt(length)];
            for (int i = 0; i < values.length; i++) values[i] = properties.getProperty(key + "." + i);
            return values;
        }
    }

    /**
     * Builds a playlist from its details and tracks; waiting until addTracks runs, running until
     * build returns. cancel only marks it cancelled, for its manager to check.
     */
    public static class PlaylistBuilder {

        public String id;
        public String name;
        public String description;
        public String category;
        public String author;
        public String coverImage;
        public String[] files;
        public String[] titles;
        public String[] descriptions;
        public String[] trackTypes;
        private volatile boolean running;
        private volatile boolean built;
        private volatile boolean cancelled;

        public PlaylistBuilder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Appends the tracks to the builder's arrays in new arrays; neither the arrays the builder
         * held nor the ones given are changed.
         */
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Set before the arrays change, so isRunning reports the builder busy during the
            // append.
            running = true;
            this.files = append(this.files, files);
            this.titles = append(this.titles, titles);
            this.descriptions = append(this.descriptions, descriptions);
            this.trackTypes = append(this.trackTypes, trackTypes);
            return this;
        }

        public Playlist build() {
            Playlist playlist = new Playlist();
            playlist.id = id;
            playlist.name = name;
            playlist.description = description;
            playlist.category = category;
            playlist.author = author;
            playlist.coverImage = coverImage;
            playlist.files = files;
            playlist.titles = titles;
            playlist.descriptions = descriptions;
            playlist.trackTypes = trackTypes;
            // built is set before running is cleared, so isWaiting never sees a finished builder
            // as waiting in between.
            built = true;
            running = false;
            return playlist;
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            // A cancelled builder never reports running, even in the middle of a build.
            return running && !cancelled;
        }

        public boolean isWaiting() {
            return !running && !built && !cancelled;
        }

        private static String[] append(String[] head, String[] tail) {
            // A null head means no tracks yet. tail must not be null. For example, a head of 2 and
            // a tail of 3 give 5 items, with the tail at indexes 2 to 4.
            if (head == null) head = new String[0];
            String[] all = Arrays.copyOf(head, head.length + tail.length);
            System.arraycopy(tail, 0, all, head.length, tail.length);
            return all;
        }
    }
}
