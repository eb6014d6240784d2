package com.welvatia;

final class Audioplayer_1603911319_bb0e3dd975$18 implements Runnable {
   final Audioplayer_1603911319_bb0e3dd975 player;
   final AudioItem item;

   Audioplayer_1603911319_bb0e3dd975$18(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      this.player.stopTrackInfoLoading();
      this.player.refreshPlayerState();
      this.player.trackTitle = this.item.title;
      this.player.trackArtist = "";
      this.player.trackAlbum = "";
      this.player.trackYear = "";
      this.player.trackComment = "";
      this.player.trackPath = this.item.path;
      this.player.updateTrackInfo();
      this.player.trackInfoShown = true;
      this.player.showDialog(2);
   }
}
