/*
 * Builds one page per story for a ViewPager and chooses how to show each one from the story's type
 * string. Live and broadcast stories hand off to BroadcastActivity, images load through Glide, and
 * videos play in a FullScreenVideoView. Every page also loads the story's preview into its image
 * view and gets a transition name based on its position. The image on the page at index current is
 * passed to the listener as the start of the shared-element transition, and that page's video
 * starts by itself. Each page view is its own key: instantiateItem returns it, isViewFromObject
 * compares by identity, and destroyItem removes it.
 */
package com.dalnonor.gramster.adapter;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.BroadcastActivity;
import com.dalnonor.gramster.model.Story;
import com.dalnonor.gramster.util.FullScreenVideoView;

import java.util.List;

public class PagerAdapter extends android.support.v4.view.PagerAdapter {
    private List<Story> stories;
    private String nick, fullName;
    /**
     * Index of the page shown first. It decides which page's video plays by itself and which image
     * starts the shared transition. It is set at construction and does not change on swipes.
     */
    private int current;
    /**
     * The onAir delay checks this so that BroadcastActivity is not started after the screen begins
     * finishing.
     */
    private Activity activity;

    private PagerClickListener listener;
    private Context mContext;

    public PagerAdapter(Context context, List<Story> stories,
                        int current, PagerClickListener listener,
                        Activity activity, String fullName, String nick) {
        this.mContext = context;
        this.stories = stories;
        this.listener = listener;
        this.current = current;
        this.activity = activity;
        this.fullName = fullName;
        this.nick = nick;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final Story story = stories.get(position);
        final View itemView = LayoutInflater.from(mContext).inflate(R.layout.item_pager, container, false);
        final FullScreenVideoView videoView = itemView.findViewById(R.id.fScrVideoView);

        final ImageView image = itemView.findViewById(R.id.image);
        final ImageView playButton = itemView.findViewById(R.id.img_button);
        ProgressBar progressBar = itemView.findViewById(R.id.pb_player);
        FrameLayout frameLayout = itemView.findViewById(R.id.frame_player);

        // A type matching no case skips every branch and gets only the preview load and transition
        // setup below.
        switch (story.getType()) {
            // A live story opens BroadcastActivity by itself one second after its page is built,
            // with no tap needed, if its page is then the one shown and the screen is still open.
            case "onAir": {
                image.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);

                new Handler().postDelayed(() -> {
                    // The container is cast to ViewPager, so this adapter must be attached to one.
                    if (!activity.isFinishing() && ((ViewPager) container).getCurrentItem() == position) {
                        Intent intent = new Intent(mContext, BroadcastActivity.class);
                        intent.putExtra("Story", story);
                        mContext.startActivity(intent);
                    }
                }, 1000);
            }
            break;
            case "broadcast": {
                image.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);

                progressBar.setVisibility(View.GONE);

                // The toast shows when the page is built, and the pager can build a neighbouring
                // page before it is shown.
                Toast.makeText(mContext, mContext.getResources().getString(R.string.toast_click_to_play), Toast.LENGTH_SHORT).show();

                image.setOnClickListener(v1 -> {
                    Intent intent = new Intent(mContext, BroadcastActivity.class);
                    intent.putExtra("Story", story);
                    mContext.startActivity(intent);
                });
            }
            break;
            case "image":
                image.setVisibility(View.VISIBLE);
                videoView.setVisibility(View.GONE);
                showImage(itemView.getContext(), story.getSrc(), image, progressBar);
                break;

            case "video":
                // For one second the video view stays invisible while the image shows the preview.
                // Then the URI is set, which starts preparing the video.
                videoView.setVisibility(View.INVISIBLE);
                image.setVisibility(View.VISIBLE);
                new Handler().postDelayed(() -> {
                    videoView.setVisibility(View.VISIBLE);
                    videoView.requestFocus();
                    videoView.setVideoURI(Uri.parse(story.getSrc()));
                }, 1000);

                // Once prepared, the video takes the place of the preview. Only the page at
                // current plays by itself; other pages show the play button. After 1.5 s a focus
                // listener is added that pauses playback when the view loses focus.
                videoView.setOnPreparedListener(mp -> {
                    videoView.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    image.setVisibility(View.GONE);

                    if (position == current) {
                        videoView.start();
                        new Handler().postDelayed(() -> videoView.setOnFocusChangeListener((v, hasFocus) -> {
                            if (!hasFocus) videoView.pause();
                        }), 1500);
                    } else {
                        playButton.setVisibility(View.VISIBLE);
                    }
                });
                // A tap toggles playback. Pausing flashes the pause icon and playing flashes the
                // play icon, and either icon is hidden again after 300 ms. Playing also sets the
                // same delayed focus-loss pause.
                frameLayout.setOnClickListener(v -> {
                    if (videoView.isPlaying()) {
                        videoView.pause();
                        playButton.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.ic_pause_bord);
                        playButton.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.player_button_anim));
                        new Handler().postDelayed(() -> playButton.setVisibility(View.GONE), 300);
                    } else {
                        System.out.println(videoView.getDuration());
                        videoView.requestFocus();
                        videoView.start();

                        playButton.setVisibility(View.VISIBLE);
                        playButton.setImageResource(R.drawable.ic_play_bor);
                        playButton.startAnimation(AnimationUtils.loadAnimation(mContext, R.anim.player_button_anim));
                        new Handler().postDelayed(() -> playButton.setVisibility(View.GONE), 300);
                        new Handler().postDelayed(() -> videoView.setOnFocusChangeListener((v1, hasFocus) -> {
                            if (!hasFocus) videoView.pause();
                        }), 1500);
                    }
                });
                videoView.setOnCompletionListener(mp -> {

                });
                // Returning true marks the error as handled, so VideoView shows no dialog of its
                // own and does not call the completion listener.
                videoView.setOnErrorListener((mp, what, extra) -> {

                    Toast.makeText(itemView.getContext(), itemView.getContext().getResources().getString(R.string.toast_error), Toast.LENGTH_LONG).show();
                    return true;
                });
                break;
        }
        // Runs for every type, so live, broadcast and video pages show the preview image. Both
        // callbacks return false, which lets Glide put the result into the view itself.
        Glide.with(itemView.getContext()).load(story.getPreview()).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                return false;
            }
        }).into(image);


        // The page must be added to the container before it is returned.
        container.addView(itemView);

        // Each page gets a transition name built from its position. The position is also stored as
        // the page's tag (the image's tag is Glide's), so the page can be matched for the
        // shared-element transition.
        String transitionName = mContext.getString(R.string.transition_name, position);
        itemView.setTag(position);
        // setTransitionName exists only from API 21, so older devices get no shared-element
        // transition and the listener is never called.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            image.setTransitionName(transitionName);

            if (position == current) {
                listener.setStartPostTransition(image);
            }
        }

        return itemView;
    }

    /**
     * Loads url into image and hides the progress bar once the image is ready. If the load fails,
     * the bar stays visible.
     */
    private void showImage(Context context, String url, ImageView image, ProgressBar progressBar) {
        Glide.with(context).load(url).listener(new RequestListener<Drawable>() {
            @Override
            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                return false;
            }

            @Override
            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                progressBar.setVisibility(View.GONE);
                return false;
            }
        }).into(image);
    }


    /**
     * Removes the page view that instantiateItem returned as this position's key.
     */
    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }

    @Override
    public int getCount() {
        return stories.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }

    /**
     * Implemented by the host to learn which view starts the shared-element transition. It is
     * called each time the page at current is built, and only on API 21 or later.
     */
    public interface PagerClickListener {
        void setStartPostTransition(View view);
    }
}
