package com.welvatia;

/**
 * Fills the activity's track info fields from the tags, or with empty strings when none were read,
 * and then shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackDetailsListener {
    
    // Track info (or null) is available for the audio item.
    @Override
    public final void onTrackDetails(TrackDetails tagData) {
        // Dialog 3 is removed before the info dialog is shown.
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLoading();
        audioplayer.trackPath = item.path;
        if (tagData != null) {
            audioplayer.trackTitle = tagData.title;
            audioplayer.trackArtist = tagData.artist;
            audioplayer.trackAlbum = tagData.album;
        } else {
            audioplayer.trackTitle = "";
            audioplayer.trackArtist = "";
            audioplayer.trackAlbum = "";
        }
        // The comment is always cleared here, whatever the tags contain.
        audioplayer.trackComment = "";
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoShown = true;
        audioplayer.refreshPlayerState();
        audioplayer.showDialog(2);
    }
    
    final AudioItem item;
    final Audioplayer_1603911319_bb0e3dd975 audioplayer;
    
    AudioplayerActivity$17(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
