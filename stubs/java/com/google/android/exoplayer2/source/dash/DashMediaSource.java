// Stand-in for ExoPlayer: a player is not rebuilt here; it plays nothing.

package com.google.android.exoplayer2.source.dash;

import android.net.Uri;
import android.os.Handler;

import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.upstream.DataSource;

public class DashMediaSource implements MediaSource {
    final Uri uri;

    public DashMediaSource(Uri uri, DataSource.Factory manifestDataSourceFactory,
            DefaultDashChunkSource.Factory chunkSourceFactory, Handler eventHandler, Object eventListener) {
        this.uri = uri;
    }
}
