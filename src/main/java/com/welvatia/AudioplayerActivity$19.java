package com.welvatia;

import android.widget.Toast;

/**
 * Removes dialog 3 and tells the user that no track info could be read.
 */
final class AudioplayerActivity$19 implements Runnable {
    final AudioplayerActivity audioplayer;
    @Override
    public final void run() {
        audioplayer.removeDialog(3);
        Toast.makeText(audioplayer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
    
    AudioplayerActivity$19(AudioplayerActivity activity) {
        audioplayer = activity;
    }
}
