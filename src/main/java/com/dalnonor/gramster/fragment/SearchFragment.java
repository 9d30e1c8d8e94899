/*
 * Runs a live user search. Each edit that leaves non-empty text cancels the previous RequestAsync
 * and starts a new one. That task fetches JSON from the search endpoint off the main thread,
 * parses it into User objects and passes them to setRecyclerView to show on the UI thread. The
 * volatile query field holds the latest text and is shared by the text watcher, the background
 * task and the UI callback. Both the task and the callback drop a result whose own query no longer
 * matches it, so only the newest search reaches the list.
 */
package com.dalnonor.gramster.fragment;

import android.annotation.SuppressLint;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.SearchAdapter;
import com.dalnonor.gramster.model.User;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONObject;

public class SearchFragment extends Fragment {

    /**
     * The base address can be overridden with the gramster.api system property. The encoded query
     * is appended directly after "query=".
     */
    public static final String GET_USERS_BY_QUERY_REQUEST =
            System.getProperty("gramster.api", "http://203.0.113.10") + "/api/search?query=";
    EditText et_search;
    RecyclerView recyclerView;
    ImageView clear, magnifier;
    LinearLayout helperSearch;
    OkHttpClient client = new OkHttpClient();
    ProgressBar bar;
    /**
     * Written on the UI thread by the text watcher and read from the background thread, hence
     * volatile.
     */
    volatile String query;
    RequestAsync async;
    TextView err;

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_search, container, false);
        et_search = v.findViewById(R.id.et_search);
        helperSearch = v.findViewById(R.id.helper_search);
        recyclerView = v.findViewById(R.id.rv_search);
        err = v.findViewById(R.id.tv_error);
        clear = v.findViewById(R.id.iv_clear);
        bar = v.findViewById(R.id.pb_search);
        magnifier = v.findViewById(R.id.iv_magnifier);
        RecyclerView.LayoutManager manager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(manager);
        et_search.addTextChangedListener(new TextWatcher() {
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

                query = et_search.getText().toString();
                // Old results are hidden on every keystroke and reappear only when a response for
                // the current text arrives.
                recyclerView.setVisibility(View.GONE);

                if (!query.equals("")) {
                    clear.setVisibility(View.VISIBLE);
                    clear.setOnClickListener(view -> et_search.setText(""));
                    err.setVisibility(View.GONE);
                    bar.setVisibility(View.VISIBLE);
                    magnifier.setVisibility(View.GONE);
                    // cancel(true) may interrupt the running request. If an old task still
                    // finishes, the query comparisons keep its result off the screen.
                    if (async != null) {
                        async.cancel(true);
                    }
                    async = new RequestAsync(query);
                    async.execute();
                } else {
                    clear.setVisibility(View.GONE);
                    helperSearch.setVisibility(View.VISIBLE);
                    bar.setVisibility(View.GONE);
                    magnifier.setVisibility(View.VISIBLE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        return  v;
    }

    private String getUsersByQuery(final String query) throws IOException {
        // URLEncoder applies form encoding, so "john doe" becomes "john+doe" and non-ASCII text is
        // sent as UTF-8 percent escapes.
        String q = GET_USERS_BY_QUERY_REQUEST + URLEncoder.encode(query, "UTF-8");
        Request request = new Request
                .Builder()
                .url(q)
                .build();
        Response response = client.newCall(request).execute();
        // A null body is reported as the string "none", which the task treats as no result.
        if (response.body() != null) {
            return response.body().string();
        } else {
            return "none";
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class RequestAsync extends AsyncTask<Void, Integer, Void> {
        String queryLocal;
        String response;
        List<User> users = new ArrayList<>();

        RequestAsync(String query) {
            queryLocal = query;
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                response = getUsersByQuery(queryLocal);
                if (!response.equals("none")) {
                    // Checked before parsing to skip work for a query the user has already typed
                    // past. setRecyclerView checks again because the text can change while parsing
                    // runs.
                    if (queryLocal.equals(query)) {
                        JSONArray result = new JSONArray(response);
                        for (int i = 0; i < result.length(); i++) {
                            // Every key is required. A missing one throws, the catch swallows it,
                            // and no result is posted, so the progress bar stays visible.
                            JSONObject object = result.getJSONObject(i);
                            User user = new User();
                            user.setUsername(object.getString("username"));
                            user.setFullName(object.getString("fullName"));
                            user.setPrivate(object.getBoolean("isPrivate"));
                            user.setProfilePicUrl(object.getString("profilePicUrl"));
                            user.setVerified(object.getBoolean("isVerified"));
                            user.setByLine(object.getString("byline"));
                            users.add(user);
                        }
                        // Still on the background thread here; setRecyclerView moves the view work
                        // onto the UI thread.
                        setRecyclerView(users, queryLocal);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Called from the background thread, so the view changes are posted to the UI thread. There
     * the result is shown only if its query is still the field's text.
     */
    private void setRecyclerView(List<User> users, String queryLocal) {
        Objects.requireNonNull(getActivity()).runOnUiThread(() -> {
            if (!queryLocal.equals(query)) {
                return;
            }
            helperSearch.setVisibility(View.GONE);
            recyclerView.setVisibility(View.VISIBLE);
            magnifier.setVisibility(View.VISIBLE);
            bar.setVisibility(View.GONE);
            SearchAdapter adapter = new SearchAdapter(users, getActivity());
            recyclerView.setAdapter(adapter);
            // An empty array means no matches, so the error text is shown over an empty but
            // visible list.
            if (users.size() == 0 && !query.equals("")) {
                err.setVisibility(View.VISIBLE);
            }
        });
    }
}
