/*
 * Binds User entries into rows showing full name, username, profile picture and a push toggle
 * icon. Tapping a row starts AccountActivity with the User as the "User" extra. Tapping the toggle
 * flips the user's follow flag in memory, swaps the icon, and writes the new flag into a JSON
 * array kept in the "Subscribes" shared preferences under "SubscribesJSON". Stored entries are
 * matched to the user by comparing each entry's "nickname" with the username.
 */
package com.dalnonor.gramster.adapter;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.annotation.NonNull;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.activity.AccountActivity;
import com.dalnonor.gramster.model.User;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SubsAdapter extends RecyclerView.Adapter<SubsAdapter.ViewHolder>{

    /**
     * Caches one row's views plus its Context, which binding uses for Glide, animations,
     * preferences and starting activities.
     */
    static class ViewHolder extends RecyclerView.ViewHolder{

        Context context;
        LinearLayout lin;
        ImageView imageView;
        TextView txtFullName;
        TextView txtNickname;
        ImageView btn_push;

        ViewHolder(@NonNull View itemView) {
            super(itemView);
            lin = itemView.findViewById(R.id.item_sub);
            imageView = itemView.findViewById(R.id.img_icon_sub);
            txtFullName = itemView.findViewById(R.id.txt_sub_name);
            btn_push = itemView.findViewById(R.id.btn_push);
            txtNickname = itemView.findViewById(R.id.txt_sub_name3);
            context = itemView.getContext();
        }
    }

    private List<User> users;
    private Context mContext;

    public SubsAdapter(List<User> users, Context mContext) {
        this.users = users;
        this.mContext = mContext;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.item_sub, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, final int position) {
        // Both click lambdas capture this same User object. Toggling mutates it, so the list entry
        // shows the new state when the row is bound again.
        final User user = users.get(position);
        holder.txtFullName.setText(user.getFullName());
        holder.txtNickname.setText(user.getUsername());
        Glide.with(holder.context).load(user.getProfilePicUrl()).into(holder.imageView);
        holder.lin.setOnClickListener(v -> {
            holder.lin.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.button_click));
            Intent intent = new Intent(holder.context, AccountActivity.class);
            intent.putExtra("User", user);
            holder.context.startActivity(intent);
        });
        // The icon is set on every bind because holders are reused across users.
        if(user.getFollow())holder.btn_push.setImageResource(R.drawable.ic_push);
        else holder.btn_push.setImageResource(R.drawable.ic_push_off);
        holder.btn_push.setOnClickListener(v -> {
            holder.btn_push.startAnimation(AnimationUtils.loadAnimation(holder.context, R.anim.button_click));
            // The flag flips before preferences are read, so the icon and the stored value follow
            // the new state. It stays flipped in memory even when no stored entry matches or
            // parsing fails.
            user.setFollow(!user.getFollow());
            SharedPreferences sharedPreferences = holder.context.getSharedPreferences("Subscribes", Context.MODE_PRIVATE);
            SharedPreferences.Editor editor = sharedPreferences.edit();
            // The "[]" default parses to an empty array, so the loop finds nothing and no value is
            // written.
            String subJson = sharedPreferences.getString("SubscribesJSON", "[]");
            try {
                JSONArray jsonArray = new JSONArray(subJson);
                if(user.getFollow()){
                    holder.btn_push.setImageResource(R.drawable.ic_push);
                    // Only the first entry whose "nickname" matches is updated, and entries
                    // without that key are skipped. For example,
                    // [{"nickname":"a","isFollow":false}] with user "a" now followed becomes
                    // isFollow true.
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if(jsonObject.has("nickname") && jsonObject.getString("nickname").equals(user.getUsername())){
                            jsonObject.put("isFollow", true);
                            // Puts the already changed object back at the same index, then
                            // serializes the whole array into the editor.
                            jsonArray.put(i, jsonObject);
                            editor.putString("SubscribesJSON", jsonArray.toString());
                            break;
                        }
                    }
                }else {
                    holder.btn_push.setImageResource(R.drawable.ic_push_off);
                    for (int i = 0; i < jsonArray.length(); i++) {
                        JSONObject jsonObject = jsonArray.getJSONObject(i);
                        if(jsonObject.has("nickname") && jsonObject.getString("nickname").equals(user.getUsername())){
                            jsonObject.put("isFollow", false);
                            jsonArray.put(i, jsonObject);
                            editor.putString("SubscribesJSON", jsonArray.toString());
                            break;
                        }
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Runs whether or not a match was found; apply writes the edit asynchronously.
            editor.apply();
        });
    }

    @Override
    public int getItemCount() {
        return users.size();
    }
}
