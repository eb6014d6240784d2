package com.welvatia;

import android.widget.Toast;

final class Audioplayer_1603911319_bb0e3dd975$19 implements Runnable {
   final Audioplayer_1603911319_bb0e3dd975 player;

   Audioplayer_1603911319_bb0e3dd975$19(Audioplayer_1603911319_bb0e3dd975 player) {
      this.player = player;
   }

   @Override
   public final void run() {
      this.player.removeDialog(3);
      Toast.makeText(this.player, R.string.unable_to_get_track_info, 1).show();
   }
}
