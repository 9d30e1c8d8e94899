/*
 * Shows the profile of the User passed in the launching Intent, then fills the page from five
 * background loaders that each fetch one part (stories, broadcasts, highlights, posts, counts)
 * from the API by nickname. Each loader parses its JSON off the main thread, then on the UI thread
 * appends the results to a shared list and calls setUpAfterLoad, which binds adapters to
 * still-hidden sections and reveals those that have items; a failing loader goes through
 * setUpAfterError instead. The follow button keeps a JSON array of followed accounts in the
 * "Subscribes" preferences. Tapping a story or broadcast opens DestinationActivity with a
 * shared-element transition, and onActivityReenter maps the return transition onto the stories
 * list. An interstitial ad is prepared on creation, and a scheduled task runs every 30 seconds
 * between onStart and onStop.
 */
package com.dalnonor.gramster.activity;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ActivityOptions;
import android.app.SharedElementCallback;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.support.v4.view.ViewCompat;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.transition.Transition;
import android.util.Log;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.TranslateAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import apk.tool.patcher.RemoveAds;

import com.bumptech.glide.Glide;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.HighLightsAdapter;
import com.dalnonor.gramster.adapter.PostsAdapter;
import com.dalnonor.gramster.adapter.StoriesAdapter;
import com.dalnonor.gramster.model.ChildPost;
import com.dalnonor.gramster.model.HighLight;
import com.dalnonor.gramster.model.Post;
import com.dalnonor.gramster.model.Story;
import com.dalnonor.gramster.model.User;
import com.yarolegovich.discretescrollview.DiscreteScrollView;
import com.yarolegovich.discretescrollview.transform.Pivot;
import com.yarolegovich.discretescrollview.transform.ScaleTransformer;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AccountActivity extends AppCompatActivity {
    // The API server's address; the system property gramster.api points the app at another one.
    static final String API_HOST = System.getProperty("gramster.api", "http://203.0.113.1");
    /**
     * Each endpoint ends in a "user=" query parameter, and the loaders append the nickname
     * straight after it, so nickname "abc" gives API_HOST + "/api/userinfo/?user=abc".
     */
    public static final String GET_ACCOUNT_INFO = API_HOST + "/api/userinfo/?user=";
    public static final String GET_BROADCAST_REQUEST = API_HOST + "/api/broadcast?user=";
    public static final String GET_HIGHLIGHTS_REQUEST = API_HOST + "/api/highlights/?user=";
    public static final String GET_POSTS_REQUEST = API_HOST + "/api/feed/?user=";
    public static final String GET_STORIES_REQUEST = API_HOST + "/api/stories/?user=";
    /**
     * These five fields are copied out of user by getInfo, and setViews, setProfile, the follow
     * helpers and the story click handlers all read them.
     */
    String imageURL;
    User user;
    String userName;
    boolean isUserVerified;
    String userQSubs;
    String userNickname;
    /**
     * Adapter position of the story the user left DestinationActivity on; onActivityReenter sets
     * it and the pre-draw listener in setTransitionOnView reads it.
     */
    private int exitPosition;
    /**
     * Each list is filled only on the UI thread by its own loader. The same list objects go to the
     * adapters in setLists and into the Intent extras, so they are appended to but never
     * reassigned.
     */
    List<Story> stories = new ArrayList<>();
    List<Story> broadcasts = new ArrayList<>();
    List<Post> posts = new ArrayList<>();
    List<HighLight> highLights = new ArrayList<>();
    boolean storiesLoaded = false;
    boolean broadcastsLoaded = false;
    boolean highLightsLoaded = false;
    boolean postsLoaded = false;
    TextView txtButtonFollow;
    /**
     * Preferences file "Subscribes"; its key "SubscribesJSON" holds a JSON array of the objects
     * built by makeJSONObject, defaulting to "[]" when absent.
     */
    SharedPreferences followPrefs;
    DiscreteScrollView storiesScrollView, streamsScrollView;
    RecyclerView highLightsRecyclerView, postsRecyclerView;
    TextView txtFullName, txtHighLights, txtStories, txtPosts, txtBroadcasts, txtQSubs, txtQFollows, txtQPosts,
            txtHeaderName;
    ImageView profileImage;
    FrameLayout frameLoad;
    ImageView btnBack;
    ImageView imgVerified;
    private ScheduledExecutorService scheduler;
    /**
     * True from onStart until onStop; the scheduled task checks it on each tick.
     */
    private boolean isVisible;
    /**
     * Flipped by the ad listener in prepareAd: true on onAdOpened, false on onAdClosed.
     */
    Boolean adOnScreen = false;
    private InterstitialAd mInterstitialAd;

    /**
     * One client is shared by all five loaders; each call is a blocking execute on the loader's
     * own thread.
     */
    OkHttpClient client = new OkHttpClient();
    /**
     * setUpAfterLoad runs once per finished loader, so this flag limits the loading frame's entry
     * animation to the first of those calls.
     */
    Boolean firstSet = true;
    /**
     * Read and written only inside the UI-thread runnable in setUpAfterError, so several failing
     * loaders still produce one toast.
     */
    boolean errorShown = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account);
        overridePendingTransition(R.anim.slide_down, R.anim.collapse);
        // Must be loaded before setViews, which reads the followed-accounts array to label the
        // follow button.
        followPrefs = getSharedPreferences("Subscribes", Context.MODE_PRIVATE);

        createAd();
        // getInfo has to come before setViews and setProfile, since both read the fields it fills
        // from the Intent.
        getInfo(getIntent());
        setViews();
        setProfile();

        // executeOnExecutor with the thread pool lets the five loaders run at the same time, where
        // plain execute would queue them one after another; they can finish in any order.
        StoriesAsync storiesAsync = new StoriesAsync(userNickname);
        storiesAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        BroadcastsAsync broadcastsAsync = new BroadcastsAsync(userNickname);
        broadcastsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        HighLightsAsync highLightsAsync = new HighLightsAsync(userNickname);
        highLightsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        PostsAsync postsAsync = new PostsAsync(userNickname);
        postsAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);

        UserInfoAsync userInfoAsync = new UserInfoAsync(userNickname);
        userInfoAsync.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runs on the UI thread after each loader, successful or not, so up to five times per screen.
     * The view visibility doubles as an "already shown" flag, so each section is revealed by the
     * first call that finds its list non-empty.
     */
    private void setUpAfterLoad() {
        // Adapters must be bound before a section is made visible, because setLists skips any
        // section that is already visible.
        setLists();
        if (firstSet) {
            Animation animation = AnimationUtils.loadAnimation(this, R.anim.account_enter);

            frameLoad.startAnimation(animation);
            firstSet = false;
        }
        // Every call posts another hide one second later; setting GONE again is harmless, so the
        // frame disappears about a second after the first loader finishes.
        new Handler().postDelayed(() -> frameLoad.setVisibility(View.GONE), 1000);


        if (this.highLights.size() != 0 && this.highLightsRecyclerView.getVisibility() != View.VISIBLE) {
            this.txtHighLights.setVisibility(View.VISIBLE);
            this.highLightsRecyclerView.setVisibility(View.VISIBLE);

        }
        if (this.stories.size() != 0 && this.storiesScrollView.getVisibility() != View.VISIBLE) {
            this.txtStories.setVisibility(View.VISIBLE);
            this.storiesScrollView.setVisibility(View.VISIBLE);
            // Slides the list in from 1000 pixels to the right to its own position over 1000 ms;
            // fillAfter keeps it at the end position.
            Animation an = new TranslateAnimation(1000, 0, 0, 0);
            an.setDuration(1000);
            an.setFillAfter(true);
            this.storiesScrollView.startAnimation(an);
        }
        if (this.broadcasts.size() != 0 && this.streamsScrollView.getVisibility() != View.VISIBLE) {
            this.txtBroadcasts.setVisibility(View.VISIBLE);
            this.streamsScrollView.setVisibility(View.VISIBLE);
            Animation an = new TranslateAnimation(1000, 0, 0, 0);
            an.setDuration(1000);
            an.setFillAfter(true);
            this.streamsScrollView.startAnimation(an);
        }
        if (this.posts.size() != 0 && this.postsRecyclerView.getVisibility() != View.VISIBLE) {
            this.txtPosts.setVisibility(View.VISIBLE);
            this.postsRecyclerView.setVisibility(View.VISIBLE);

        }


    }

    // A loader that fails still takes the loading screen down, and says so once.
    private void setUpAfterError(Exception e) {
        // Called from the loader's background thread, so the toast and setUpAfterLoad are posted
        // to the UI thread.
        e.printStackTrace();
        runOnUiThread(() -> {
            if (!errorShown) {
                Toast.makeText(this, getString(R.string.toast_error), Toast.LENGTH_SHORT).show();
                errorShown = true;
            }
            // A failure still counts as a finished loader, so the loading frame still comes down
            // and any sections already loaded are shown.
            setUpAfterLoad();
        });
    }

    /**
     * Blocking request meant for a loader thread; it returns the whole body as text whatever the
     * HTTP status, and JSON parsing of that text happens in the caller.
     */
    private String getPostsResponse(String id) throws IOException {
        String url = GET_POSTS_REQUEST + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    private String getStoriesResponse(String id) throws IOException {
        String url = GET_STORIES_REQUEST + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    private String getHighLightsResponse(String id) throws IOException {
        String url = GET_HIGHLIGHTS_REQUEST + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    private String getBroadcastsResponse(String id) throws IOException {
        String url = GET_BROADCAST_REQUEST + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Looks up the four lists again and binds a fresh adapter only to those not yet visible. For
     * example, if stories finish first, that section is shown with its adapter; when posts finish
     * later, stories keep their adapter while posts get a new one over the full posts list.
     */
    private void setLists() {
        storiesScrollView = findViewById(R.id.picker);
        streamsScrollView = findViewById(R.id.picker2);
        highLightsRecyclerView = findViewById(R.id.recycler_hl);
        postsRecyclerView = findViewById(R.id.recycler_posts);

        // A layout manager can serve only one RecyclerView, so this one is for the highlights list
        // alone and a new one is made on every call.
        LinearLayoutManager layoutManager = new LinearLayoutManager(getApplicationContext());
        layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);

        if (this.highLightsRecyclerView.getVisibility() != View.VISIBLE) {
            highLightsRecyclerView.setLayoutManager(layoutManager);
            highLightsRecyclerView.setAdapter(new HighLightsAdapter(highLights));
        }

        if (this.postsRecyclerView.getVisibility() != View.VISIBLE) {
            // Posts are shown as a grid three columns wide.
            postsRecyclerView.setLayoutManager(new GridLayoutManager(this, 3));
            postsRecyclerView.setAdapter(new PostsAdapter(posts));
        }


        if (this.streamsScrollView.getVisibility() != View.VISIBLE) {
            // The tapped view's tag under R.id.img_story_small is read as the Integer index of the
            // tapped item, and DestinationActivity receives it as "current" together with the
            // whole list.
            streamsScrollView.setAdapter(new StoriesAdapter(broadcasts, storyView -> {
                Intent intent = new Intent(AccountActivity.this, DestinationActivity.class);
                intent.putExtra("current", ((Integer) storyView.getTag(R.id.img_story_small)).intValue());
                intent.putExtra("nick", userNickname);
                intent.putExtra("fullName", userName);
                // The cast succeeds because the field was created as an ArrayList.
                intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) broadcasts);
                // From Lollipop on, the tapped view is the shared element under its own transition
                // name; older versions start plainly and pass empty_anim for both animations.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(
                            AccountActivity.this, storyView, storyView.getTransitionName())
                            .toBundle();
                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                    overridePendingTransition(R.anim.empty_anim, R.anim.empty_anim);
                }
            }));

        }

        if (this.storiesScrollView.getVisibility() != View.VISIBLE) {
            storiesScrollView.setAdapter(new StoriesAdapter(stories, storyView -> {
                Intent intent = new Intent(AccountActivity.this, DestinationActivity.class);
                intent.putExtra("current", ((Integer) storyView.getTag(R.id.img_story_small)).intValue());
                intent.putExtra("nick", userNickname);
                intent.putExtra("fullName", userName);
                intent.putParcelableArrayListExtra("list", (ArrayList<? extends Parcelable>) stories);
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                    Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(
                            AccountActivity.this, storyView, storyView.getTransitionName())
                            .toBundle();
                    startActivity(intent, bundle);
                } else {
                    startActivity(intent);
                    overridePendingTransition(R.anim.empty_anim, R.anim.empty_anim);
                }
            }));
            // Scales the centred story to full size and the others down to 90%, pivoting on their
            // centres; only the stories list gets this transformer.
            storiesScrollView.setItemTransformer(new ScaleTransformer.Builder()
                    .setMaxScale(1f)
                    .setMinScale(0.9f)
                    .setPivotX(Pivot.X.CENTER)
                    .setPivotY(Pivot.Y.CENTER)
                    .build());
        }
    }

    /**
     * The Intent must carry a User parcelable under "User"; without it the first getter call
     * throws and onCreate fails.
     */
    private void getInfo(Intent intent) {
        this.user = intent.getParcelableExtra("User");
        this.imageURL = this.user.getProfilePicUrl();
        this.userName = this.user.getFullName();
        this.userQSubs = this.user.getByLine();
        this.userNickname = this.user.getUsername();
        this.isUserVerified = this.user.getVerified();
    }

    /**
     * Removes the first stored entry whose "nickname" matches this account and writes the array
     * back; the break stops after one removal, so a duplicate entry would remain. Entries without
     * "nickname" are skipped.
     */
    private void removeIdFromSet() throws JSONException {
        String json = followPrefs.getString("SubscribesJSON", "[]");
        Log.i("json file", json);

        JSONArray jsonArr = new JSONArray(json);
        Log.i("json array size", String.valueOf(jsonArr.length()));
        for (int i = 0; i < jsonArr.length(); i++)
        {
            JSONObject obj = jsonArr.getJSONObject(i);
            if (obj.has("nickname"))
            {
                if (obj.getString("nickname").equals(this.userNickname))
                {
                    // JSONArray.remove is available on Android from API 19.
                    jsonArr.remove(i);
                    break;
                }
            }
        }

        SharedPreferences.Editor jsonEditor = followPrefs.edit();
        jsonEditor.putString("SubscribesJSON", jsonArr.toString());
        // apply saves in the background; a JSONException from bad stored JSON is thrown before
        // anything is written.
        jsonEditor.apply();


    }

    /**
     * Appends an entry for this account without checking for one already stored; the button label
     * in setViews is what keeps a followed account from being added again.
     */
    private void addIdToSet() throws JSONException {
        String json = followPrefs.getString("SubscribesJSON", "[]");

        JSONArray jsonArr = new JSONArray(json);
        Log.i("new object", makeJSONObject(this.userNickname, this.userName,
                this.imageURL, this.userQSubs, this.isUserVerified).toString());

        jsonArr.put(makeJSONObject(this.userNickname, this.userName,
                this.imageURL, this.userQSubs,this.isUserVerified));

        SharedPreferences.Editor jsonEditor = followPrefs.edit();
        Log.i("SubscribeJSON", jsonArr.toString());
        jsonEditor.putString("SubscribesJSON", jsonArr.toString());
        jsonEditor.apply();


    }

    /**
     * Binds the header views, then sets the follow label to Dont_follow when any stored entry has
     * this nickname; otherwise the label keeps whatever the layout gives it.
     */
    private void setViews() {
        txtButtonFollow = findViewById(R.id.txt_btn_follow);
        frameLoad = findViewById(R.id.load_frame);
        profileImage = findViewById(R.id.img_profile);
        txtFullName = findViewById(R.id.txt_fullname);
        txtHighLights = findViewById(R.id.txt_highlights);
        txtStories = findViewById(R.id.txt_stories);
        txtBroadcasts = findViewById(R.id.txt_broadcasts);
        txtPosts = findViewById(R.id.txt_posts);
        txtQFollows = findViewById(R.id.txt_q_follows);
        txtQSubs = findViewById(R.id.txt_q_subs);
        txtQPosts = findViewById(R.id.txt_q_posts);
        txtHeaderName = findViewById(R.id.txt_header_name);
        btnBack = findViewById(R.id.img_btn_back);
        imgVerified = findViewById(R.id.img_isverified);

        try {
            Log.i("json", followPrefs.getString("SubscribesJSON", "[]"));

            // Stored JSON that fails to parse is only logged, leaving the label unchanged.
            JSONArray jsonArr = new JSONArray(followPrefs.getString("SubscribesJSON", "[]"));

            for (int i = 0; i < jsonArr.length(); i++)
            {
                JSONObject obj = jsonArr.getJSONObject(i);
                if (obj.has("nickname"))
                {
                    if (obj.getString("nickname").equals(this.userNickname))
                    {
                        txtButtonFollow.setText(getString(R.string.Dont_follow));
                    }
                }
            }
        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        txtButtonFollow.setOnClickListener((view -> {
            txtButtonFollow.startAnimation(
                    AnimationUtils.loadAnimation(this,
                            R.anim.button_click));

            // The label text itself is the follow state: only an exact match with the Follow
            // string counts as not followed, and any other text makes a tap unfollow.
            if (txtButtonFollow.getText().toString().equals(getString(R.string.Follow)))
            {
                txtButtonFollow.setText(getString(R.string.Dont_follow));
                try
                {
                    addIdToSet();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            } else
            {
                txtButtonFollow.setText(getString(R.string.Follow));
                try
                {
                    removeIdFromSet();
                } catch (JSONException e)
                {
                    e.printStackTrace();
                }
            }




        }));

        // Tapping the verified badge replays the account_enter animation on it.
        imgVerified.setOnClickListener(v -> {
            Animation an =
                    AnimationUtils.loadAnimation(getApplicationContext(), R.anim.account_enter);

            v.startAnimation(an);
        });



        // The back arrow goes through onBackPressed so it gets the same exit animation as the
        // system back key.
        btnBack.setOnClickListener((view -> {
            onBackPressed();
        }));
    }

    /**
     * Builds the stored entry for one account; "nickname" is the key setViews and removeIdFromSet
     * match on, and "isFollow" is always true. If a put throws, the partly filled object is still
     * returned.
     */
    public JSONObject makeJSONObject(String nickname, String fullName, String profileImgUrl,
                                     String byLine, Boolean isUserVerified)
    {
        JSONObject result = new JSONObject();
        try
        {
            result.put("nickname", nickname);
            result.put("fullName", fullName);
            result.put("profileImgUrl", profileImgUrl);
            result.put("byLine", byLine);
            result.put("isUserVerified", isUserVerified);
            result.put("isFollow", true);

        } catch (JSONException e)
        {
            e.printStackTrace();
        }

        return result;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Called after super so these animations replace the default ones for closing this
        // activity.
        overridePendingTransition(R.anim.enter_account, R.anim.close_post);
    }

    /**
     * Glide loads the picture in the background into profileImage.
     */
    private void setProfile() {
        Glide.with(this)
                .load(this.user.getProfilePicUrl())
                .into(this.profileImage);

        txtFullName.setText(userName);
        // Drops the word "followers" from the byline, so "1,234 followers" shows as "1,234 " with
        // the space kept; a null byline would throw here.
        txtQSubs.setText(userQSubs.replace("followers", ""));
        txtHeaderName.setText(userNickname);
        if (isUserVerified) {
            imgVerified.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs when coming back from DestinationActivity with a scene transition; it acts only on
     * RESULT_OK with data, and a missing "exit_position" counts as 0.
     */
    @Override
    public void onActivityReenter(int resultCode, Intent data) {
        super.onActivityReenter(resultCode, data);
        if (resultCode != RESULT_OK || data == null) {
            return;
        }
        exitPosition = data.getIntExtra("exit_position", 0);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            RecyclerView.LayoutManager layoutManager
                    = storiesScrollView.getLayoutManager();

            // If the item's view is not laid out, or the visibility check passes, the list scrolls
            // to the position first; both branches then set up the return transition.
            View view = layoutManager.findViewByPosition(exitPosition);
            if (view == null || layoutManager
                    .isViewPartiallyVisible(view, false, true)) {

                layoutManager.scrollToPosition(exitPosition);
                setTransitionOnView();
            } else
                setTransitionOnView();
        }
    }

    /**
     * Sets up the return transition so it lands on the story at exitPosition. The listener removes
     * itself and clears the callback when the transition ends or is cancelled, so later exits fall
     * back to the default mapping.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private void setTransitionOnView() {
        final CustomSharedElementCallback callback = new CustomSharedElementCallback();
        setExitSharedElementCallback(callback);
        getWindow().getSharedElementExitTransition()
                .addListener(new Transition.TransitionListener() {
                    @Override
                    public void onTransitionEnd(Transition transition) {
                        removeCallback();
                    }

                    @Override
                    public void onTransitionCancel(Transition transition) {
                        removeCallback();
                    }

                    @Override
                    public void onTransitionPause(Transition transition) {

                    }

                    @Override
                    public void onTransitionResume(Transition transition) {

                    }

                    @Override
                    public void onTransitionStart(Transition transition) {

                    }

                    private void removeCallback() {
                        getWindow().getSharedElementExitTransition().removeListener(this);
                        setExitSharedElementCallback((SharedElementCallback) null);
                    }
                });

        // The return transition is held until the next pre-draw of the stories list, when a scroll
        // made in onActivityReenter has been laid out and the target holder can be found.
        postponeEnterTransition();
        storiesScrollView.getViewTreeObserver()
                .addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
                    @Override
                    public boolean onPreDraw() {
                        // The listener removes itself so the lookup runs on one frame only.
                        storiesScrollView.getViewTreeObserver()
                                .removeOnPreDrawListener(this);
                        RecyclerView.ViewHolder holder = storiesScrollView
                                .findViewHolderForAdapterPosition(exitPosition);
                        // A holder that is null or of another type leaves the callback without a
                        // view, and the transition then maps no shared element.
                        if (holder instanceof StoriesAdapter.ViewHolder) {
                            callback.setView(((StoriesAdapter.ViewHolder) holder).imageView);
                        }
                        startPostponedEnterTransition();
                        // Returning true lets that frame draw.
                        return true;
                    }
                });
    }

    /**
     * Same blocking pattern as the other request helpers, against the account info endpoint.
     */
    private String getUserInfoResponse(String id) throws IOException {
        String url = GET_ACCOUNT_INFO + id;
        Request request = new Request.Builder()
                .url(url)
                .build();

        Response response = client.newCall(request).execute();
        return response.body().string();
    }

    /**
     * Each loader is an inner class, so it holds a reference to this activity for as long as its
     * request runs.
     */
    @SuppressLint("StaticFieldLeak")
    private class StoriesAsync extends AsyncTask<Void, Integer, Void> {
        String response;
        String id;

        StoriesAsync(String id) {
            this.id = id;
        }

        /**
         * Expects an object with an optional "stories" array of {type, src, preview}; "preview" is
         * read only for "video", and other types use src as the preview. A missing "stories" key
         * yields an empty result, while any missing field inside an item throws and the whole
         * loader goes to the error path with nothing added.
         */
        protected Void doInBackground(Void... voids) {
            try {

                this.response = getStoriesResponse(this.id);
                JSONObject jObject = new JSONObject(response);
                System.out.println(jObject.toString());
                List<Story> loaded = new ArrayList<>();

                if (jObject.has("stories")) {
                    JSONArray storiesArray = jObject.getJSONArray("stories");

                    for (int i = 0; i < storiesArray.length(); i++) {
                        JSONObject storyObject = storiesArray.getJSONObject(i);

                        Story story = new Story();
                        story.setType(storyObject.getString("type"));
                        story.setSrc(storyObject.getString("src"));

                        if (story.getType().equals("video")) {
                            story.setPreview(storyObject.getString("preview"));
                        } else {
                            story.setPreview(story.getSrc());
                        }
                        loaded.add(story);
                        System.out.println(story.getType() + ", URL:" + story.getSrc());

                    }
                }
                // Set on the loader thread once parsing has succeeded.
                storiesLoaded = true;
                Log.i("AsyncTest:storiesAsync", "true");

                // The lists the adapters show change only on the UI thread.
                runOnUiThread(() -> {
                    stories.addAll(loaded);
                    setUpAfterLoad();
                });
            } catch (Exception e) {
                setUpAfterError(e);
            }
            return null;
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class BroadcastsAsync extends AsyncTask<Void, Integer, Void> {
        String response;
        String id;

        BroadcastsAsync(String id) {
            this.id = id;
        }

        /**
         * Accepts two shapes: a "broadcasts" array gives items of type "broadcast", and otherwise
         * a single "broadcast" object gives one item of type "onAir" with its viewer count. With
         * neither key the result is empty.
         */
        protected Void doInBackground(Void... voids) {
            try {
                this.response = getBroadcastsResponse(this.id);
                JSONObject jObject = new JSONObject(response);
                List<Story> loaded = new ArrayList<>();

                if (jObject.has("broadcasts")) {
                    JSONArray broadcastsArray = jObject.getJSONArray("broadcasts");

                    for (int i = 0; i < broadcastsArray.length(); i++) {
                        JSONObject broadcastObject = broadcastsArray.getJSONObject(i);
                        Story broadcast = new Story();
                        broadcast.setType("broadcast");
                        broadcast.setPreview(broadcastObject.getString("cover_frame_url"));
                        String dashManifest = broadcastObject.getString("dash_manifest");
                        // The video URL is the text between the first <BaseURL> and the next
                        // </BaseURL>, and the audio URL is taken from the last <BaseURL>. For
                        // "x<BaseURL>v.mp4</BaseURL>y<BaseURL>a.mp4</BaseURL>" that gives "v.mp4"
                        // and "a.mp4"; with one BaseURL both are the same, and with none get(1)
                        // throws and the loader fails.
                        broadcast.setSrc(Arrays.asList(Arrays.asList(dashManifest.split("<BaseURL>")).get(1).split("</BaseURL>")).get(0)); //video
                        broadcast.setSrcAudio(Arrays.asList(Arrays.asList(dashManifest.split("<BaseURL>")).get(Arrays.asList(dashManifest.split("<BaseURL>")).size() - 1).split("</BaseURL>")).get(0));
                        loaded.add(broadcast);
                    }
                } else {
                    if (jObject.has("broadcast")) {
                        JSONObject broadcastObject = jObject.getJSONObject("broadcast");
                        String url = broadcastObject.getString("dash_playback_url");
                        String coverPreview = broadcastObject.getString("cover_frame_url");
                        Integer viewersCount = broadcastObject.getInt("viewer_count");
                        Story broadcast = new Story();
                        broadcast.setType("onAir");
                        broadcast.setPreview(coverPreview);
                        broadcast.setSrc(url);
                        broadcast.setViewersCount(viewersCount);
                        loaded.add(broadcast);
                    }
                }
                broadcastsLoaded = true;
                Log.i("AsyncTest:broadcastsAsync", "true");
                runOnUiThread(() -> {
                    broadcasts.addAll(loaded);
                    setUpAfterLoad();
                });
            } catch (Exception e) {
                setUpAfterError(e);
            }
            return null;
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class HighLightsAsync extends AsyncTask<Void, Integer, Void> {
        String response;
        String id;

        HighLightsAsync(String id) {
            this.id = id;
        }

        /**
         * Each highlight takes its title, its cover from cover.cropped_image_version.url and its
         * "items" as a story list. Any item type other than "video" is stored as "image" and
         * previewed by its own src.
         */
        protected Void doInBackground(Void... voids) {
            try {
                this.response = getHighLightsResponse(this.id);
                JSONObject jObject = new JSONObject(response);
                System.out.println(jObject.toString());
                List<HighLight> loaded = new ArrayList<>();

                if (jObject.has("highlights")) {
                    JSONArray highlightsArray = jObject.getJSONArray("highlights");

                    for (int i = 0; i < highlightsArray.length(); i++) {
                        JSONObject highlightsObject = highlightsArray.getJSONObject(i);
                        HighLight highLight = new HighLight();
                        highLight.setTitle(highlightsObject.getString("title"));
                        highLight.setPreview(highlightsObject.getJSONObject("cover")
                                .getJSONObject("cropped_image_version").getString("url"));
                        List<Story> storyList = new ArrayList<>();
                        JSONArray storiesArray = highlightsObject.getJSONArray("items");
                        for (int s = 0; s < storiesArray.length(); s++) {
                            JSONObject storyObject = storiesArray.getJSONObject(s);
                            Story story = new Story();
                            story.setSrc(storyObject.getString("src"));
                            if (storyObject.getString("type").equals("video")) {
                                story.setType("video");
                                story.setPreview(storyObject.getString("preview"));
                            } else {
                                story.setType("image");
                                story.setPreview(storyObject.getString("src"));
                            }
                            storyList.add(story);
                        }
                        // The story list is set on the field directly, with no setter.
                        highLight.stories = storyList;
                        loaded.add(highLight);
                    }
                }
                highLightsLoaded = true;
                Log.i("AsyncTest:highLightsAsync", "true");

                runOnUiThread(() -> {
                    highLights.addAll(loaded);
                    setUpAfterLoad();
                });
            } catch (Exception e) {
                setUpAfterError(e);
            }
            return null;
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class PostsAsync extends AsyncTask<Void, Integer, Void> {
        String response;
        String id;

        PostsAsync(String id) {
            this.id = id;
        }

        /**
         * The response is a top-level JSON array of posts. Caption, like count and the user fields
         * are read only when present, but an item missing the fields a media case reads throws and
         * fails the whole loader.
         */
        protected Void doInBackground(Void... voids) {
            try {
                this.response = getPostsResponse(this.id);
                JSONArray jObject = new JSONArray(response);
                List<Post> loaded = new ArrayList<>();

                for (int i = 0; i < jObject.length(); i++) {
                    JSONObject post = jObject.getJSONObject(i);
                    Post newPost = new Post();

                    if (post.has("caption")) {
                        newPost.setDescription(post.getString("caption"));
                    }
                    if (post.has("likeCount")) {
                        newPost.setLikeCount(post.getInt("likeCount"));
                        Log.i("LikeCount", String.valueOf(newPost.getLikeCount()));
                    }
                    if (post.has("user") && post.getJSONObject("user").has("username")) {
                        newPost.setUserNickName(post.getJSONObject("user").getString("username"));
                    }
                    if (post.has("user") && post.getJSONObject("user").has("full_name")) {
                        newPost.setFullName(post.getJSONObject("user").getString("full_name"));
                    }
                    if (post.has("user") && post.getJSONObject("user").has("profile_pic_url")) {
                        newPost.setProfileImgUrl(post.getJSONObject("user").getString("profile_pic_url"));
                    }
                    // Without a "carouselMedia" key the post gets no child list from here; with an
                    // empty one, a single child is built from the post's own media.
                    if (post.has("carouselMedia")) {
                        List<ChildPost> childList = new ArrayList<>();
                        if (post.getJSONArray("carouselMedia").length() != 0) {
                            //есть детки
                            Log.i("DEBUG", "Имеет карусель");
                            JSONArray childArray = post.getJSONArray("carouselMedia");
                            for (int j = 0; j < childArray.length(); j++) {
                                JSONObject childPost = childArray.getJSONObject(j);
                                ChildPost newChild = new ChildPost();
                                // For a photo, images[1] is the cropped image and images[0] the
                                // full size, so a photo needs at least two images. For a video,
                                // images[0] is the thumbnail and videos[0] the playable URL. Any
                                // other mediaType adds a child with nothing set.
                                switch (childPost.getInt("mediaType")) {
                                    case ChildPost.TYPE_PHOTO : {

                                        newChild.setType(ChildPost.TYPE_PHOTO);
                                        newChild.setCroppedImageUrl(childPost.getJSONArray("images")
                                                .getJSONObject(1).getString("url"));
                                        newChild.setFullSizeImageUrl(childPost.getJSONArray("images")
                                                .getJSONObject(0).getString("url"));
                                        break;
                                    }
                                    case ChildPost.TYPE_VIDEO : {
                                        newChild.setType(ChildPost.TYPE_VIDEO);
                                        newChild.setCroppedImageUrl(childPost.getJSONArray("images")
                                                .getJSONObject(0).getString("url"));
                                        newChild.setFullSizeImageUrl(childPost.getJSONArray("videos")
                                                .getJSONObject(0).getString("url"));
                                        break;
                                    }
                                }
                                childList.add(newChild);
                            }
                            Log.i("Количество постов", String.valueOf(childList.size()));
                            newPost.childList = childList;

                        } else {
                            Log.i("DEBUG", "Не имеет карусель");
                            childList = new ArrayList<>();
                            ChildPost newChild = new ChildPost();

                            // Same mapping as the carousel case, applied to the post itself. For
                            // example, mediaType TYPE_PHOTO with images [A, B] gives one child
                            // with cropped B and full-size A.
                            switch (post.getInt("mediaType")) {
                                case ChildPost.TYPE_PHOTO : {
                                    newChild.setType(ChildPost.TYPE_PHOTO);
                                    newChild.setCroppedImageUrl(post.getJSONArray("images")
                                            .getJSONObject(1).getString("url"));
                                    newChild.setFullSizeImageUrl(post.getJSONArray("images")
                                            .getJSONObject(0).getString("url"));
                                    break;
                                }
                                case ChildPost.TYPE_VIDEO : {
                                    newChild.setType(ChildPost.TYPE_VIDEO);
                                    newChild.setCroppedImageUrl(post.getJSONArray("images")
                                            .getJSONObject(0).getString("url"));
                                    newChild.setFullSizeImageUrl(post.getJSONArray("videos")
                                            .getJSONObject(0).getString("url"));
                                    break;
                                }
                            }
                            childList.add(newChild);
                            Log.i("Количество постов", String.valueOf(childList.size()));
                            newPost.childList = childList;
                        }
                    }
                    loaded.add(newPost);
                }
                // As in the other loaders, the flag is set before the results reach the UI thread.
                postsLoaded = true;
                runOnUiThread(() -> {
                    posts.addAll(loaded);
                    setUpAfterLoad();
                });
            } catch (Exception e) {
                setUpAfterError(e);
            }
            return null;
        }

    }

    @SuppressLint("StaticFieldLeak")
    private class UserInfoAsync extends AsyncTask<Void, Integer, Void> {
        String response;
        String id;

        UserInfoAsync(String id) {
            this.id = id;
        }

        /**
         * Fills the post and following counts only when their keys are present. Each update is
         * posted separately, and runOnUiThread queues them in order, so both land before
         * setUpAfterLoad, which this loader also calls so it counts toward removing the loading
         * frame.
         */
        protected Void doInBackground(Void... voids) {
            try {
                this.response = getUserInfoResponse(this.id);
                JSONObject jObject = new JSONObject(response);
                if (jObject.has("mediaCount")) {
                    int qPosts = jObject.getInt("mediaCount");
                    runOnUiThread(() -> AccountActivity.this.txtQPosts.setText(String.valueOf(qPosts)));
                }
                if (jObject.has("followingCount")) {
                    int qFollows = jObject.getInt("followingCount");
                    runOnUiThread(() -> AccountActivity.this.txtQFollows.setText(String.valueOf(qFollows)));
                }
                runOnUiThread(() -> setUpAfterLoad());

            } catch (Exception e) {
                setUpAfterError(e);
            }
            return null;
        }

    }

    /**
     * Replaces the framework's name-based shared-element mapping with the one view given to
     * setView. Being static, it holds no reference to the activity.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static class CustomSharedElementCallback extends SharedElementCallback {
        private View mView;

        public void setView(View view) {
            mView = view;
        }

        @Override
        public void onMapSharedElements(List<String> names, Map<String, View> sharedElements) {
            // Clearing first drops every other candidate, so at most the stored view takes part,
            // under its own transition name.
            names.clear();
            sharedElements.clear();
            if (mView != null) {
                String name = ViewCompat.getTransitionName(mView);
                names.add(name);
                sharedElements.put(name, mView);
            }
        }
    }

    /**
     * Builds the first ad object through prepareAd, then initialises the ads library.
     */
    protected void createAd() {
        String AD_APP_ID = "YOUR_AD_APP_ID";
        this.prepareAd();
        MobileAds.initialize(this, AD_APP_ID);
    }

    @Override
    protected void onStart() {
        super.onStart();
        this.isVisible = true;
        // The null check keeps a single scheduler while started; the task runs at once and then
        // every 30 seconds.
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor();
            scheduler.scheduleAtFixedRate(
                    () -> {
                        Log.i("hello", "world");
                        runOnUiThread(() -> {
                            // The check runs on the UI thread because mInterstitialAd and the
                            // flags are touched there; each tick then calls prepareAd, which
                            // replaces the ad object.
                            if (AccountActivity.this.mInterstitialAd.isLoaded() && isVisible && !adOnScreen) {
                                RemoveAds.Zero();

                            } else {
                                Log.d("TAG", " Interstitial not loaded");
                            }
                            prepareAd();
                        });
                    }, 0, 30, TimeUnit.SECONDS);
        }
    }

    @Override
    protected void onStop() {
        super.onStop();
        if (scheduler != null) {
            // shutdownNow stops the repeating task, and the field goes back to null so the next
            // onStart builds a new scheduler, since a shut-down executor cannot be restarted.
            scheduler.shutdownNow();
            scheduler = null;
        }
        this.isVisible = false;
    }

    /**
     * Makes a new InterstitialAd on each call and drops the previous one, so the listener below
     * tracks only the latest object.
     */
    public void prepareAd() {
        mInterstitialAd = new InterstitialAd(this);
        String AD_UNIT_ID = "YOUR_AD_UNIT_ID";

        mInterstitialAd.setAdUnitId(AD_UNIT_ID);

        new AdRequest.Builder().build();

        RemoveAds.Zero();

        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
            }

            @Override
            public void onAdFailedToLoad(int i) {
            }

            @Override
            public void onAdOpened() {
                adOnScreen = true;
                Log.i("ADTEST", "Реклама на экране!");
            }

            @Override
            public void onAdLeftApplication() {
            }

            @Override
            public void onAdClosed() {
                adOnScreen = false;
                Log.i("ADTEST", "Реклама скрыта!");
            }
        });
    }


}
