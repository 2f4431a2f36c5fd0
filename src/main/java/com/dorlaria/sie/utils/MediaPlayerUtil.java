/*
 * Plays a raw sound resource once on the music stream, creating a separate player for each call
 * that releases itself when playback ends.
 */
package com.dorlaria.sie.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;

public class MediaPlayerUtil {

    public static void player(Context context,int rawId){
        // A null context or a non-positive resource id is ignored, and a null result from
        // MediaPlayer.create also ends the call quietly.
        if (context==null || rawId<=0){
            return;
        }
        final MediaPlayer mediaPlayer = MediaPlayer.create(context,rawId);
        if (mediaPlayer==null){
            return;
        }
        mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        mediaPlayer.start();
        mediaPlayer.setVolume(1,1);
        // The player is released only when playback completes.
        mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                mediaPlayer.release();
            }
        });
    }
}
