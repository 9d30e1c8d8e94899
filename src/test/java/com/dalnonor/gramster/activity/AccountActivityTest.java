/*
 * Robolectric tests that open AccountActivity against the test API server and check its header,
 * its lists, the follow button, highlight taps, a failed load and the reuse of a story cell. Each
 * test first starts the server in startApi. The helpers build a User, launch the activity with it
 * as the "User" extra and run the main looper until every list has loaded and the following count
 * shows. The tap helpers click a view and return the next started activity's Intent, and
 * DestinationActivityTest reuses these static helpers.
 */
package com.dalnonor.gramster.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import com.dalnonor.gramster.ApiServer;
import com.dalnonor.gramster.R;
import com.dalnonor.gramster.adapter.StoriesAdapter;
import com.dalnonor.gramster.model.Story;
import com.dalnonor.gramster.model.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import okhttp3.OkHttpClient;

import java.io.IOException;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AccountActivityTest {
    /**
     * Base URL of the test server, used to build the expected media URLs.
     */
    String api;

    @Before
    public void startApi() throws Exception {
        api = ApiServer.start();
    }

    static User user(String nick, String fullName, String byLine, boolean verified) {
        User user = new User();
        user.setUsername(nick);
        user.setFullName(fullName);
        // The picture path uses the part of the nick before the first dot, so "lena.sky" maps to
        // /media/lena.png on the server.
        user.setProfilePicUrl(System.getProperty("gramster.api") + "/media/" + nick.split("\\.")[0] + ".png");
        // The byline gets " followers" appended: showsHeaderCountsAndLists expects txt_q_subs to
        // show just "1.2m", while followsAndUnfollows expects the stored byLine to keep the
        // suffix.
        user.setByLine(byLine + " followers");
        user.setVerified(verified);
        return user;
    }

    static AccountActivity launch(User user) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class).putExtra("User", user);
        // setup() drives the activity through create, start, resume and visible, so its loads have
        // begun when this returns.
        return Robolectric.buildActivity(AccountActivity.class, intent).setup().get();
    }

    static AccountActivity open(User user, String following) throws Exception {
        AccountActivity activity = launch(user);
        // The following count is checked as well as the four load flags, so a caller can tell two
        // accounts apart by that number.
        ApiServer.idleUntil(() -> activity.storiesLoaded && activity.broadcastsLoaded && activity.highLightsLoaded
                && activity.postsLoaded && activity.txtQFollows.getText().toString().equals(following));
        // After the flags are set, a real sleep and then two seconds of looper time let image
        // loads that run off the main thread post their results before any view is inspected.
        Thread.sleep(200);
        idle(2000);
        return activity;
    }

    /**
     * Lena's account: 1.2m followers, verified, with an expected following count of 180.
     */
    static AccountActivity openLena() throws Exception {
        return open(user("lena.sky", "Lena Sky", "1.2m", true), "180");
    }

    static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    static RecyclerView list(AccountActivity activity, int id) {
        return activity.findViewById(id);
    }

    static Intent tap(View view) {
        view.performClick();
        // Returns null if the click started nothing; each call takes the Intent it returns off the
        // queue.
        return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
    }

    static Intent tapItem(AccountActivity activity, int listId, int position, int viewId) {
        // The item must already be laid out, because findViewHolderForAdapterPosition returns null
        // for a position that is not bound; this is why open idles before returning.
        return tap(list(activity, listId).findViewHolderForAdapterPosition(position).itemView.findViewById(viewId));
    }

    static String text(View view) {
        return ((TextView) view).getText().toString();
    }

    @Test
    public void showsHeaderCountsAndLists() throws Exception {
        AccountActivity activity = openLena();
        assertEquals("Lena Sky", text(activity.findViewById(R.id.txt_fullname)));
        assertEquals("1.2m", text(activity.findViewById(R.id.txt_q_subs)).trim());
        assertEquals("lena.sky", text(activity.findViewById(R.id.txt_header_name)));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.img_isverified).getVisibility());
        assertEquals("3", text(activity.findViewById(R.id.txt_q_posts)));
        // ids and counts pair by index: picker 2, picker2 2, recycler_hl 2 and recycler_posts 3.
        int[] ids = {R.id.picker, R.id.picker2, R.id.recycler_hl, R.id.recycler_posts};
        int[] counts = {2, 2, 2, 3};
        for (int i = 0; i < ids.length; i++) {
            assertEquals(View.VISIBLE, list(activity, ids[i]).getVisibility());
            assertEquals(counts[i], list(activity, ids[i]).getAdapter().getItemCount());
        }
    }

    @Test
    public void keepsEmptyListsGone() throws Exception {
        // Max has broadcasts but no stories, highlights or posts and is not verified, so each
        // empty list, its heading and the verified badge must be GONE.
        AccountActivity activity = open(user("max.rivers", "Max Rivers", "5,310", false), "42");
        assertEquals(View.VISIBLE, list(activity, R.id.picker2).getVisibility());
        for (int id : new int[]{R.id.picker, R.id.txt_stories, R.id.recycler_hl, R.id.txt_highlights,
                R.id.recycler_posts, R.id.txt_posts, R.id.img_isverified}) {
            assertEquals(View.GONE, activity.findViewById(id).getVisibility());
        }
    }

    @Test
    public void followsAndUnfollows() throws Exception {
        SharedPreferences prefs = RuntimeEnvironment.getApplication().getSharedPreferences("Subscribes", Context.MODE_PRIVATE);
        // commit writes synchronously, so the seeded entry is in place before the activity reads
        // it; one existing entry lets the test check that following appends at index 1.
        prefs.edit().putString("SubscribesJSON", "[{\"nickname\":\"max.rivers\"}]").commit();
        User lena = user("lena.sky", "Lena Sky", "1.2m", true);
        // The looper is not idled, so the follow button must work before the loads finish.
        TextView follow = launch(lena).findViewById(R.id.txt_btn_follow);
        follow.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Dont_follow), text(follow));
        JSONObject stored = new JSONArray(prefs.getString("SubscribesJSON", "")).getJSONObject(1);
        assertEquals("lena.sky", stored.getString("nickname"));
        assertEquals("Lena Sky", stored.getString("fullName"));
        assertEquals(lena.getProfilePicUrl(), stored.getString("profileImgUrl"));
        assertEquals("1.2m followers", stored.getString("byLine"));
        assertTrue(stored.getBoolean("isUserVerified"));
        assertTrue(stored.getBoolean("isFollow"));

        // A fresh launch must read the stored entry and start in the followed state.
        follow = launch(lena).findViewById(R.id.txt_btn_follow);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Dont_follow), text(follow));
        follow.performClick();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.Follow), text(follow));
        JSONArray left = new JSONArray(prefs.getString("SubscribesJSON", ""));
        // Unfollowing removes only Lena's entry and leaves Max's at index 0.
        assertEquals(1, left.length());
        assertEquals("max.rivers", left.getJSONObject(0).getString("nickname"));
    }

    @Test
    public void highlightOpensItsStories() throws Exception {
        AccountActivity activity = openLena();
        // Position 1 is the second highlight, whose only story is food.png.
        Intent intent = tapItem(activity, R.id.recycler_hl, 1, R.id.img_highlight);
        assertEquals(DestinationActivity.class.getName(), intent.getComponent().getClassName());
        List<Story> stories = intent.getParcelableArrayListExtra("list");
        assertEquals(1, stories.size());
        assertEquals(api + "/media/food.png", stories.get(0).getSrc());
    }

    @Test
    public void failedLoadTakesLoadingScreenDownWithError() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AccountActivity.class)
                .putExtra("User", user("lena.sky", "Lena Sky", "1.2m", true));
        ActivityController<AccountActivity> controller = Robolectric.buildActivity(AccountActivity.class, intent);
        // The client is swapped in after buildActivity but before setup, so every request made
        // during setup fails with IOException.
        controller.get().client = new OkHttpClient.Builder().addInterceptor(chain -> {
            throw new IOException("offline");
        }).build();
        AccountActivity activity = controller.setup().get();
        ApiServer.idleUntil(() -> activity.frameLoad.getVisibility() == View.GONE);
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.toast_error), ShadowToast.getTextOfLatestToast());
        // Only one error toast is expected, however many requests fail.
        assertEquals(1, ShadowToast.shownToastCount());
        assertEquals(View.GONE, list(activity, R.id.picker).getVisibility());
    }

    @Test
    public void reusedStoryHolderDropsLiveBadge() throws Exception {
        Story live = new Story();
        live.setType("onAir");
        live.setPreview(api + "/media/live.png");
        live.setViewersCount(57);
        Story photo = new Story();
        photo.setType("image");
        photo.setPreview(api + "/media/story.png");
        StoriesAdapter adapter = new StoriesAdapter(Arrays.asList(live, photo), view -> { });
        // A plain Activity supplies a themed context and a window to which the holder's view can
        // be attached.
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        StoriesAdapter.ViewHolder holder = adapter.createViewHolder(new FrameLayout(host), 0);
        host.setContentView(holder.itemView);
        View badge = holder.itemView.findViewById(R.id.frame_layout_on_air);
        adapter.bindViewHolder(holder, 0);
        ApiServer.idleUntil(() -> badge.getVisibility() == View.VISIBLE);
        adapter.bindViewHolder(holder, 1);
        // Looper time lets any image load left from the first bind finish, so the check sees the
        // settled badge state.
        idle(1000);
        assertEquals(View.GONE, badge.getVisibility());
    }
}
