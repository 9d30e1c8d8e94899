/*
 * Binds Story items into small thumbnails whose previews load through Glide with a 2000 ms
 * cross-fade. An on-air badge with the viewer count appears only after the preview is ready and
 * the story type equals "onAir". Clicks go to the ClickListener given at construction. On Lollipop
 * and later, each thumbnail also gets a transition name built from its position.
 */
package com.dalnonor.gramster.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.load.resource.drawable.DrawableTransitionOptions;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.model.Story;

import java.util.List;

/**
 * Story thumbnails. Clicks are reported with the clicked ImageView, whose tag under
 * R.id.img_story_small holds the adapter position.
 */
public class StoriesAdapter extends RecyclerView.Adapter<StoriesAdapter.ViewHolder>{

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
        final Story story = stories.get(position);
        // A reused holder may have shown a live story: the badge comes back only for one.
        holder.frame_layout_on_air.setVisibility(View.GONE);
        Glide.with(holder.context).load(story.getPreview())
                .transition(DrawableTransitionOptions.withCrossFade(2000))
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false keeps Glide's default failure handling; the on-air badge
                        // stays hidden after a failed load.
                        return false;
                    }

                    // Because the badge is shown from this callback, it appears only once the
                    // preview has actually loaded.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // Check if Type of Story is OnAir
                        if(story.getType().equals("onAir")){
                            holder.frame_layout_on_air.setVisibility(View.VISIBLE);
                            holder.txtViewers.setText(String.valueOf(story.getViewersCount()));
                        }
                        return false;
                    }
                })
                .into(holder.imageView);

        // The listener receives only the view. The position comes from the tag set on the next
        // line, so that tag must stay in place. It is keyed, since Glide keeps its request in the
        // view's plain tag.
        holder.imageView.setOnClickListener(v -> listener.onItemClick(holder.imageView));
        holder.imageView.setTag(R.id.img_story_small, position);
        // setTransitionName exists only from API 21, so older devices skip naming; the name is
        // R.string.transition_name formatted with the position.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            String transitionName = holder.imageView.getContext().getString(R.string.transition_name, position);
            holder.imageView.setTransitionName(transitionName);
        }
    }

    /**
     * Holds the thumbnail, the on-air badge container and its viewer count. imageView is public
     * because it is the view handed to ClickListener.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder{

        Context context;
        public ImageView imageView;
        LinearLayout frame_layout_on_air;
        TextView txtViewers;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            context = itemView.getContext();
            imageView = itemView.findViewById(R.id.img_story_small);
            frame_layout_on_air = itemView.findViewById(R.id.frame_layout_on_air);
            txtViewers = itemView.findViewById(R.id.txt_viewers);
        }

    }

    /**
     * Read by onBindViewHolder and getItemCount; the list is stored by reference, not copied.
     */
    private List<Story> stories;
    private ClickListener listener;

    public StoriesAdapter(List<Story> stories, ClickListener listener) {
        this.stories = stories;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_story_small, parent, false));
    }

    @Override
    public int getItemCount() {
        return stories.size();
    }

    /**
     * Receives the clicked ImageView; the position is read from its R.id.img_story_small tag.
     */
    public interface ClickListener{
        void onItemClick(ImageView storyImageView);
    }
}
