/*
 * Plays one Story full screen with ExoPlayer, and the story's type picks the setup. A "broadcast"
 * story gets two players: one for a progressive video URL and one for a separate audio URL. Both
 * are prepared paused, and listeners start them together once each has stopped loading. Any other
 * type is treated as a DASH manifest and played by a single player that starts as soon as it can.
 * simpleExoPlayer is created on both paths, while simpleExoPlayerAudio is set only on the
 * broadcast path, which is why the lifecycle methods null-check it.
 */
package com.dalnonor.gramster.activity;

import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.extractor.DefaultExtractorsFactory;
import com.google.android.exoplayer2.source.ConcatenatingMediaSource;
import com.google.android.exoplayer2.source.ExtractorMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.dash.DefaultDashChunkSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelection;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.trackselection.TrackSelector;
import com.google.android.exoplayer2.ui.SimpleExoPlayerView;
import com.google.android.exoplayer2.upstream.BandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.upstream.DefaultHttpDataSourceFactory;
import com.google.android.exoplayer2.util.Util;
import com.khizar1556.mkvideoplayer.MKPlayer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.model.Story;
import com.dalnonor.gramster.util.FullScreenVideoView;

public class BroadcastActivity extends AppCompatActivity {
    MKPlayer mkplayer;
    SimpleExoPlayerView exoPlayerView, exoPlayerViewAudio;
    SimpleExoPlayer simpleExoPlayer, simpleExoPlayerAudio;
    /**
     * The audio player's listener sets this to true the first time it reports that loading
     * stopped; nothing resets it afterwards.
     */
    boolean audioIsReady = false;
    /**
     * Video counterpart of audioIsReady, set by the video player's listener; both flags must be
     * true before either player is told to play.
     */
    boolean videoIsReady = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_broadcast);

        // The window flag hides the status bar; the player views add immersive system UI flags on
        // top of it.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        mkplayer = new MKPlayer(BroadcastActivity.this);
        FullScreenVideoView videoView = findViewById(R.id.full_screen_video_view);
        FrameLayout frameLayout = findViewById(R.id.frame_player);
        ImageView imageView = findViewById(R.id.image);
        ImageView videoButton = findViewById(R.id.img_button);
        ProgressBar progressBar = findViewById(R.id.pb_player2);
        // The launching intent must carry a Story parcelable under the key "Story".
        Story story = getIntent().getParcelableExtra("Story");

        // Only an exact, case-sensitive "broadcast" type takes the two-player path, with getSrc()
        // as video and getSrcAudio() as audio.
        if(story.getType().equals("broadcast")) {
            initializeVideoAndAudioPlayers(story.getSrc(), story.getSrcAudio());
        } else {
            Log.i("Story", story.getSrc());
            initializePlayer(story.getSrc());
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Both onCreate branches assign simpleExoPlayer, so it is released without a null check.
        simpleExoPlayer.release();
        // A live stream ("onAir") has no separate audio player.
        if(simpleExoPlayerAudio != null) {
            simpleExoPlayerAudio.release();
        }

        finish();
    }

    @Override
    protected void onPause() {
        super.onPause();

        // stop() drops buffered media for the players and finish() closes the activity, so pausing
        // ends playback rather than suspending it.
        simpleExoPlayer.stop();
        if(simpleExoPlayerAudio != null) {
            simpleExoPlayerAudio.stop();
        }

        finish();
    }

    /**
     * Single-player path: src must point at a DASH manifest, because it is wrapped in a
     * DashMediaSource.
     */
    private void initializePlayer(String src) {
        Uri uri = Uri.parse(src);
        exoPlayerView = findViewById(R.id.qqq);
        exoPlayerView.setVisibility(View.VISIBLE);
        // Low profile, hidden navigation and fullscreen hide the system bars. LAYOUT_STABLE with
        // LAYOUT_HIDE_NAVIGATION keeps the view's layout from resizing when the bars come and go,
        // and IMMERSIVE_STICKY lets a swipe reveal them only briefly.
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        exoPlayerView.setSystemUiVisibility(uiOptions);
        exoPlayerView.hideController();

        // One factory serves both the manifest request and the segment requests; Util builds the
        // user agent from the app and the given name.
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(BroadcastActivity.this, Util.getUserAgent(BroadcastActivity.this, "ExoPlayer"));
        // With a null handler and listener, no source events are reported.
        MediaSource mediaSource = new DashMediaSource( uri, dataSourceFactory,
                new DefaultDashChunkSource.Factory( dataSourceFactory ), null, null);
        BandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        // Adaptive selection lets the player switch between the manifest's representations
        // according to the bandwidth meter's estimate.
        TrackSelection.Factory videoTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);
        TrackSelector trackSelector = new DefaultTrackSelector(videoTrackSelectionFactory);
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(BroadcastActivity.this, trackSelector);
        exoPlayerView.setPlayer(simpleExoPlayer);

        simpleExoPlayer.prepare(mediaSource);

        // Setting playWhenReady right after prepare starts playback as soon as enough is buffered;
        // there is no wait on a second player here.
        simpleExoPlayer.setPlayWhenReady(true);
    }

    /**
     * Broadcast path: both URLs are progressive streams fetched over HTTP through
     * buildMediaSource(Uri), and each is played by its own player and view.
     */
    private void initializeVideoAndAudioPlayers(String videoUrl, String audioUrl) {
        exoPlayerView = findViewById(R.id.qqq);
        exoPlayerViewAudio = findViewById(R.id.qqqAudio);
        // Only the video view is made visible here; the audio view keeps its layout visibility but
        // gets the same system UI flags and a hidden controller.
        exoPlayerView.setVisibility(View.VISIBLE);
        int uiOptions = View.SYSTEM_UI_FLAG_LOW_PROFILE
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        exoPlayerView.setSystemUiVisibility(uiOptions);
        exoPlayerView.hideController();
        exoPlayerViewAudio.setSystemUiVisibility(uiOptions);
        exoPlayerViewAudio.hideController();


        MediaSource videoSource = buildMediaSource(Uri.parse(videoUrl));
        MediaSource audioSource = buildMediaSource(Uri.parse(audioUrl));

        DefaultBandwidthMeter bandwidthMeter = new DefaultBandwidthMeter();
        DefaultTrackSelector trackSelector = new DefaultTrackSelector(new AdaptiveTrackSelection.Factory(bandwidthMeter));
        simpleExoPlayer = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        exoPlayerView.setPlayer(simpleExoPlayer);
        // prepare() without playWhenReady starts buffering but leaves the player paused until the
        // listeners below release it.
        simpleExoPlayer.prepare(videoSource);


        simpleExoPlayerAudio = ExoPlayerFactory.newSimpleInstance(this, trackSelector);
        exoPlayerViewAudio.setPlayer(simpleExoPlayerAudio);
        simpleExoPlayerAudio.prepare(audioSource);

        // Playback of both players starts only once audio and video have both finished loading
        simpleExoPlayerAudio.addListener(new Player.EventListener() {

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // For example, if video already reported loading false, this call finds both flags
                // true and starts both players in one step.
                if(!isLoading) {
                    audioIsReady = true;
                }
                // Because the flags never reset, every later loading change calls
                // setPlayWhenReady(true) again, which leaves already playing players playing.
                if(audioIsReady && videoIsReady) {
                    simpleExoPlayer.setPlayWhenReady(true);
                    simpleExoPlayerAudio.setPlayWhenReady(true);
                }
            }



            // The remaining callbacks are empty; only loading changes affect playback.
            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onSeekProcessed() {
            }
        });


        simpleExoPlayer.addListener(new Player.EventListener() {

            @Override
            public void onLoadingChanged(boolean isLoading) {
                // Mirrors the audio listener, so whichever player stops loading second triggers
                // both to play.
                Log.i("isLoading", String.valueOf(isLoading));
                if(!isLoading) {
                    videoIsReady = true;
                }
                if(videoIsReady && audioIsReady) {
                    simpleExoPlayer.setPlayWhenReady(true);
                    simpleExoPlayerAudio.setPlayWhenReady(true);
                }
            }

            @Override
            public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
            }

            @Override
            public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {
            }

            @Override
            public void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
            }

            @Override
            public void onPlayerError(ExoPlaybackException error) {
            }

            @Override
            public void onPositionDiscontinuity(int reason) {
            }

            @Override
            public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
            }

            @Override
            public void onRepeatModeChanged(int repeatMode) {
            }

            @Override
            public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
            }

            @Override
            public void onSeekProcessed() {

            }
        });
    }

    private MediaSource buildMediaSource(Uri uri, Uri audioUri) {
        final DefaultExtractorsFactory extractorsFactory = new DefaultExtractorsFactory();
        final DefaultHttpDataSourceFactory httpDataSourceFactory = new DefaultHttpDataSourceFactory("user-agent");
        final ExtractorMediaSource videoSource = new ExtractorMediaSource(uri,
                httpDataSourceFactory, extractorsFactory, null, null);
        final ExtractorMediaSource audioSource = new ExtractorMediaSource(audioUri,
                httpDataSourceFactory, extractorsFactory, null, null);
        return new ConcatenatingMediaSource(new MediaSource[]{audioSource, videoSource});

    }

    /**
     * Builds a progressive, non-adaptive source from a fresh HTTP data source factory with the
     * fixed user agent "ua" and the default extractors, which detect the container format from the
     * stream. The null handler and listener mean no source events are delivered.
     */
    private MediaSource buildMediaSource(Uri uri) {
        return new ExtractorMediaSource(uri,
                new DefaultHttpDataSourceFactory("ua"),
                new DefaultExtractorsFactory(), null, null);
    }
}
