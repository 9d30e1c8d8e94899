// Stand-in for ExoPlayer: a player is not rebuilt here; it plays nothing.

package com.google.android.exoplayer2.trackselection;

public interface TrackSelection {
    interface Factory {
    }
}
