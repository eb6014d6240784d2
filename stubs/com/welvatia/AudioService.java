package com.welvatia;

/**
 * Stand-in for the app's playback service, which is not part of this code: it only keeps the
 * playlist the playlist managers last told it of.
 */
public class AudioService {

    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
