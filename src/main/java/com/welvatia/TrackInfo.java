package com.welvatia;

/**
 * What a TrackInfoRequest read: the track's details, or null details when it has no tags.
 */
public class TrackInfo {

    /**
     * Null when title, artist, album and year are all missing.
     */
    public final TrackDetails details;

    public TrackInfo(TrackDetails details) {
        this.details = details;
    }
}
