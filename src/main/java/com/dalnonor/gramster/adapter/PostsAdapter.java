/*
 * Binds a list of posts to grid cells. onCreateViewHolder inflates item_post, and onBindViewHolder
 * loads the first item's cropped image into the cell with Glide and sets the tap handler. A tap
 * packs the post and a copy of its items into an Intent and starts PostActivity from the cell's
 * own context. getItemCount reports the list's size, so the grid follows whatever list the adapter
 * was given.
 */
package com.dalnonor.gramster.adapter;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.PostActivity;
import com.dalnonor.gramster.model.Post;

import java.util.ArrayList;
import java.util.List;

/**
 * The posts grid. Each cell shows the cropped image of the post's first item, and a tap opens
 * PostActivity with the post and its items.
 */
public class PostsAdapter extends RecyclerView.Adapter<PostsAdapter.ViewHolder> {

    /**
     * Kept as passed to the constructor, not copied, so its current size is the item count.
     */
    private List<Post> posts;

    public PostsAdapter(List<Post> posts) {
        this.posts = posts;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_post, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        final Post post = posts.get(position);
        // Each post needs at least one item in childList, because the first item's cropped URL is
        // the cell image and get(0) on an empty list throws.
        Glide.with(holder.context).load(post.childList.get(0).getCroppedImageUrl()).into(holder.imageView);
        // PostActivity reads the post under "Post" and its items under "PostList".
        holder.imageView.setOnClickListener(v -> {
            Intent intent = new Intent(holder.context, PostActivity.class);
            intent.putExtra("Post", post);
            // Copied into a new ArrayList because putParcelableArrayListExtra takes only an
            // ArrayList, whatever List type childList holds.
            intent.putParcelableArrayListExtra("PostList", new ArrayList<>(post.childList));
            holder.context.startActivity(intent);
        });
    }

    @Override
    public int getItemCount() {
        return posts.size();
    }

    static class ViewHolder extends RecyclerView.ViewHolder {

        Context context;
        ImageView imageView;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.img_post);
            // The inflated view's context serves both Glide and the startActivity call in the tap
            // handler.
            context = itemView.getContext();
        }
    }
}
