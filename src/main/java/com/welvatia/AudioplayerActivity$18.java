package com.welvatia;

/**
 * Shows the info dialog using only the item's path and description, with every tag field left
 * empty.
 */
final class AudioplayerActivity$18 implements Runnable {
    final AudioItem item;
    final AudioplayerActivity audioplayer;
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        AudioplayerActivity.access$5300(audioplayer);
        // Unlike in the tag listener, this call runs before the fields are set.
        AudioplayerActivity.access$5500(audioplayer);
        audioplayer.infoPath = item.path;
        audioplayer.infoTitle = "";
        audioplayer.infoArtist = "";
        audioplayer.infoAlbum = "";
        audioplayer.infoComment = "";
        audioplayer.infoDescription = item.description;
        AudioplayerActivity.access$5100(audioplayer);
        audioplayer.showingTrackInfo = true;
        audioplayer.showDialog(2);
    }
    
    AudioplayerActivity$18(AudioplayerActivity activity, AudioItem item) {
        audioplayer = activity;
        this.item = item;
    }
}
