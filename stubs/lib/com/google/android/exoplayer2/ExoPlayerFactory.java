// Stand-in for ExoPlayer's ExoPlayerFactory (com.google.android.exoplayer2), which can't be had from Maven Central.
package com.google.android.exoplayer2;

import android.content.Context;

public final class ExoPlayerFactory {

    private ExoPlayerFactory() {
    }

    public static SimpleExoPlayer newSimpleInstance(Context context) {
        return new SimpleExoPlayer(context);
    }
}
