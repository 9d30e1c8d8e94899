// Stand-in for ExoPlayer: a player is not rebuilt here; it plays nothing.

package com.google.android.exoplayer2.source.dash;

import com.google.android.exoplayer2.upstream.DataSource;

public class DefaultDashChunkSource {
    public static class Factory {
        public Factory(DataSource.Factory dataSourceFactory) {
        }
    }
}
