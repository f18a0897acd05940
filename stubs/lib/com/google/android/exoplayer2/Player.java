// Stand-in for ExoPlayer's Player (com.google.android.exoplayer2), which can't be had from Maven Central: the states and the state listener.
package com.google.android.exoplayer2;

public interface Player {

    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    boolean getPlayWhenReady();

    void setPlayWhenReady(boolean playWhenReady);

    int getPlaybackState();

    void addListener(EventListener listener);

    void release();

    /**
     * Only this callback exists here, unlike ExoPlayer's listener, which has more.
     */
    interface EventListener {
        default void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        }
    }
}
