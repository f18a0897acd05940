// Stand-in for ExoPlayer's SimpleExoPlayer (com.google.android.exoplayer2), which can't be had: it keeps the play/pause and playback state and tells the listeners, but decodes no video.
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.ExtractorMediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {

    private final Handler handler;
    private final List<EventListener> listeners = new ArrayList<>();
    private ExtractorMediaSource mediaSource;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;

    SimpleExoPlayer(Context context) {
        Looper looper = Looper.myLooper();
        handler = new Handler(looper != null ? looper : context.getMainLooper());
    }

    /** Loads the source: buffering, then ready. Listeners hear of each change on the player's looper. */
    public void prepare(ExtractorMediaSource mediaSource) {
        this.mediaSource = mediaSource;
        changeState(STATE_BUFFERING);
        handler.post(() -> {
            if (this.mediaSource == mediaSource) {
                changeState(STATE_READY);
            }
        });
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady != playWhenReady) {
            this.playWhenReady = playWhenReady;
            report();
        }
    }

    @Override
    public int getPlaybackState() {
        return playbackState;
    }

    @Override
    public void addListener(EventListener listener) {
        listeners.add(listener);
    }

    /** Drops the source and the listeners; the player is idle again. */
    @Override
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listeners.clear();
        mediaSource = null;
        playWhenReady = false;
        playbackState = STATE_IDLE;
    }

    private void changeState(int state) {
        if (playbackState != state) {
            playbackState = state;
            report();
        }
    }

    private void report() {
        final boolean ready = playWhenReady;
        final int state = playbackState;
        handler.post(() -> {
            for (EventListener listener : new ArrayList<>(listeners)) {
                listener.onPlayerStateChanged(ready, state);
            }
        });
    }
}
