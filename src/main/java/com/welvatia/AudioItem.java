package com.welvatia;

/**
 * One track of the grid: its title, its path (the URL it is served from, also its cache key) and
 * its description.
 */
public class AudioItem {

    public final String title;
    /**
     * The grid hands it to both download and getCacheItem, so they share one key.
     */
    public final String path;
    public final String description;

    public AudioItem(String title, String path, String description) {
        this.title = title;
        this.path = path;
        this.description = description;
    }
}
