/*
 * Shows the saved subscriptions list. On view creation it reads a JSON array stored under
 * "SubscribesJSON" in the "Subscribes" preferences and turns each entry into a User. It then hands
 * the list to a SubsAdapter on the RecyclerView. No request is sent from this code.
 */
package com.dalnonor.gramster.fragment;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.SubsAdapter;
import com.dalnonor.gramster.model.User;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Set;

import okhttp3.OkHttpClient;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment extends Fragment {

    RecyclerView recyclerView;
    LinearLayout frameLoad;
    ProgressBar bar;
    OkHttpClient client = new OkHttpClient();
    SharedPreferences preferences;
    Set<String> set;
    List<String> subs = new ArrayList<>();
    List<String> images = new ArrayList<>();
    List<User> users = new ArrayList<>();

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_home, container, false);
        recyclerView = v.findViewById(R.id.rv_subscribes);
        frameLoad = v.findViewById(R.id.load_subs);
        bar = v.findViewById(R.id.progressBar);
        preferences = Objects.requireNonNull(getContext()).getSharedPreferences("Subscribes", Context.MODE_PRIVATE);
        // Defaults to "[]" so that a first run with nothing saved parses to an empty array instead
        // of throwing.
        String json = preferences.getString("SubscribesJSON", "[]");
        try {
            JSONArray accs = new JSONArray(json);
            // The loading frame is hidden only when at least one subscription exists. With an
            // empty array it stays visible, while an empty list is still attached below.
            if (accs.length() != 0) {
                frameLoad.setVisibility(View.GONE);
                // The fragment instance can outlive its view, so without clearing, a second
                // onCreateView would append the same saved entries again.
                users.clear();
                for (int i = 0; i < accs.length(); i++) {
                    JSONObject jsonObject = accs.getJSONObject(i);
                    User user = new User();
                    // Every key is read with getString or getBoolean, which throw on a missing
                    // key. So one incomplete entry aborts the whole loop and jumps to the catch.
                    user.setFullName(jsonObject.getString("fullName"));
                    user.setUsername(jsonObject.getString("nickname"));
                    user.setProfilePicUrl(jsonObject.getString("profileImgUrl"));
                    user.setVerified(jsonObject.getBoolean("isUserVerified"));
                    user.setByLine(jsonObject.getString("byLine"));
                    user.setFollow(jsonObject.getBoolean("isFollow"));
                    users.add(user);
                }
            }
            // Adapter setup and hiding the progress bar sit inside the try. After a parse failure
            // the list therefore has no adapter and the bar stays shown.
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(new SubsAdapter(users, getActivity()));
            bar.setVisibility(View.GONE);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return  v;
    }
}
