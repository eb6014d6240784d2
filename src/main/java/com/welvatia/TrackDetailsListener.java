/*
 * Declares a single callback that receives a track's read TrackDetails.
 */
package com.welvatia;

public interface TrackDetailsListener {

    void onTrackDetails(TrackDetails details);
}
