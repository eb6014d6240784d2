package com.welvatia;

/**
 * Track loader callback that hands the loaded result, together with the item it was started for,
 * back to the activity.
 */
final class AudioplayerActivity$16 implements TrackLoader.Listener {
    
    @Override
    public final void onLoaded(TrackLoadResult playlist) {
        AudioplayerActivity.access$3300(audioplayer, item, playlist);
    }
    
    // The codes -3 and -1 keep the reported name on the activity.
    @Override
    public final void onStatus(String currentFilename, int currentIndex) {
        // Only the codes -3 and -1 record the reported filename on the activity; all other indices
        // are ignored.
        if (currentIndex == -3 || currentIndex == -1) {
            audioplayer.errorFilename = currentFilename;
        }
    }
    
    final AudioItem item;
    final AudioplayerActivity audioplayer;
    
    AudioplayerActivity$16(AudioplayerActivity activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
