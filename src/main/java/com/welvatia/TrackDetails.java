package com.welvatia;

/**
 * The tags read from a track.
 */
public class TrackDetails {

    /**
     * Each field is null when the track lacks that tag.
     */
    public String title;
    public String artist;
    public String album;
    public String year;
}
