// Stand-in for ExoPlayer's DefaultDataSourceFactory (com.google.android.exoplayer2.upstream), which can't be had: it holds the context and user agent, it opens no data source.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public final class DefaultDataSourceFactory {

    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context;
        this.userAgent = userAgent;
    }
}
