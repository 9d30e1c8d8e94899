// Stand-in for ExoPlayer: a player is not rebuilt here; it plays nothing.

// prepare() reports loading started and finished to the listeners, posted on the caller's looper.
package com.google.android.exoplayer2;

import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSource;

import java.util.ArrayList;
import java.util.List;

public class SimpleExoPlayer implements Player {
    private final List<Player.EventListener> listeners = new ArrayList<>();
    private MediaSource mediaSource;
    private boolean playWhenReady;

    SimpleExoPlayer() {
    }

    public void prepare(final MediaSource source) {
        mediaSource = source;
        Looper looper = Looper.myLooper() != null ? Looper.myLooper() : Looper.getMainLooper();
        new Handler(looper).post(() -> {
            // This skips the reports if stop or a later prepare replaced the source first; nothing
            // is ever loaded or played, unlike ExoPlayer.
            if (mediaSource != source) {
                return;
            }
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onLoadingChanged(true);
            }
            for (Player.EventListener listener : new ArrayList<>(listeners)) {
                listener.onLoadingChanged(false);
            }
        });
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    /**
     * Unlike ExoPlayer, stop here also clears playWhenReady.
     */
    public void stop() {
        mediaSource = null;
        playWhenReady = false;
    }

    public void release() {
        stop();
        listeners.clear();
    }
}
