package com.welvatia;

/**
 * Fills the activity's track info fields from the tags, or with empty strings when none were read,
 * and then shows dialog 2.
 */
final class AudioplayerActivity$17 implements TrackInfoListener {
    
    // Track info (or null) is available for the audio item.
    @Override
    public final void onTrackInfo(TrackInfo tagData) {
        // Dialog 3 is removed before the info dialog is shown.
        audioplayer.removeDialog(3);
        AudioplayerActivity.access$5300(audioplayer);
        audioplayer.infoPath = item.path;
        if (tagData != null) {
            audioplayer.infoTitle = tagData.title;
            audioplayer.infoArtist = tagData.artist;
            audioplayer.infoAlbum = tagData.album;
        } else {
            audioplayer.infoTitle = "";
            audioplayer.infoArtist = "";
            audioplayer.infoAlbum = "";
        }
        // The comment is always cleared here; the description always comes from the audio item,
        // whatever the tags contain.
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        AudioplayerActivity.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        AudioplayerActivity.access$5500(audioplayer);
        audioplayer.showDialog(2);
    }
    
    final AudioItem item;
    final AudioplayerActivity audioplayer;
    
    AudioplayerActivity$17(AudioplayerActivity activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
