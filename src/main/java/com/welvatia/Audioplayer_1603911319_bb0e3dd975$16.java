package com.welvatia;

final class Audioplayer_1603911319_bb0e3dd975$16 implements TrackInfoRequest.Listener {
   final Audioplayer_1603911319_bb0e3dd975 player;
   final AudioItem item;

   Audioplayer_1603911319_bb0e3dd975$16(Audioplayer_1603911319_bb0e3dd975 player, AudioItem item) {
      this.player = player;
      this.item = item;
   }

   @Override
   public final void onTrackInfo(TrackInfo info) {
      Audioplayer_1603911319_bb0e3dd975.showTrackInfo(this.player, this.item, info);
   }

   @Override
   public final void onError(String message, int code) {
      // Only codes -3 and -1 keep the message; other errors are dropped silently.
      if(code == -3 || code == -1) {
         this.player.trackInfoError = message;
      }

   }
}
