/*
 * Binds a list of highlights to a RecyclerView: each row shows a title and a preview loaded
 * through Glide. Tapping a preview opens DestinationActivity with that highlight's stories. All
 * rows share one isAnimate flag. Rows bound before the flag clears stay hidden until their preview
 * loads, then appear after a delay that grows with their position, playing an entrance animation.
 * Once the flag is false, later binds show their image directly with no animation.
 */
package com.dalnonor.gramster.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Parcelable;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.target.Target;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.DestinationActivity;
import com.dalnonor.gramster.model.HighLight;

import java.util.ArrayList;
import java.util.List;

public class HighLightsAdapter extends RecyclerView.Adapter<HighLightsAdapter.ViewHolder> {

    /**
     * Held as passed in; both binding and getItemCount read this same list.
     */
    private List<HighLight> highLights;

    public HighLightsAdapter(List<HighLight> highLights) {
        this.highLights = highLights;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_higlight, parent, false));
    }

    /**
     * Starts true and is set to false one second after a preview finishes loading. Nothing sets it
     * back to true, so only the early rows animate.
     */
    private Boolean isAnimate = true;

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        holder.textView.setText(highLights.get(position).getTitle());
        // While animating, the image stays invisible until its staggered reveal. onLoadFailed
        // makes it visible at once, so a failed load still leaves the view shown.
        if (isAnimate) {
            holder.imageView.setVisibility(View.INVISIBLE);
        }

        Glide.with(holder.context)
                .load(highLights.get(position).getPreview())
                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        holder.imageView.setVisibility(View.VISIBLE);
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        // The reveal delay grows with position. Row 0 appears at once and row 3
                        // after 300 ms, which gives the rows a cascading entrance.
                        new Handler().postDelayed(() -> {
                            holder.imageView.setVisibility(View.VISIBLE);
                            Animation animation = AnimationUtils.loadAnimation(holder.context, R.anim.highlight_enter);
                            if (isAnimate) {
                                holder.imageView.startAnimation(animation);
                            }
                        }, position * 100);
                        // Each loaded preview posts this; the first one to fire ends animation for
                        // every row bound afterwards.
                        new Handler().postDelayed(() -> isAnimate = false, 1000);
                        return false;
                    }
                })
                .into(holder.imageView);

        holder.imageView.setOnClickListener(v -> {
            holder.imageView.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.button_click));
            Intent intent = new Intent(holder.context, DestinationActivity.class);
            // The cast requires stories to be an ArrayList of Parcelable items at runtime. The
            // position used here is the one captured at bind time.
            intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) highLights.get(position).stories);
            holder.context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return highLights.size();
    }

    /**
     * Caches the row's image and title views and the Context used for Glide, animations and
     * starting activities.
     */
    static class ViewHolder extends RecyclerView.ViewHolder {

        Context context;
        ImageView imageView;
        TextView textView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_highlight);
            textView = itemView.findViewById(R.id.txt_highlight);
            context = itemView.getContext();
        }
    }
}
