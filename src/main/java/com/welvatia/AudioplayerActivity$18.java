package com.welvatia;

/**
 * Shows the info dialog using only the item's path and description, with every tag field left
 * empty.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioItem item;
    final Audioplayer_1603911319_bb0e3dd975 audioplayer;
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        audioplayer.stopTrackInfoLoading();
        // Unlike in the tag listener, this call runs before the fields are set.
        audioplayer.refreshPlayerState();
        audioplayer.trackPath = item.path;
        audioplayer.trackTitle = "";
        audioplayer.trackArtist = "";
        audioplayer.trackAlbum = "";
        audioplayer.trackComment = "";
        audioplayer.updateTrackInfo();
        audioplayer.trackInfoShown = true;
        audioplayer.showDialog(2);
    }
    
    AudioplayerActivity$18(Audioplayer_1603911319_bb0e3dd975 activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
