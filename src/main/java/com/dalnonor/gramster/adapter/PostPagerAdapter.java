/*
 * Builds one ViewPager page per ChildPost by inflating item_post_element, and returns the inflated
 * view itself as the page key, which isViewFromObject compares by identity and destroyItem removes
 * from the container. Photo entries load their full-size URL through Glide into the image view.
 * Every other entry plays that same URL in a VideoView that loops on completion and toggles
 * between play and pause when the surrounding frame is tapped. Each page's progress bar stays
 * visible until the image is ready or the video is prepared.
 */
package com.dalnonor.gramster.adapter;

import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Handler;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.view.PagerAdapter;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;
import android.widget.VideoView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.model.ChildPost;

import java.util.List;

/**
 * Shows one page per ChildPost. Pages of TYPE_PHOTO show an image; every other type shows a
 * looping video.
 */
public class PostPagerAdapter extends PagerAdapter {

    /**
     * Stored by reference, not copied; getCount and instantiateItem both index into it, so
     * positions must stay within its current size.
     */
    private List<ChildPost> childPostList;

    public PostPagerAdapter(List<ChildPost> childPostList) {
        this.childPostList = childPostList;
    }

    @Override
    public int getCount() {
        return childPostList.size();
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        // The key object returned by instantiateItem is the page view itself, so identity is
        // enough here.
        return view == object;
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        final View itemView = LayoutInflater.from(container.getContext()).inflate(R.layout.item_post_element, container, false);
        ChildPost post = childPostList.get(position);

        ImageView img = itemView.findViewById(R.id.imgPost);

        ProgressBar progressBar = itemView.findViewById(R.id.post_pb);

        final FrameLayout frameLayout = itemView.findViewById(R.id.frame_layout);

        final ImageView playButton = itemView.findViewById(R.id.img_button);

        final VideoView vv = itemView.findViewById(R.id.post_vv);

        // Any type other than TYPE_PHOTO goes down the video path, not only TYPE_VIDEO.
        if (post.getType() != ChildPost.TYPE_PHOTO) {
            vv.setVisibility(View.VISIBLE);
            img.setVisibility(View.GONE);
            // The focus listener set once the video is prepared pauses playback on any later focus
            // change, gained or lost.
            vv.requestFocus();

            Uri path = Uri.parse(post.getFullSizeImageUrl());
            vv.setVideoURI(path);

            // Autoplay only the first video element of the post
            int position_video = -1;
            // The counter ends at the index of the first TYPE_VIDEO element. With no such element
            // it ends at the last index, and with an empty list it stays -1. For example, types
            // photo, video, video give 1, so only page 1 calls start here.
            for(ChildPost elem : childPostList) {
                position_video++;
                if(elem.getType() == ChildPost.TYPE_VIDEO){
                    break;
                }
            }
            if(position == position_video){
                vv.start();
            }

            // Hides the spinner and only then installs the pause-on-focus-change listener, so that
            // listener exists only after playback is possible.
            vv.setOnPreparedListener(mp -> {
                progressBar.setVisibility(View.GONE);
                vv.setOnFocusChangeListener((v, hasFocus) -> vv.pause());
            });
            // A tap flips the playback state and flashes an icon: the pause icon when playback
            // stops and the play icon when it starts. Either way the icon is hidden 300 ms later
            // through a Handler on the thread that created it.
            frameLayout.setOnClickListener(v -> {
                if(vv.isPlaying()){
                    vv.pause();
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_pause_bord);
                    playButton.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.player_button_anim));
                    new Handler().postDelayed(() -> playButton.setVisibility(View.GONE), 300);
                }else {
                    vv.start();
                    playButton.setVisibility(View.VISIBLE);
                    playButton.setImageResource(R.drawable.ic_play_bor);
                    playButton.startAnimation(AnimationUtils.loadAnimation(container.getContext(), R.anim.player_button_anim));
                    new Handler().postDelayed(() -> playButton.setVisibility(View.GONE), 300);
                }
            });
            // Restarting on completion makes every video page loop until it is paused.
            vv.setOnCompletionListener(mp -> vv.start());
        }else {
            vv.setVisibility(View.GONE);
            img.setVisibility(View.VISIBLE);
            // Loads the full-size URL of the entry at this position, which is the same element as
            // post.
            Glide.with(container.getContext())
                    .load(childPostList.get(position).getFullSizeImageUrl())
                    .listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            Toast.makeText(container.getContext(), container.getContext().getResources().getString(R.string.toast_error), Toast.LENGTH_SHORT).show();
                            // Returning false lets Glide continue its default failure handling, so
                            // the toast only adds to it; the progress bar stays visible after a
                            // failure.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            progressBar.setVisibility(View.GONE);
                            // Returning false lets Glide still set the drawable into img.
                            return false;
                        }
                    })
                    .into(img);

        }
        // The page must be attached here; destroyItem later removes this same view.
        container.addView(itemView);

        return itemView;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        container.removeView((View) object);
    }
}
