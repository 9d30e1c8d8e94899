// Stand-in for the MKVideoPlayer library: a video player is not rebuilt here; it plays nothing.
package com.khizar1556.mkvideoplayer;

import android.app.Activity;

public class MKPlayer {
    public MKPlayer(Activity activity) {
    }
}
