package com.welvatia;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that no track info could be read.
 */
final class AudioplayerActivity$19 implements Runnable {
    final Audioplayer_1603911319_bb0e3dd975 audioplayer;
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
    AudioplayerActivity$19(Audioplayer_1603911319_bb0e3dd975 activity) {
        audioplayer = activity;
    }
}
