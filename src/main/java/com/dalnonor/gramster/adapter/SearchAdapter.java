/*
 * Binds User search results into rows that show the username, a description of full name and
 * by-line, the profile picture and a verified badge. Private users get a grey username, and
 * tapping their row shows a toast, plays R.anim.error on the row and vibrates. Tapping any other
 * user's row starts AccountActivity with the User passed under the "User" extra.
 */
package com.dalnonor.gramster.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Vibrator;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.model.User;

import java.util.List;
import java.util.Objects;

public class SearchAdapter extends RecyclerView.Adapter<SearchAdapter.ViewHolder> {

    private List<User> users;
    private Context mContext;

    public SearchAdapter(List<User> users, Context mContext) {
        this.users = users;
        this.mContext = mContext;
    }

    /**
     * Caches the row's views and its Context, which binding uses for Glide, resources, toasts and
     * starting activities.
     */
    class ViewHolder extends RecyclerView.ViewHolder{

        Context context;
        View itemClickSpace;
        ImageView ivIcVerified;
        ImageView ivProfilePic;
        TextView tvNickname;
        TextView tvDescription;

        ViewHolder(View itemView) {
            super(itemView);
            itemClickSpace = itemView.findViewById(R.id.item_search_parent);
            ivIcVerified = itemView.findViewById(R.id.iv_ic_verified);
            ivProfilePic = itemView.findViewById(R.id.iv_profile_pic);
            tvNickname = itemView.findViewById(R.id.tv_nickname);
            tvDescription = itemView.findViewById(R.id.tv_description);
            context = itemView.getContext();
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext())
                .inflate(R.layout.item_search_response, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        User user = users.get(position);
        // Read once at bind time and captured by the click listener, so a later change to the
        // user's private flag only takes effect after the row is bound again.
        final boolean isPrivate = user.getPrivate();

        holder.tvNickname.setText(user.getUsername());
        // For example, full name "A" and by-line "B" produce "A • B".
        final String description = user.getFullName() + " \u2022 " + user.getByLine();
        holder.tvDescription.setText(description);

        Glide.with(holder.context).load(user.getProfilePicUrl()).into(holder.ivProfilePic);

        // Both branches set visibility because a recycled holder may still show the badge from the
        // user bound before.
        if(user.getVerified()) holder.ivIcVerified.setVisibility(View.VISIBLE);
        else holder.ivIcVerified.setVisibility(View.GONE);

        // Both colours are set for the same recycling reason; private accounts get opaque grey,
        // others the app's colorButton colour.
        if(isPrivate) holder.tvNickname.setTextColor(Color.parseColor("#FF9E9E9E"));
        else holder.tvNickname.setTextColor(holder.context.getResources().getColor(R.color.colorButton));

        holder.itemClickSpace.setOnClickListener(v -> {
            // The vibration lasts 500 ms; requireNonNull throws NullPointerException if the
            // vibrator service is unavailable.
            if(isPrivate) {
                Toast.makeText(holder.context, holder.context.getResources().getString(R.string.toast_private_account),
                        Toast.LENGTH_SHORT).show();
                holder.itemClickSpace.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.error));
                ((Vibrator) Objects.requireNonNull(holder.context.getSystemService(Context.VIBRATOR_SERVICE))).vibrate(500);
            }
            else {
                Intent intent = new Intent(holder.context, AccountActivity.class);
                intent.putExtra("User", user);
                holder.context.startActivity(intent);
            }
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
