package com.welvatia;

/**
 * Track loader callback that hands the loaded result, together with the item it was started for,
 * back to the activity.
 */
final class AudioplayerActivity$16 implements TrackInfoRequest.Listener {
    
    @Override
    public final void onTrackInfo(TrackInfo playlist) {
        Audioplayer_1603911319_bb0e3dd975.showTrackInfo(audioplayer, item, playlist);
    }
    
    // The codes -3 and -1 keep the reported name on the activity.
    @Override
    public final void onError(String currentFilename, int currentIndex) {
        // Only the codes -3 and -1 record the reported filename on the activity; all other indices
        // are ignored.
        if (currentIndex == -3 || currentIndex == -1) {
            audioplayer.trackInfoError = currentFilename;
        }
    }
    
    final AudioItem item;
    final Audioplayer_1603911319_bb0e3dd975 audioplayer;
    
    AudioplayerActivity$16(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
