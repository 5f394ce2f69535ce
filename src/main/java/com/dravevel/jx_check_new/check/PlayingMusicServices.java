package com.dravevel.jx_check_new.check;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

/**
 * Plays a voice prompt. Started with the extras "type" (int), "sound" and "raw": when sound is
 * "raw", "raw" is the R.raw id of the clip. A new prompt stops the one still playing.
 */
public class PlayingMusicServices extends Service {
    private MediaPlayer player;

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && "raw".equals(intent.getStringExtra("sound"))) {
            release();
            // create returns null for a clip it cannot open; nothing is played then.
            player = MediaPlayer.create(this, intent.getIntExtra("raw", 0));
            if (player != null) {
                player.setOnCompletionListener(mp -> release());
                player.start();
            }
        }
        return START_NOT_STICKY;
    }

    private void release() {
        if (player != null) {
            player.release();
            player = null;
        }
    }

    @Override
    public void onDestroy() {
        release();
        super.onDestroy();
    }
}
