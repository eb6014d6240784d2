package com.welvatia;

final class Audioplayer_1603911319_bb0e3dd975$17 implements TrackDetailsListener {
   final Audioplayer_1603911319_bb0e3dd975 player;
   final AudioItem item;

   Audioplayer_1603911319_bb0e3dd975$17(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   /**
    * Null details still show the dialog, with blank artist, album and year rather than values from
    * an earlier track.
    */
   @Override
   public final void onTrackDetails(TrackDetails details) {
      // Dialog 3 is closed before dialog 2 opens so both are never shown together.
      this.player.removeDialog(3);
      this.player.stopTrackInfoLoading();
      this.player.trackTitle = this.item.title;
      if(details != null) {
         this.player.trackArtist = details.artist;
         this.player.trackAlbum = details.album;
         this.player.trackYear = details.year;
      } else {
         this.player.trackArtist = "";
         this.player.trackAlbum = "";
         this.player.trackYear = "";
      }

      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      this.player.updateTrackInfo();
      this.player.trackInfoShown = true;
      this.player.refreshPlayerState();
      this.player.showDialog(2);
   }
}
