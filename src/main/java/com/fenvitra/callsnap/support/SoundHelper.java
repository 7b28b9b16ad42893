/*
 * Plays a bundled sound asset with a single MediaPlayer: each call releases any earlier player,
 * loads the asset by descriptor range, prepares asynchronously, starts in onPrepared and releases
 * itself in onCompletion.
 */
package com.fenvitra.callsnap.support;

import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;

import com.fenvitra.callsnap.MyApplication;

public class SoundHelper implements MediaPlayer.OnPreparedListener,
        MediaPlayer.OnCompletionListener {

    final MyApplication mApp;

    MediaPlayer mMediaPlayer;

    final static String WOOSH_FILE = "flyby.mp3";

    public SoundHelper(MyApplication app) {
        mApp = app;
    }

    /**
     * Clearing the field makes a second cleanup, or a completion after a new woosh, do nothing.
     */
    void cleanup() {
        if (mMediaPlayer != null) {
            mMediaPlayer.stop();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }

    public void woosh() {
        cleanup();
        try {
            mMediaPlayer = new MediaPlayer();
            // openFd requires the asset to be stored uncompressed; otherwise it throws, and the
            // error goes to MyApplication.Err.
            AssetFileDescriptor descriptor = mApp.getAssets().openFd(WOOSH_FILE);
            mMediaPlayer.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
                    descriptor.getLength());
            descriptor.close();
            mMediaPlayer.setOnPreparedListener(this);
            mMediaPlayer.setOnCompletionListener(this);
            // Playback starts later in onPrepared, so woosh returns without waiting.
            mMediaPlayer.prepareAsync();
        } catch (Exception ex) {
            MyApplication.Err(ex);
        }
    }

    @Override
    public void onPrepared(MediaPlayer mp) {
        mMediaPlayer.start();
    }

    @Override
    public void onCompletion(MediaPlayer mp) {
        cleanup();
    }
}
